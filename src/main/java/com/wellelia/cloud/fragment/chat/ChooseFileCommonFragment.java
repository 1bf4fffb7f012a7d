/*
 * Shows a selectable media list for a chooser, filled either from the local media index or from
 * cloud files by category. newInstance stores a from bit set and a category. onViewReady reads
 * them, builds the adapter and uses ChooseFlags to pick the source. The local path runs one
 * background index query and sets the items. The cloud path requests pages, and an endless-scroll
 * listener fetches more while hasMore holds. selectAll, clearSelection, isAllSelected and
 * getSelectedMedia do nothing or return defaults before onViewReady has built the adapter, while
 * the two load methods need it already built.
 */
package com.wellelia.cloud.fragment.chat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.chat.ChooseMediaAdapter;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.file.request.CategoryFileListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public class ChooseFileCommonFragment extends BaseFragment {
    /**
     * Bit set taken from the arguments. In onViewReady, bit one chooses local loading and bit
     * eight adds list padding.
     */
    protected  int from;
    protected int category;
    /**
     * Next cloud page to ask for. A reset puts it back to 1, and each response sets it to the
     * returned page plus one.
     */
    private int nextPage = 1;
    /**
     * True while the server reports more records than the pages received so far can hold.
     */
    private boolean hasMore;
    protected ChooseMediaAdapter adapter;
    private EndlessScrollListener loadMoreListener;

    // Bit checks on the "from" flags
    public static class ChooseFlags {

        /**
         * Each test masks a single bit. For example, from 9 (binary 1001) passes the bit-one and
         * bit-eight tests but not the bit-four test.
         */
        public static boolean isBitOneSet(int from) {
            return (from & 1) != 0;
        }

        public static boolean isBitFourSet(int from) {
            return (from & 4) != 0;
        }

        public static boolean isBitEightSet(int from) {
            return (from & 8) != 0;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat_choose_file_musice, container, false);
    }

    public static ChooseFileCommonFragment newInstance(int from, int category) {
        ChooseFileCommonFragment fragment = new ChooseFileCommonFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("from", from);
        bundle.putInt("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void clearSelection() {
        if (adapter != null) adapter.deselectAll();
    }

    /**
     * Only stores the value; no request is made here.
     */
    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Needs the adapter from onViewReady. The index query runs on an io thread and the items are
     * set on the main thread. A failure is only logged, so after a reset the list stays empty.
     */
    public void loadLocalMedia(int c, boolean reset) {
        // Maps the requested category to the local media index type
        int category;
        // Unlisted values fall to the default, so c 4 and c 3 both give 16, while c 299 gives 0.
        switch (c) {
            case 2:
                category = 7;
                break;
            case 4:
                category = 16;
                break;
            case 7:
                category = 14;
                break;
            case 99:
                category = 19;
                break;
            case 299:
                category = 0;
                break;
            case 602:
                category = 13;
                break;
            case 201:
                category = 8;
                break;
            case 202:
                category = 10;
                break;
            case 203:
                category = 9;
                break;
            case 204:
                category = 11;
                break;
            case 205:
                category = 12;
                break;
            default:
                category = 16;
                break;
        }
        int type = category;
        if (reset) {
            // Empties the list at once, before the background query has returned.
            adapter.clearAll();
        }
        // The single value from just(0) only starts the chain. map ignores it and does the
        // database work off the main thread.
        Flowable.just(0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(Integer integer) throws Exception {
                        MediaIndex mediaIndex = new MediaIndex();
                        return mediaIndex.queryMediaByBucket(null, type);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaModel>>() {
                    @Override
                    public void accept(List<MediaModel> audios) throws Exception {
                        adapter.setItems(audios);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.d("load local media failed: " + throwable);
                    }
                });
    }

    public void selectAll() {
        if (adapter != null) adapter.selectAll();
    }

    /**
     * Requests one page of cloud files under "/" for category t. With reset, the list is emptied
     * and paging restarts at page 1. Otherwise the page held in nextPage is requested.
     */
    public void loadCloudFiles(int t, final boolean reset) {
        int categories[];
        // t 99 is expanded into categories 6, 8, 7 and 99 in one request, while any other t is
        // sent on its own.
        if (t == 99) {
            categories = new int[]{6, 8, 7, 99};
        } else {
            categories = new int[]{t};
        }

        if (reset) {
            adapter.clearAll();
            nextPage = 1;
        }

        CategoryFileListRequest request = new CategoryFileListRequest(categories, "/", nextPage, true);

        RetrofitClient.getDefault().execute(ChooseFileCommonFragment.this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                // Ends the listener's loading state so that the next scroll can trigger another
                // page.
                if (loadMoreListener != null) loadMoreListener.finishLoading();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                if (response != null) {
                    GetFileList data = (GetFileList) response.getData();
                    if (data != null) {
                        List<GetFileList.CloudFileBean> list = data.getList();
                        if (list != null) {
                            List<MediaModel> mediaList = new ArrayList<>();
                            for (GetFileList.CloudFileBean fileBean : list) {
                                // Each cloud file becomes a MediaModel with id 0, its full path,
                                // name and size, and fixed values for the rest.
                                MediaModel mediaModel = new MediaModel(0, fileBean.getFullPath(), fileBean.getName(), null, fileBean.getSize(), false);
                                mediaList.add(mediaModel);
                            }

                            // nextPage is still the page this request asked for, because it is
                            // moved only below. So page 1 replaces the items and later pages
                            // append.
                            if (nextPage == 1) adapter.setItems(mediaList);
                            else adapter.addItems(mediaList);
                        }
                        // Worked example with records 45 and page_size 20: after page 2, 45 > 40,
                        // so hasMore is true and nextPage is 3; after page 3, 45 > 60 fails and
                        // scrolling stops fetching.
                        nextPage = data.getPage() + 1;
                        hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                    }
                }
            }
        });
    }

    public boolean isAllSelected() {
        if (adapter != null) {
            return adapter.isAllSelected();
        } else return false;
    }

    /**
     * Without an adapter, a new empty list is returned, so this method never returns null.
     */
    public List<MediaModel> getSelectedMedia() {
        if (adapter != null) {
            return adapter.getSelected();
        } else return new ArrayList<>();
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
        from = getArguments().getInt("from");
        category = getArguments().getInt("category");
        RecyclerView recyclerView = (RecyclerView) findView(R.id.chat_choose_file_music_recycler_view);

        adapter = new ChooseMediaAdapter(getHostActivity(), from);
        adapter.setHasStableIds(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getHostActivity()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Bit one selects the local index, which is loaded in one query with no scroll listener.
        // Otherwise cloud paging is used.
        if (ChooseFlags.isBitOneSet(from)) {
            loadLocalMedia(category, true);
        } else {
            loadCloudFiles(category, true);

            // Created after the first request, so that request's onFinish finds no listener to
            // finish. Later pages read the category field, so setCategory changes what they load.
            loadMoreListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore() {

                    Logger2.d("-------------loadmore");
                    if (hasMore)
                        loadCloudFiles(category, false);
                }
            };
            recyclerView.addOnScrollListener(loadMoreListener);
        }

        if (ChooseFlags.isBitEightSet(from)) {
            // Bit eight gives the list 7dp of top padding and 94dp of bottom padding, converted to
            // pixels.
            recyclerView.setPadding(0, UiUtil.dp2px(7.0F), 0, UiUtil.dp2px(94.0F));
        }
    }
}
