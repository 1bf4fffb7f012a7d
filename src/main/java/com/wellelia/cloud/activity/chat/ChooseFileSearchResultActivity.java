/*
 * Shows a searchable, multi-select list of files for a chat and returns the picked ones to the
 * caller. onCreate reads the search type, keyword and source flags from the intent and maps the
 * search type to a title and an array of server types. It then builds the views before loading,
 * because loading uses the adapter and the layout manager. When isBitOneSet holds for source,
 * results come once from a MediaIndex query on an IO thread; otherwise pages come from a
 * SearchRequest, and an endless scroll listener fetches more pages while hasMore is true. Tapping
 * a row toggles it in the adapter's selected list, and the send button returns that list as the
 * "selected" extra.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.fragment.chat.ChooseFileCommonFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.file.request.SearchRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.rey.material.widget.CheckBox;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.schedulers.Schedulers;

/**
 * 聊天中选择文件的搜索结果列表，包括 其他文件、文档、音乐
 */
public class ChooseFileSearchResultActivity extends BaseActivity implements View.OnClickListener, RefreshCallback {
    private RecyclerView resultList;
    private SearchResultAdapter adapter;
    LinearLayoutManager layoutManager;
    EndlessScrollListener loadMoreListener;
    /**
     * Set after each server page from the record count, and read only by the load-more listener to
     * decide whether another request is sent.
     */
    private boolean hasMore;
    /**
     * Next server page to ask for. It starts at 1, so the first response replaces the list, and
     * each response sets it to the page the server reports plus one.
     */
    private int page = 1;
    private String title;
    private TextView sendButton;
    /**
     * Filled by getSelectedMedia with the adapter's own selected list, not a copy, so it also
     * reflects later taps.
     */
    private List<MediaModel> selectedItems = new ArrayList<>();
    /**
     * Server type codes sent with every SearchRequest; onCreate picks them from searchType.
     */
    private int[] searchTypes;
    private int searchType, source;
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_choose_file_search_result);
        // Without a "searchtype" extra, the music branch (16) is taken.
        searchType = getIntent().getIntExtra("searchtype", 16);
        keyword = getIntent().getStringExtra("keyword");
        source = getIntent().getIntExtra("from", 0);
        // For any searchType other than 19, 7 or 16, title and searchTypes stay null.
        switch (searchType) {
            case 19:
                title = getString(R.string.ars_other) + getString(R.string.search_result);
                // The "other" search sends four types in a single request.
                int[] types = new int[4];
                types[0] = 99;
                types[1] = 8;
                types[2] = 6;
                types[3] = 7;

                searchTypes = types;
                break;
            case 7:
                title = getString(R.string.ars_doc) + getString(R.string.search_result);
                searchTypes = new int[]{2};
                break;
            case 16:
                title = getString(R.string.ars_music) + getString(R.string.search_result);
                searchTypes = new int[]{4};
                break;

        }
        // initViews must run first: loadData gives layoutManager to the scroll listener and fills
        // adapter, and both are created there.
        initViews();
        loadData();
    }

    private void initViews() {
        getTitleBar().show();
        getTitleBar().enableBack();
        getTitleBar().setTitle(title);

        sendButton = (TextView) findView(R.id.send_btn);
        sendButton.setOnClickListener(this);

        resultList = (RecyclerView) findView(R.id.choose_file_search_result_list);
        adapter = new SearchResultAdapter(this, source);
        adapter.setHasStableIds(true);

        resultList.addItemDecoration(new ZeroItemDecoration());
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(adapter);


    }


    private void loadData() {
        // Only one branch runs per activity. In the media-index branch loadMoreListener stays
        // null, which is why onFinish checks it.
        if (ChooseFileCommonFragment.ChooseFlags.isBitOneSet(source)) {
            // 本地文件：从本地媒体库查询
            Flowable.just(0).subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .map(new Function<Integer, List<MediaModel>>() {
                        @Override
                        public List<MediaModel> apply(Integer integer) throws Exception {
                            // The query runs inside map on the IO scheduler, and setItems runs
                            // after observeOn on the main thread, so the database work stays off
                            // the UI thread.
                            MediaIndex mediaIndex = new MediaIndex();

                            return mediaIndex.queryMediaItems(searchType, null, keyword);
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<MediaModel>>() {
                        @Override
                        public void accept(List<MediaModel> mediaModels) throws Exception {
                            adapter.setItems(mediaModels);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A failed query leaves the list with its current contents.
                        }
                    });
        } else {
            // The listener fires when the list nears its end. Requests stop once hasMore turns
            // false, and the request callback calls finishLoading after each response.
            loadMoreListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore() {

                    Logger2.d("----------------loadmore");
                    if (hasMore) {
                        requestSearchResults();
                    }
                }
            };

            resultList.addOnScrollListener(loadMoreListener);
            // The first page is requested at once rather than waiting for a scroll.
            requestSearchResults();
        }
    }

    private void requestSearchResults() {
        // The search is rooted at "/" and uses the shared keyword, searchTypes and current page,
        // so page must already hold the wanted page number.
        SearchRequest searchRequest = new SearchRequest("/", keyword, searchTypes, page);
        RetrofitClient.getLocalSecure().execute(this, searchRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                //重新请求时将加载更多的标志复位
                if (loadMoreListener != null) {
                    loadMoreListener.finishLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                if (response != null) {
                    // A null response, null data or null list leaves the adapter untouched.
                    NetdiskSearch netdiskSearch = (NetdiskSearch) response.getData();
                    if (netdiskSearch != null) {
                        List<GetFileList.CloudFileBean> list = netdiskSearch.getList();
                        if (list != null) {

                            List<MediaModel> mediaModels = new ArrayList<>();
                            for (GetFileList.CloudFileBean c : list) {
                                // Each server entry becomes a MediaModel built from its full path,
                                // name and size. bind falls back to these values when no local
                                // file exists at that path.
                                MediaModel mediaModel = new MediaModel(0, c.getFullPath(), c.getName(), null, c
                                        .getSize(), false);
                                // The server's mtime is stored in the thumbnailPath field, which the time column reads.
                                mediaModel.setThumbnailPath(c.getMtime());
                                mediaModels.add(mediaModel);
                            }
                            // Page 1 replaces the list and clears the selection through setItems;
                            // later pages are appended and keep the selection.
                            if (page == 1) {
                                adapter.setItems(mediaModels);
                            } else {
                                adapter.appendItems(mediaModels);
                            }
                            // Example with records 45 and page_size 20: after page 2, 45 > 40, so
                            // hasMore is true and page becomes 3; after page 3, 45 > 60 is false
                            // and scrolling stops requesting.
                            page = netdiskSearch.getPage() + 1;
                            hasMore = netdiskSearch.getRecords() > netdiskSearch.getPage_size() * netdiskSearch
                                    .getPage();
                        }
                    }

                }
            }
        });
    }


    /**
     * Holds the shown items and the selected subset. Selection is tracked by list membership, so
     * contains and remove depend on MediaModel equality.
     */
    static class SearchResultAdapter extends RecyclerView.Adapter {
        private Context context;
        List<MediaModel> items = new ArrayList<>();
        List<MediaModel> selected = new ArrayList<>();
        private RefreshCallback listener;
        /**
         * Holds the activity's source flags, which the tap handler checks before allowing a large
         * file.
         */
        private int fromType;

        public SearchResultAdapter(Context context, int fromType) {
            this.context = context;
            this.fromType = fromType;
            // The context must be the RefreshCallback that is told about selection changes; any
            // other context fails with IllegalArgumentException at construction.
            if (context instanceof RefreshCallback) {
                listener = (RefreshCallback) context;
            } else {
                throw new IllegalArgumentException("activity 必须实现 ChatChooseMediaListener接口");
            }
        }

        /**
         * Every row uses the same layout, whatever viewType is.
         */
        public BaseViewHolder<MediaModel> createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chat_choose_file_music, parent, false);
            return new ItemHolder(context, view);
        }

        /**
         * Returns the live list itself, so the caller shares any later changes.
         */
        public List<MediaModel> getSelected() {
            return selected;
        }

        public void bindItemHolder(BaseViewHolder vh, int pos) {
            if (vh instanceof ItemHolder) {
                ((ItemHolder) vh).bind(items.get(pos), pos);
            }
        }

        /**
         * A null list is ignored. Otherwise both items and selection are reset, so selections from
         * an earlier result set never survive a reload.
         */
        public void setItems(List<MediaModel> items) {
            if (items != null) {
                this.items.clear();
                selected.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Appending keeps the current selection; a null list is ignored.
         */
        public void appendItems(List<MediaModel> moreItems) {
            if (moreItems != null) {
                this.items.addAll(moreItems);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable ids come from the item's hashCode, matching setHasStableIds(true) in
            // initViews.
            return items.get(position).hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
            bindItemHolder((BaseViewHolder) vh, pos);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        class ItemHolder extends BaseViewHolder<MediaModel> {
            protected ItemHolder(Context context, View itemView) {
                super(context, itemView);
            }

            @Override
            public void bind(MediaModel mediaModel, int position) {
                ViewUtil.setSelectableBackground(findView(R.id.chat_choose_file_music_ripple_view));
                CheckBox checkBox = (CheckBox) findView(R.id.chat_choose_file_music_check_box);
                checkBox.setCheckedImmediately(selected.contains(mediaModel));
                // Clicks go to the row listener rather than the box, and every bind redraws the
                // box from selected.
                checkBox.setClickable(false);
                // Each text column prefers the local file when one exists at mediaModel.path: its
                // name, its formatted lastModified and its folderSize. Otherwise the columns show
                // displayName, the thumbnailPath string and getDateAdded.
                File file = new File(mediaModel.path);
                setText(R.id.chat_choose_file_music_name, file.exists() ? file.getName() : mediaModel
                        .displayName);
                setText(R.id.chat_choose_file_music_time, file.exists() ? DateUtils2.formatTime(file
                        .lastModified()) : mediaModel
                        .getThumbnailPath());

                setText(R.id.chat_choose_file_music_size, FileSizeFormatter.formatBytes(file.exists() ? FileUtils
                        .folderSize(file)
                        : mediaModel.getDateAdded()));
                ImageView icon = (ImageView) findView(R.id.chat_choose_file_music_icon);

                FileIcons.showLocalFileIcon(icon, file);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // When both isBitFourSet and isBitOneSet hold for fromType and the file at
                        // that path is larger than FileActions.maxSizeBytes, the tap only shows a
                        // toast. The check runs before the toggle, so an item that fails it can be
                        // neither selected nor deselected.
                        if (ChooseFileCommonFragment.ChooseFlags.isBitFourSet(fromType)
                                && ChooseFileCommonFragment.ChooseFlags.isBitOneSet(fromType)
                                && FileUtils.folderSize(new File(mediaModel.path)) > FileActions.maxSizeBytes) {
                            UiUtil.showShortToastRes(R.string.share_file_max_length);
                            return;
                        }

                        if (!selected.contains(mediaModel)) {
                            selected.add(mediaModel);
                        } else {
                            selected.remove(mediaModel);
                        }
                        // The activity's onSelectionChanged does nothing, so the only visible
                        // effect is the rebind below.
                        listener.onSelectionChanged();
                        // position is the one captured at bind time, so only that row is redrawn
                        // to flip its check box.
                        notifyItemChanged(position);
                    }
                });
            }
        }

    }

    /**
     * Stores the list in selectedItems as well as returning it, and onClick reads that field
     * afterwards. The result is null only when the adapter has not been created.
     */
    private List<MediaModel> getSelectedMedia() {
        selectedItems = adapter != null ? adapter.getSelected() : null;
        return selectedItems;
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_btn) {
            // getSelectedMedia runs before selectedItems is read below, so the field is current
            // when it is cast and put in the intent. An empty selection shows a toast and keeps
            // the activity open.
            if (getSelectedMedia() != null && !getSelectedMedia().isEmpty()) {
                Intent intent = new Intent();
                // The cast holds because the adapter's selected list is an ArrayList.
                intent.putParcelableArrayListExtra("selected", (ArrayList) selectedItems);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToastResource(R.string.choose_file);
            }
        }

    }
}
