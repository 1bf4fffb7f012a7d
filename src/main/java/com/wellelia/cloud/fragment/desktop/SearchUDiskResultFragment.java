/*
 * Shows the results of a keyword search, or the contents of one folder opened from those results,
 * as a list or a four-column grid with multi-select actions. In source mode (issrcpage true) it
 * asks the server to start a search under the id from ensureRequestId, then polls once a second
 * and appends each batch until the reported percent reaches 100. In folder mode it fetches the
 * folder page by page as the user scrolls to the end. Opening a folder pushes a new instance in
 * folder mode. resetSearch, onDestroyView and cancelSearch share the disposables, requestId and
 * searchFinished, so an unfinished search is stopped before the view goes or a new search starts.
 */
package com.wellelia.cloud.fragment.desktop;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.SearchUDiskResultActivity;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.desktop.UDiskSearch;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.event.ClearSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.fragment.AbstractFileListFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.file.request.PathListRequest;
import com.wellelia.cloud.retrofit.file.request.UDiskSearchRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileOpener;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps its own state in savedBundle rather than reading the arguments each time, and keeps the
 * adapter across view recreation, so the rows survive while the view is rebuilt.
 */
public class SearchUDiskResultFragment extends AbstractFileListFragment {

    /**
     * Created in onViewReady from the host activity's inner class. Finishing its action mode is
     * how a ClearSelectionEvent clears the selection, and refreshSelection keeps the selection in
     * step when new rows arrive.
     */
    private SearchUDiskResultActivity.SearchSelectionListener resultHelper;
    private MultiChoiceRecyclerView recyclerView;
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration gridSpacingDecoration;
    private NetdiskFileAdapter adapter;

    /**
     * Loads pages in folder mode only, because onLoadMore ignores it in source mode. It is moved
     * to the active layout manager on each layout switch.
     */
    private EndlessScrollListener scrollListener;

    private View emptyView;
    private String keyword;
    private int page = 1; //当前为第几页
    private boolean hasMore = false; //是否有下一页
    /**
     * Set in onDestroyView and never cleared, so every later onViewReady reuses the adapter's
     * rows.
     */
    private boolean viewDestroyed;

    /**
     * Holds a copy of the arguments, or the bundle restored under mybundle. Path, title, keyword
     * and mode are read from it, and onSaveInstanceState saves it back.
     */
    private Bundle savedBundle;
    private String currentPath; //传递过来的当前路径
    private boolean srcPage; //当前界面是否是搜索结果源界面
    private String title;  //传递过来的title

    /**
     * busDisposable spans onCreate to onDestroy. searchDisposable holds the latest start or poll
     * request and pollDisposable the one-second timer, and both are disposed together before a
     * reset or when the view goes.
     */
    private Disposable busDisposable;
    private Disposable pollDisposable;
    private Disposable searchDisposable;
    private String requestId; //搜索请求id
    /**
     * Guards cancelSearch. It is set once polling reaches 100 percent or any start or poll request
     * fails, so no stop is sent for a search that has ended.
     */
    private boolean searchFinished = false; //搜索是否结束
    /**
     * Written by the Flag bus event at any time, even while there is no view, and acted on in
     * onStart.
     */
    private boolean needRefresh = false; //需要刷新


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Subscribed through addDisposables each time the content view is created.
        addDisposables(
                RxBus.getInstance().observe(ClearSelectionEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ClearSelectionEvent>() {
                    @Override
                    public void accept(ClearSelectionEvent event) throws Exception {
                        onClearSelectionEvent(event);
                    }
                })
        );
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    private void onClearSelectionEvent(ClearSelectionEvent event) {
        if (resultHelper != null) {
            resultHelper.finishActionMode();
        }
    }

    private void onRefreshEvent(Flag flag) {
        needRefresh = flag.isEnabled();
    }

    @Override
    public void onSearch(String query) {
    }

    @Override
    public boolean shouldShowSearchView() {
        return false;    //不显示搜索框
    }

    @Override
    public void onViewReady() {
        getNavigationBar().showBackButton();
        getNavigationBar().hideActionButtons();

        emptyView = findView(R.id.emptyView);
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);

