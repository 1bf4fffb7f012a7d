/*
 * Shows search results for a keyword passed in the starting intent, lets the user tick rows and
 * shares the ticked files. initData reads search_type, keyword and is_local, picks a title and
 * cloud type list, then either runs one local query through MediaIndex on an io thread or pages
 * through the cloud search, loading the next page when the list scrolls to its end while hasMore
 * is true. SearchResultAdapter holds the rows and the ticked subset; the share button turns that
 * subset into local paths or cloud beans, the same way ShareOtherActivity does.
 */
package com.wellelia.cloud.activity.task;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.SearchRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.FileUtils;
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
 * @描述：搜索结果列表，支持本地和云盘搜索
 */
public class ShareOtherSearchResultActivity extends BaseActivity implements View.OnClickListener, RefreshCallback {

    /**
     * Taken from the intent; the local query uses it as is, while the cloud request sends
     * searchTypes derived from it.
     */
    private int searchType;
    private String keyword;
    private boolean isLocal;
    /**
     * Type numbers sent with every cloud request; stays null when search_type matches none of 19,
     * 16 and 7.
     */
    private int searchTypes[];
    private SearchResultAdapter resultAdapter;
    // 云盘分页查询相关
    private EndlessScrollListener scrollListener;
    /**
     * The next page to request, starting at 1; searchCloud replaces the rows on page 1 and appends
     * on later pages, then sets page and hasMore from the response.
     */
    private int page = 1;
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_other_search_result);
        initData();
    }

    /**
     * A bare intent gives search_type 0, which matches no case, and is_local true, so it runs a
     * local query with type 0 and keeps the initial title.
     */
    private void initData() {
        searchType = getIntent().getIntExtra("search_type", 0);
        keyword = getIntent().getStringExtra("keyword");
        isLocal = getIntent().getBooleanExtra("is_local", true);
        String title = "";
        switch (searchType) {
            case 19:
                title = getString(R.string.ars_other) + getString(R.string.search_result);
                // Each case joins a category name with the search result string; the others search
                // sends four type numbers to the cloud, music and documents one each.
                searchTypes = new int[]{99, 8, 6, 7};
                break;
            case 16:
                title = getString(R.string.ars_music) + getString(R.string.search_result);
                searchTypes = new int[]{4};
                break;
            case 7:
                title = getString(R.string.ars_doc) + getString(R.string.search_result);
                searchTypes = new int[]{2};
                break;
        }

        getNavigationBar().showBackButton();
        getNavigationBar().showTitleBar();
        getNavigationBar().setTitle(title);

        findView(R.id.share_btn).setOnClickListener(this);
        ViewUtil.setSelectableBackground(findView(R.id.share_btn));

        RecyclerView listView = (RecyclerView) findView(R.id.list);
        listView.addItemDecoration(new ZeroItemDecoration());
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultAdapter = new SearchResultAdapter(this, isLocal);
        // Stable ids come from getItemId, which uses each item's hashCode.
        resultAdapter.setHasStableIds(true);
        listView.setAdapter(resultAdapter);

        if (isLocal) {
            // 本地搜索，带分类
            searchLocal();
        } else {
            // 云盘搜索，带分页
            searchCloud();
            // Created after the first searchCloud call has been made; onLoadMore only asks for
            // another page while hasMore is true, so scrolling past the last page does nothing.
            scrollListener = new EndlessScrollListener(listView.getLayoutManager()) {
                @Override
                public void onLoadMore() {
                    if (hasMore) {
                        searchCloud();
                    }
                }
            };
            listView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Runs the MediaIndex query off the main thread: Flowable.just(0) only supplies one trigger
     * value, map does the query on the io scheduler, and the list reaches the adapter on the main
     * thread, where setItems replaces the rows and clears the ticks.
     */
    private void searchLocal() {
        Flowable.just(0)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(new Function<Integer, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(Integer i) throws Exception {
                        MediaIndex index = new MediaIndex();
                        // The local search passes searchType itself, with null as the second
                        // argument, not the searchTypes array.
                        return index.queryMediaItems(searchType, null, keyword);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaModel>>() {
                    @Override
                    public void accept(List<MediaModel> list) throws Exception {
                        resultAdapter.setItems(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query leaves the list with its current contents.
                    }
                });
    }

    private void searchCloud() {
        // Asks for one page of cloud results under the path "/" for keyword and searchTypes, using
        // the current page number.
        SearchRequest request = new SearchRequest("/", keyword, searchTypes, page);
        RetrofitClient.getDefault().request(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                // Resetting the scroll listener lets it trigger the next load; the null check
                // covers the first request, which starts before scrollListener is assigned.
                if (scrollListener != null) {
                    scrollListener.reset();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // A null response, data or list returns without touching the rows, page or
                // hasMore.
                if (response == null) {
                    return;
                }
                NetdiskSearch data = (NetdiskSearch) response.getData();
                if (data == null || data.getList() == null) {
                    return;
                }
                List<MediaModel> list = new ArrayList<>();
                for (GetFileList.CloudFileBean item : data.getList()) {
                    // Cloud rows keep the full path as path and the name as display name; the
                    // modified time string is stored through setThumbnailPath, which the row
                    // binder shows in its time field.
                    MediaModel media = new MediaModel(0, item.getFullPath(), item.getName(), null, item.getSize(), false);
                    media.setThumbnailPath(item.getMtime());
                    list.add(media);
                }
                if (page == 1) {
                    resultAdapter.setItems(list);
                } else {
                    resultAdapter.appendItems(list);
                }
                // The next page follows the page the server reports. hasMore stays true only while
                // records exceed page_size times page: with 45 records, page size 20 and page 2,
                // 45 > 40, so page becomes 3 and another load is allowed; on page 3, 45 <= 60 ends
                // paging.
                page = data.getPage() + 1;
                hasMore = data.getRecords() <= data.getPage_size() * data.getPage() ? false : true;
            }
        });
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_btn:
                // An empty selection shows a toast and shares nothing.
                if (resultAdapter.getSelectedItems() == null
                        || resultAdapter.getSelectedItems().isEmpty()) {
                    showToastResource(R.string.choose_file);
                    return;
                }
                if (isLocal) {
                    List<String> paths = new ArrayList<>();
                    for (MediaModel item : resultAdapter.getSelectedItems()) {
                        paths.add(item.path);
                    }
                    FileActions.shareLocalFiles(this, 4, paths);
                } else {
                    // Same conversion as the picker screen: each bean gets the parent folder of
                    // the item's path.
                    List<GetFileList.CloudFileBean> items = new ArrayList<>();
                    for (MediaModel item : resultAdapter.getSelectedItems()) {
                        String path = item.path.substring(0, item.path.lastIndexOf("/"));
                        items.add(new GetFileList.CloudFileBean(99, "0", item.displayName, path, 2, item.dateAdded));
                    }
                    FileActions2.shareFiles(this, items);
                }
                break;
        }
    }

    /**
     * items is the list shown and selectedItems the ticked subset, checked with contains, so
     * ticking depends on MediaModel equality; the RefreshCallback listener is told each time a row
     * is toggled.
     */
    private static class SearchResultAdapter extends RecyclerView.Adapter {

        List<MediaModel> items = new ArrayList<>();
        List<MediaModel> selectedItems = new ArrayList<>();
        private Context context;
        private boolean localMode;
        private RefreshCallback listener;

        public SearchResultAdapter(Context context, boolean localMode) {
            this.context = context;
            this.localMode = localMode;
            // The context must implement RefreshCallback, or construction throws
            // IllegalArgumentException.
            if (context instanceof RefreshCallback) {
                listener = (RefreshCallback) context;
            } else {
                throw new IllegalArgumentException("activity 必须实现 ChatChooseMediaListener接口");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMediaHolder(parent, viewType);
        }

        /**
         * Every row uses the same music item layout, whatever the view type.
         */
        public BaseViewHolder createMediaHolder(final ViewGroup parent, int type) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_choose_file_music, parent, false);
            return new MediaViewHolder(context, itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseViewHolder) holder, position);
        }

        public void bindItem(BaseViewHolder holder, int position) {
            if (holder instanceof MediaViewHolder) {
                ((MediaViewHolder) holder).bind(items.get(position), position);
            }
        }

        /**
         * A new result set replaces all rows and clears the ticked items; null is ignored.
         */
        public void setItems(List<MediaModel> items) {
            if (items != null) {
                this.items.clear();
                this.selectedItems.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Appending keeps the existing rows and ticks, so selections survive loading further cloud
         * pages.
         */
        public void appendItems(List<MediaModel> items) {
            if (items != null) {
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        public List<MediaModel> getSelectedItems() {
            return selectedItems;
        }

        class MediaViewHolder extends BaseViewHolder<MediaModel> {

            protected MediaViewHolder(Context context, View itemView) {
                super(context, itemView);
            }

            /**
             * The checkbox mirrors selectedItems and is made unclickable, so taps go through the
             * row's listener, which toggles the model, tells the listener and redraws the position
             * captured at bind time.
             */
            @Override
            public void bind(final MediaModel model, final int position) {
                ViewUtil.setSelectableBackground(findView(R.id.chat_choose_file_music_ripple_view));
                CheckBox checkBox = (CheckBox) findView(R.id.chat_choose_file_music_check_box);
                checkBox.setCheckedImmediately(selectedItems.contains(model));
                checkBox.setClickable(false);

                long size = 0;
                // Local rows read name, modified time and size from the file on disk, the size
                // through FileUtils.folderSize; cloud rows use the values filled in by
                // searchCloud.
                if (localMode) {
                    File file = new File(model.path);
                    setText(R.id.chat_choose_file_music_name, file.getName());
                    setText(R.id.chat_choose_file_music_time, DateUtils2.formatTime(file.lastModified()));
                    size = FileUtils.folderSize(file);
                } else {
                    setText(R.id.chat_choose_file_music_name, model.displayName);
                    setText(R.id.chat_choose_file_music_time, model.thumbnailPath);
                    size = model.dateAdded;
                }
                setText(R.id.chat_choose_file_music_size, FileSizeFormatter.formatBytes(size));
                // The icon is chosen from the text after the last dot: a.tar.gz gives gz, while a
                // path with no dot gives lastIndexOf -1, so the whole path is passed as the
                // extension.
                int extIndex = model.path.lastIndexOf(".");
                String postfix = model.path.substring(extIndex + 1);
                FileIcons.loadIconByPath((ImageView) findView(R.id.chat_choose_file_music_icon), postfix, model.path);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectedItems.contains(model)) {
                            selectedItems.add(model);
                        } else {
                            selectedItems.remove(model);
                        }
                        listener.onSelectionChanged();
                        notifyItemChanged(position);
                    }
                });
            }
        }
    }
}