        listLayoutManager = new LinearLayoutManager(getBaseActivity(), OrientationHelper.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        gridSpacingDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));

        // Sort type 16385 pairs view mode 16401 with the list layout, and any other value pairs
        // 16402 with the grid. The scroll listener below must be built on the same manager.
        adapter.setViewMode(getSortType() == 16385 ? 16401 : 16402);

        adapter.setOnItemClickListener(new FileItemClickListener());

        // Both casts require the host to be a SearchUDiskResultActivity; any other host throws
        // ClassCastException here.
        resultHelper = ((SearchUDiskResultActivity) getBaseActivity()).new SearchSelectionListener((SearchUDiskResultActivity) getBaseActivity(), recyclerView);
        recyclerView.setLayoutManager(getSortType() == 16385 ? listLayoutManager : gridLayoutManager);
        // The spacing decoration is added once and stays in place for both layouts when the layout
        // is switched.
        recyclerView.addItemDecoration(gridSpacingDecoration);
        recyclerView.setMultiChoiceListener(getBaseActivity(), resultHelper);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(getSortType() == 16385 ? listLayoutManager : gridLayoutManager) {
            @Override
            public void onLoadMore() {
                // Source mode never pages, because its rows arrive only through polling.
                if (hasMore && !srcPage) {
                    requestSearch();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // The adapter is created in onCreate and outlives the view, so a recreated view keeps its
        // results and only unlocks loading instead of searching again; a keyword search that was
        // cancelled unfinished when the view went starts again.
        if (!viewDestroyed) {
            requestSearch();
        } else if (srcPage && !searchFinished) {
            resetSearch();
        } else {
            scrollListener.finishLoading();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        // Sort changes that arrive before onViewReady are ignored; onViewReady reads the sort type
        // itself.
        if (recyclerView == null) return;
        if (sortType == 16385) {
            // The first visible position is read from the outgoing manager before the swap, so the
            // view stays near the same row. For example, a grid row starting at item 12 becomes a
            // list with item 12 at the top.
            int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);
            recyclerView.setLayoutManager(listLayoutManager);
            // Setting the adapter again rebinds every row in the new view mode.
            recyclerView.setAdapter(adapter);
            listLayoutManager.scrollToPositionWithOffset(firstVisibleItem, 0);
            if (scrollListener == null) return;
            // Puts the endless listener on the manager that is now attached, as onViewReady did
            // when it built the listener.
            scrollListener.setLayoutManager(listLayoutManager);
        } else {
            int firstVisibleItem = listLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(firstVisibleItem, 0);
            if (scrollListener == null) return;
            scrollListener.setLayoutManager(gridLayoutManager);
        }
    }

    /**
     * Selected positions are the keys of the selection map, and each key is looked up in the
     * adapter to get its bean.
     */
    public void deleteSelected() {
        final List<GetFileList.CloudFileBean> files = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            files.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        // Source mode passes null instead of currentPath, and folder mode passes the folder being
        // shown. Copy and move use the same rule.
        FileActions2.showDeleteDialog((FragmentActivity) getHostActivity(), srcPage ? null : currentPath, files, new OnDialogFragmentButtonClickListener() {
            @Override
            public boolean onButtonClick(View view) {
                // The selection is cleared before the rows change, so no stale positions stay
                // selected.
                recyclerView.clearChoices();
                // few files are removed locally, many files reload the whole result
                if (files.size() < 50) {
                    adapter.removeFiles(files);
                } else {
                    // With 49 deleted beans the rows are removed in place. With 50 or more the
                    // list is cleared and the search, or the folder listing from page 1, runs
                    // again.
                    resetSearch();
                }
                return true;

            }
        });
    }

    //复制
    public void copySelected() {
        final List<GetFileList.CloudFileBean> files = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            files.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.openCopyPage((FragmentActivity) getHostActivity(), srcPage ? null : currentPath, files);
    }

    //移动
    public void moveSelected() {
        final List<GetFileList.CloudFileBean> files = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            files.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.openMovePage((FragmentActivity) getHostActivity(), srcPage ? null : currentPath, files);
    }

    ///分享
    public void shareSelected() {
        final List<GetFileList.CloudFileBean> files = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            files.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.shareFiles((FragmentActivity) getHostActivity(), files);
    }

    public void renameSelected() {
        // Renames the bean at the first key of the selection, so at least one row must be
        // selected.
        final GetFileList.CloudFileBean bean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));
        FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), bean, new FileRenameDialog.OnRenameListener() {
            @Override
            public void onRenamed(String newName) {
                // The bean is renamed in place and the whole adapter is redrawn; nothing is
                // reloaded.
                bean.setName(newName);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {

            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    // Remote方法
    ///////////////////////////////////////////////////////////////////////////
    private String ensureRequestId() {
        // Creates one UUID per search. The start, poll and stop requests all reuse it until
        // resetSearch sets it to "", which makes the next call issue a fresh id.
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        return requestId;
    }

    private void requestSearch() {
        // The loading indicator is shown or hidden only while the fragment is visible to the user.
        if (getUserVisibleHint()) {
            getNavigationBar().showLoading();
        }
        if (!srcPage) {
            PathListRequest listRequest = new PathListRequest(currentPath, page);
            RetrofitClient.getLocalSecure().execute(this, listRequest, new BaseCallback() {
                @Override
                public void onFinish() {
                    // Unlocks the endless listener when the page request finishes, so a later
                    // scroll to the end can load again.
                    if (scrollListener != null) {
                        scrollListener.finishLoading();
                    }
                    if (getUserVisibleHint()) {
                        getNavigationBar().hideLoading();
                    }
                }

                @Override
                public void onSuccess(BaseResponse response) {
                    GetFileList data = (GetFileList) response.getData();
                    adapter.addFiles(data.getList());
                    //检查是否有下一页
                    hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                    page = data.getPage() + 1;
                    // While the activity's action mode is open, the selection is refreshed for the
                    // longer list.
                    if (getBaseActivity() != null && ((SearchUDiskResultActivity) getBaseActivity()).inActionMode) {
                        resultHelper.refreshSelection();
                    }
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Source mode first asks the server to start the search for the keyword under
            // currentPath. Success here only starts polling, and the rows come from pollProgress.
            UDiskSearchRequest searchRequest = new UDiskSearchRequest(currentPath, keyword, ensureRequestId());
            // Stored so that resetSearch and onDestroyView can dispose the pending start request.
            searchDisposable = RetrofitClient.getLocalSecure().execute(this, searchRequest, new BaseCallback() {

                @Override
                public void onFailure(int i, String message) {
                    super.onFailure(i, message);
                    // A failed start counts as finished, so cancelSearch sends no stop for it.
                    searchFinished = true;
                    if (getUserVisibleHint()) {
                        getNavigationBar().hideLoading();
                    }
                }

                @Override
                public void onSuccess(BaseResponse response) {
                    pollProgress();
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    searchFinished = true;
                    if (getUserVisibleHint()) {
                        getNavigationBar().hideLoading();
                    }
                }
            });
        }
    }

    /**
     * The old search's requests are disposed and, if it has not finished, it is cancelled, as when
     * the view goes. Clearing requestId makes ensureRequestId issue a new id, so the new search
     * never shares an id with the old one.
     */
    private void resetSearch() {
        RxBus.getInstance().dispose(searchDisposable);
        RxBus.getInstance().dispose(pollDisposable);
        cancelSearch();
        // page matters only in folder mode. The cleared adapter then refills from the first page
        // or the first poll.
        page = 1;
        requestId = "";
        searchFinished = false;
        adapter.clearFiles();
        requestSearch();
    }

    private void pollProgress() {
        UDiskSearchRequest request = new UDiskSearchRequest(ensureRequestId(), 1); //type: 1: 查询 2: 停止
        // Each poll replaces searchDisposable, so only the latest request is disposed on a reset.
        searchDisposable = RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {

            @Override
            public void onFailure(int i, String message) {
                super.onFailure(i, message);
                searchFinished = true;
                if (getUserVisibleHint()) {
                    getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                if (response.getData() != null) {
                    UDiskSearch searchResult = (UDiskSearch) response.getData();
                    if (searchResult.getList() != null) {
                        // Each poll's list is appended to the rows already shown.
                        adapter.addFiles(searchResult.getList());
                        if (getBaseActivity() != null && ((SearchUDiskResultActivity) getBaseActivity()).inActionMode) {
                            resultHelper.refreshSelection();
                        }
                    }
                    // At 100 percent polling stops, and below that another query is scheduled. For
                    // example, a response with percent 40 schedules a poll one second later, and
                    // one with percent 100 ends the loop.
                    if (searchResult.getPercent() >= 100) {
                        searchFinished = true;
                        if (getUserVisibleHint()) {
                            getNavigationBar().hideLoading();
                        }
                    } else {
                        // query the progress again after one second
                        pollDisposable = Flowable.empty().delay(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        pollProgress();
                                    }
                                }).subscribe();
                    }
                } else {
                    // With no data the indicator is hidden but no poll is scheduled.
                    // searchFinished stays false, so a later cancelSearch still sends a stop.
                    if (getUserVisibleHint()) {
                        getNavigationBar().hideLoading();
                    }
                }
                // The empty view is updated after every successful poll, including polls that add
                // no rows.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                searchFinished = true;
                if (getUserVisibleHint()) {
                    getNavigationBar().hideLoading();
                }
            }
        });

    }

    private void cancelSearch() {
        // A stop is sent only for a keyword search that is still running, because folder mode has
        // nothing to stop.
        if (srcPage && !searchFinished) {
            UDiskSearchRequest request = new UDiskSearchRequest(ensureRequestId(), 2);
            // The returned disposable is not kept, and the callbacks only log the outcome.
            RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {

                @Override
                public void onFailure(int i, String message) {
                    Logger2.error("search cancel \"" + requestId + "\" error: [" + i + "]" + message);
                }

                @Override
                public void onSuccess(BaseResponse response) {
                    Logger2.info("search cancel \"" + requestId + "\" success");
                }

                @Override
                public void onError(Throwable t) {
                    Logger2.error("search cancel \"" + requestId + "\" error: " + t.getMessage());
                }
            });
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // 系统类方法
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance uses the bundle saved under mybundle, and a new one copies its
        // arguments. Later edits to the arguments therefore do not change this fragment's state.
        if (savedInstanceState != null) {
            savedBundle = savedInstanceState.getBundle("mybundle");
        } else {
            savedBundle = new Bundle(getArguments());
        }
        if (savedBundle != null) {
            // currentPath defaults to "/" and the mode to folder mode when these keys are missing.
            currentPath = savedBundle.getString("currentpath", "/");
            title = savedBundle.getString("title");
            keyword = savedBundle.getString("keyword");
            srcPage = savedBundle.getBoolean("issrcpage", false);
        }
        // Created here rather than in onViewReady, so the rows last as long as the fragment,
        // across view recreation.
        adapter = new NetdiskFileAdapter(getHostActivity());
        adapter.setHasStableIds(true);

        // Lives until onDestroy, so a refresh flag is recorded even while the view is gone.
        busDisposable = RxBus.getInstance().observe(Flag.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Flag>() {
            @Override
            public void accept(Flag flag) throws Exception {
                onRefreshEvent(flag);
            }
        });
    }

    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        disposeAll();
        RxBus.getInstance().dispose(searchDisposable);
        RxBus.getInstance().dispose(pollDisposable);
        // Runs before super, while requestId and searchFinished still describe the search being
        // stopped.
        cancelSearch();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Flag subscription ends with the fragment, not with its view.
        RxBus.getInstance().dispose(busDisposable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (savedBundle != null) {
            // Only savedBundle is saved. A recreated instance starts with viewDestroyed false and
            // fetches its rows again.
            outState.putBundle("mybundle", savedBundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        super.checkSortTypeChanged();
        // Only this fragment's request is cleared, so the reset runs once and pages in the back
        // stack still reload when they start.
        if (needRefresh) {
            resetSearch();
            needRefresh = false;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // 内部类事件监听相关方法
    ///////////////////////////////////////////////////////////////////////////
    private class FileItemClickListener implements SelectableRecyclerAdapter.ItemClickListener {
        @Override
        public void onItemClick(int position) {
            GetFileList.CloudFileBean file = adapter.getFile(position);
            // Folders open a new instance in folder mode, and the keyword and the other arguments
            // carry over to it.
            if (MediaTypes.fromCategory(file.getCategory()) == MediaTypes.MediaType.folder) {
                // These are this fragment's own arguments, edited in place and then passed on. Its
                // state was copied into savedBundle in onCreate, so these edits do not change what
                // it shows.
                Bundle args = getArguments();
                args.putString("currentpath", file.getFullPath());
                args.putString("title", file.getName());
                args.putBoolean("issrcpage", false);
                ((SearchUDiskResultActivity) getHostActivity()).pushFragment(new SearchUDiskResultFragment(), args, file.getFullPath());
            } else {
                // Files open together with the adapter's whole list. The last argument is 32 in
                // source mode and 8 in folder mode.
                FileOpener.openFile(getBaseActivity(), file, adapter.getFiles(), srcPage ? 32 : 8);
            }
        }
    }

}
