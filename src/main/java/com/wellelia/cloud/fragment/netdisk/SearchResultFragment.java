/*
 * Shows one page of netdisk files inside SearchResultActivity, either keyword search results or a
 * folder listing, and runs selection actions on them. onCreate reads the path, title, keyword,
 * source flag and dataBean from a bundle. onViewReady builds the RecyclerView and calls loadPage,
 * which picks one of four loaders by the intent's "bundle_key_from" extra and by isSourcePage.
 * Each loader appends a page to the adapter and updates nextPage and hasMore, which the endless
 * scroll listener reads before fetching more. Tapping a folder replaces this fragment with a new
 * instance for that path, and RxBus events either clear the selection or mark the list for reload
 * on the next onStart.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.SearchResultActivity;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.ClearSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.fragment.AbstractFileListFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.request2.FileListRequest;
import com.wellelia.cloud.retrofit.file.request.PathListRequest;
import com.wellelia.cloud.retrofit.file.request.SearchRequest;
import com.wellelia.cloud.retrofit.file.request.SystemPathRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends AbstractFileListFragment {
    private View emptyView;
    private MultiChoiceRecyclerView recyclerView;
    private EndlessScrollListener scrollListener;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;
    private SearchResultActivity.SelectionListener selectionHelper;

    private NetdiskFileAdapter adapter;

    /**
     * Set in onDestroyView. The adapter is built in onCreate and outlives the view, so onViewReady
     * uses this flag to skip the first fetch when the view is rebuilt over rows that are already
     * loaded.
     */
    private boolean isViewDestroyed;

    private String currentPath;
    private boolean isSourcePage;
    /**
     * Page to request next. reload sets it back to 1, and each successful load sets it to the
     * response's page plus one.
     */
    private int nextPage = 1;
    /**
     * Starts false, so onLoadMore fetches nothing until a response reports more records than the
     * pages loaded so far.
     */
    private boolean hasMore = false;
    /**
     * Copy of the arguments, or the copy saved earlier, that onCreate reads and
     * onSaveInstanceState writes back under "mybundle". Because it is a copy, the edits
     * FileClickListener makes to getArguments() do not change it.
     */
    private Bundle stateBundle;

    private String title;

    //search
    private String keyword;
    /**
     * The cloud loaders read its first hardware entry without a null check, so they need it set;
     * elsewhere it may be null.
     */
    private FileList.DataBean dataBean;
    /**
     * Files returned by SystemPathRequest. It stays null until fetched, and loadPage fetches it
     * once before the first local load. Beans in a loaded page that this list contains are given
     * permission 1.
     */
    private List<GetFileList.CloudFileBean> cloudFiles;

    private Disposable eventSubscription;
    /**
     * Written by onReloadEvent from Flag events and consumed in onStart.
     */
    private boolean reloadPending = false;

    /**
     * Sends the keyword search for currentPath at nextPage over the local client. Its precondition
     * is a non-null cloudFiles, which loadPage ensures. onFinish resets the scroll listener so
     * another page can be requested, and it hides the loading bar that loadPage showed.
     */
    private void searchByKeyword(){
        SearchRequest request = new SearchRequest(currentPath, keyword, nextPage);
        RetrofitClient.getLocalSecure().send(SearchResultFragment.this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                if (scrollListener != null) {
                    scrollListener.reset();
                }
                if (getUserVisibleHint()) {
                    getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                NetdiskSearch data = (NetdiskSearch) response.getData();
                List<GetFileList.CloudFileBean> fileBeans = data.getList();
                // A null list leaves nextPage and hasMore unchanged, but the empty view is still
                // updated below.
                if (fileBeans != null) {
                    for (GetFileList.CloudFileBean bean : fileBeans) {
                        // contains relies on CloudFileBean's equals; each match is marked with
                        // permission 1 before it is added to the adapter.
                        if (cloudFiles.contains(bean)) {
                            bean.setPermission(1);
                        }
                    }
                    adapter.addFiles(fileBeans);
                    // Example: with records 45, page size 20 and page 2, 40 < 45, so hasMore is
                    // true and nextPage becomes 3. On page 3, 60 is not below 45, so paging stops.
                    hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                    nextPage = data.getPage() + 1;
                    // refreshSelection runs only while the activity is in action mode, after the
                    // new rows are appended.
                    if (getBaseActivity() != null && ((SearchResultActivity) getBaseActivity()).inActionMode) {
                        selectionHelper.refreshSelection();
                    }
                }

                // Checked after appending, so an empty later page still leaves the earlier rows
                // visible.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * 重新加载文件列表
     */
    private void reload() {
        // Drops every row and restarts at page 1; loadPage(true) shows the loading bar when the
        // fragment is visible. It is used for pending reloads and after deleting 50 or more files.
        nextPage = 1;
        adapter.clearFiles();
        loadPage(true);
    }

    //记录刷新标记，在onStart中重新加载
    private void onReloadEvent(Flag flag) {
        // A disabled Flag clears a reload that an earlier enabled Flag requested.
        reloadPending = flag.isEnabled();
    }

    //收到事件后清除选择
    private void onClearSelectionEvent(ClearSelectionEvent event) {
        // selectionHelper is null until onViewReady, so an event that arrives before the view
        // exists does nothing.
        if (selectionHelper != null) {
            selectionHelper.finishActionMode();
        }
    }

    private void loadPage(boolean clear) {
        // The bar is shown only for visible, user-driven loads. The second pass after cloudFiles
        // is fetched passes false, because the bar is already showing.
        if (clear && getUserVisibleHint()) {
            getNavigationBar().showLoading();
        }
        //来源为2时浏览或搜索设备云盘文件
        int from = getHostActivity().getIntent().getIntExtra("bundle_key_from", 0);
        // This branch returns before cloudFiles is fetched, so cloud rows never get the permission
        // marking.
        if(from == 2){
            if(isSourcePage){
                searchCloudFiles();
            }else {
                loadCloudFiles();
            }
            return;
        }
        // On the first local load, cloudFiles is fetched and loadPage(false) is called again. The
        // second pass finds it non-null and reaches the search or folder loader. A response
        // without data stores an empty list, so the fetch is not repeated.
        if (cloudFiles == null) {
            SystemPathRequest request = new SystemPathRequest();
            RetrofitClient.getLocalSecure().send(this, request, new BaseCallback() {
                @Override
                public void onSuccess(BaseResponse response) {
                    GetFileList data = (GetFileList) response.getData();
                    if (data != null && data.getList() != null) {
                        cloudFiles = data.getList();
                    } else {
                        cloudFiles = new ArrayList<GetFileList.CloudFileBean>();
                    }
                    loadPage(false);
                }
            });
            return;
        }
        if (isSourcePage) {
            searchByKeyword();
        } else {
            loadFiles();
        }
    }

    //浏览云盘文件，只显示所有文件列表,每次进入下一级文件夹需重新加载
    private void loadCloudFiles(){
        // Uses only the first hardware entry's id and keys. The request asks for page nextPage of
        // currentPath with 0 as its third argument.
        String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        String publicKey = dataBean.getHardware_id().get(0).getPubkey();
        String privateKey = dataBean.getHardware_id().get(0).getPrikey();
        FileListRequest request = new FileListRequest(nextPage,currentPath,0,hardwareId,publicKey,privateKey);
        NetdiskFileApi.getInstance().getFileListPage(request)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<GetFileList, Publisher<GetFileList>>)fileList ->
                        Flowable.fromIterable(fileList.getList())
                        .map(fileBean -> {
                            //转换返回的文件路径
                            fileBean.setPath(UrlBuilder.buildFullPath(dataBean,fileBean.getPath()));
                            return fileBean;
                        })
                        .buffer(fileList.getPage_size())
                        .flatMap(cloudFileBeans -> {
                            fileList.setList(cloudFileBeans);
                            return Flowable.just(fileList);
                        }))
                .onErrorResumeNext((Function<Throwable, Publisher<GetFileList>>) throwable -> Flowable.error(throwable))
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(fileList -> {
                    // Runs on the main thread because of observeOn, and applies the same paging
                    // rule as searchByKeyword: 45 records at page 2 of size 20 gives hasMore true
                    // and nextPage 3.
                    adapter.addFiles(fileList.getList());
                    hasMore = fileList.getRecords() > fileList.getPage_size() * fileList.getPage();
                    nextPage = fileList.getPage() + 1;
                    if (getBaseActivity() != null && ((SearchResultActivity) getBaseActivity()).inActionMode) {
                        selectionHelper.refreshSelection();
                    }
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    // The error and completion handlers both reset the scroll listener and hide
                    // the bar, matching onFinish in the callback-based loaders.
                    if (scrollListener != null) {
                        scrollListener.reset();
                    }
                    if (getUserVisibleHint()) {
                        getNavigationBar().hideLoading();
                    }
                }, () -> {
                    if (scrollListener != null) {
                        scrollListener.reset();
                    }
                    if (getUserVisibleHint()) {
                        getNavigationBar().hideLoading();
                    }
                });
    }

    private void searchCloudFiles() {
        // Same setup as loadCloudFiles, but it searches keyword under currentPath, and the last
        // two request arguments are null.
        String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        String pubKey = dataBean.getHardware_id().get(0).getPubkey();
        String privateKey = dataBean.getHardware_id().get(0).getPrikey();
        com.wellelia.cloud.retrofit.request2.SearchRequest searchRequest = new com.wellelia.cloud.retrofit.request2.SearchRequest(hardwareId,pubKey,privateKey,currentPath,keyword,nextPage,null,null);
        NetdiskFileApi.getInstance().searchNetdisk(searchRequest)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<NetdiskSearch, Publisher<NetdiskSearch>>) netdiskSearch ->{
                    // A null or empty list is passed through unchanged, so the success consumer
                    // still runs and updates the empty view.
                    if(netdiskSearch.getList() == null || netdiskSearch.getList().isEmpty()){
                        return Flowable.just(netdiskSearch);
                    }
                    return Flowable.fromIterable(netdiskSearch.getList())
                            .map(fileBean -> {
                                //转换返回的文件路径
                                fileBean.setPath(UrlBuilder.buildFullPath(dataBean,fileBean.getPath()));
                                return fileBean;
                            })
                            .buffer(netdiskSearch.getPage_size())
                            .flatMap(cloudFileBeans -> {
                                netdiskSearch.setList(cloudFileBeans);
                                return Flowable.just(netdiskSearch);
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<NetdiskSearch>() {
                    @Override
                    public void accept(NetdiskSearch netdiskSearch) throws Exception {
                        // Same append, paging and selection-refresh steps as the other loaders.
                        if (netdiskSearch != null) {
                            adapter.addFiles(netdiskSearch.getList());
                            hasMore = netdiskSearch.getRecords() > netdiskSearch.getPage_size() * netdiskSearch.getPage();
                            nextPage = netdiskSearch.getPage() + 1;
                            if (getBaseActivity() != null && ((SearchResultActivity) getBaseActivity()).inActionMode) {
                                selectionHelper.refreshSelection();
                            }
                        }
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                                  @Override
                                  public void accept(Throwable throwable) throws Exception {
                                      if (scrollListener != null) {
                                          scrollListener.reset();
                                      }
                                      if (getUserVisibleHint()) {
                                          getNavigationBar().hideLoading();
                                      }
                                  }
                              }, new Action() {
                                  @Override
                                  public void run() throws Exception {
                                      if (scrollListener != null) {
                                          scrollListener.reset();
                                      }
                                      if (getUserVisibleHint()) {
                                          getNavigationBar().hideLoading();
                                      }
                                  }
                              }
                );

    }

    /**
     * Lists folder currentPath at nextPage through PathListRequest. Permission marking, paging,
     * the empty view and onFinish cleanup work as in searchByKeyword.
     */
    private void loadFiles() {
        PathListRequest request = new PathListRequest(currentPath, nextPage);
        RetrofitClient.getLocalSecure().send(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                if (scrollListener != null) {
                    scrollListener.reset();
                }
                if (getUserVisibleHint()) {
                    getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetFileList data = (GetFileList) response.getData();
                List<GetFileList.CloudFileBean> fileBeans = data.getList();
                if (fileBeans != null) {
                    for (GetFileList.CloudFileBean bean : fileBeans) {
                        if (cloudFiles.contains(bean)) {
                            bean.setPermission(1);
                        }
                    }
                    adapter.addFiles(fileBeans);
                    hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                    nextPage = data.getPage() + 1;
                    if (getBaseActivity() != null && ((SearchResultActivity) getBaseActivity()).inActionMode) {
                        selectionHelper.refreshSelection();
                    }
                }
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The ClearSelectionEvent subscription goes through addDisposables, pairing it with the
        // disposeAll call in onDestroyView. It therefore lives only as long as the view, unlike
        // the Flag subscription from onCreate, which lasts until onDestroy.
        addDisposables(
                RxBus.getInstance().observe(ClearSelectionEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ClearSelectionEvent>() {
                            @Override
                            public void accept(ClearSelectionEvent event) throws Exception {
                                onClearSelectionEvent(event);
                            }
                        }));
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        // The layout managers do not exist before onViewReady, so an early call is ignored;
        // onViewReady reads getSortType itself.
        if (recyclerView == null) {
            return;
        }
        // 16385 selects the linear manager with adapter mode 16401; any other value selects the
        // four-column grid with mode 16402. The first visible position is read from the manager
        // being replaced and restored on the new one, so the same item stays at the top.
        if (sortType == 16385) {
            int firstItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(firstItemPosition, 0);
            if (scrollListener == null) {
                return;
            }
            // The scroll listener is pointed at the new manager, so it reads positions from the
            // manager in use.
            scrollListener.setLayoutManager(linearLayoutManager);
        } else {
            int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(firstItemPosition, 0);
            if (scrollListener == null) {
                return;
            }
            scrollListener.setLayoutManager(gridLayoutManager);
        }
    }

    /**
     * Left empty; the keyword comes only from the bundle read in onCreate.
     */
    @Override
    public void onSearch(String keyword) {
    }

    @Override
    public boolean shouldShowSearchView() {
        return false;
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setTitle((CharSequence) title);
        getNavigationBar().resetNavigation();
        emptyView = findView(R.id.emptyView);
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(getBaseActivity(), RecyclerView.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        spacingDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        // Uses the same 16385 rule as onSortTypeChanged to choose the view mode and the layout
        // manager.
        adapter.setViewMode(getSortType() == 16385 ? 16401 : 16402);
        adapter.setOnItemClickListener(new FileClickListener());

        // SelectionListener is an inner class of the activity, hence the qualified new. The
        // multi-choice callbacks go to it, and the loaders call its refreshSelection.
        selectionHelper = ((SearchResultActivity) getBaseActivity()).new SelectionListener(((SearchResultActivity) getBaseActivity()), recyclerView);
        recyclerView.setLayoutManager(getSortType() == 16385 ? linearLayoutManager : gridLayoutManager);

        recyclerView.addItemDecoration(spacingDecoration);

        recyclerView.setMultiChoiceListener(getBaseActivity(), selectionHelper);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // onLoadMore fetches only while hasMore is true. Each loader resets the listener when its
        // request ends, so the next page can be requested.
        scrollListener = new EndlessScrollListener(getSortType() == 16385 ? linearLayoutManager : gridLayoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadPage(true);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // A first view loads page 1. A rebuilt view keeps the adapter's existing rows and only
        // resets the listener.
        if (!isViewDestroyed) {
            loadPage(true);
        } else {
            scrollListener.reset();
        }
    }

    /**
     * Opens folders as a new fragment and all other files through FileActions2, by category.
     */
    private class FileClickListener implements SelectableRecyclerAdapter.ItemClickListener {

        @Override
        public void onItemClick(int position) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(position);
            if (MediaTypes.fromCategory(fileBean.getCategory()) == MediaTypes.MediaType.folder) {
                // Reuses this fragment's arguments bundle, setting the folder path, the title and
                // issrcpage false, so the new fragment lists the folder instead of searching.
                // keyword and dataBean carry over unchanged.
                Bundle args = getArguments();
                args.putString("currentpath", fileBean.getFullPath());
                args.putString("title", fileBean.getName());
                args.putBoolean("issrcpage", false);
                ((SearchResultActivity) getHostActivity()).replaceFragment(new SearchResultFragment(), args,fileBean.getFullPath());
            } else {
                // Passes the whole loaded list along with the tapped file, with 32 on the search
                // page and 8 in folders.
                FileActions2.openByCategory(SearchResultFragment.this.getBaseActivity(), fileBean, adapter.getFiles(), isSourcePage ? 32 : 8);
            }
        }
    }

    public void showDeleteDialog() {
        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
        // The keys of getSelectedPositions are adapter positions, and each one is resolved to its
        // bean.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            list.add(fileBean);
        }
        // The search page passes null as the path, and folder pages pass currentPath.
        FileActions2.showDeleteDialog((FragmentActivity) getHostActivity(), isSourcePage ? null : currentPath, list, new OnDialogFragmentButtonClickListener() {
            @Override
            public boolean onButtonClick(View view) {
                // Fewer than 50 files are removed from the adapter directly; 50 or more reload the
                // list from page 1. For example, deleting 3 files drops 3 rows, while deleting 60
                // triggers reload.
                if (list.size() < 50) {
                    adapter.removeFiles(list);
                } else {
                    reload();
                }
                return true;
            }
        });
    }

    public void showRenameDialog() {
        // Reads only the selection entry at index 0, so at least one item must be selected.
        final GetFileList.CloudFileBean file = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));
        FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), file, new FileRenameDialog.OnRenameListener() {
            @Override
            public void onRenamed(String newName) {
                // Renames the bean in place and redraws every row, with no reload.
                file.setName(newName);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the arguments are copied; on recreation the bundle saved by
        // onSaveInstanceState is used. If the saved state has no "mybundle", every field keeps its
        // default.
        stateBundle = savedInstanceState != null ? savedInstanceState.getBundle("mybundle") : new Bundle(getArguments());
        if (stateBundle != null) {
            // Falls back to "/" for a missing path and to false for a missing issrcpage.
            currentPath = stateBundle.getString("currentpath", "/");
            title = stateBundle.getString("title");
            keyword = stateBundle.getString("keyword");
            isSourcePage = stateBundle.getBoolean("issrcpage", false);
            dataBean = stateBundle.getParcelable("dataBean");
        }

        // The adapter is created here, not in onViewReady, so loaded rows survive view
        // destruction. It gets the first hardware id, or null when there is no dataBean.
        adapter = new NetdiskFileAdapter(getHostActivity(),dataBean == null?null:dataBean.getHardware_id().get(0).getHardware_id());
        adapter.setHasStableIds(true);
        // The subscription lasts from onCreate to onDestroy, so reload flags posted while this
        // fragment sits in the back stack are still recorded.
        eventSubscription = RxBus.getInstance()
                .observe(Flag.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag flag) throws Exception {
                        onReloadEvent(flag);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().dispose(eventSubscription);
    }

    @Override
    public void onDestroyView() {
        // The flag is set before disposing, so the next onViewReady skips the initial load.
        isViewDestroyed = true;
        disposeAll();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (stateBundle != null) {
            outState.putBundle("mybundle", stateBundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sort check runs before any pending reload.
        super.checkSortTypeChanged();
        if (reloadPending) {
            reload();
            // Only this fragment's reloadPending is cleared, so pages in the back stack still
            // reload when they start. Without it, every later onStart would reload again.
            reloadPending = false;
        }
    }

    public void showShareDialog() {
        // Collects the selected beans in the same way as showDeleteDialog and hands them to
        // shareFiles.
        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            list.add(fileBean);
        }
        FileActions2.shareFiles((FragmentActivity) getHostActivity(), list);
    }

    public void showShareToFamilyDialog() {
        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            list.add(fileBean);
        }
        // Uses the same path rule as the delete dialog.
        FileActions2.showShareToFamilyDialog((FragmentActivity) getHostActivity(), isSourcePage ? null : currentPath, list, new OnDialogFragmentButtonClickListener() {
            @Override
            public boolean onButtonClick(View view) {
                // The posted event also reaches this fragment's own subscriber, which finishes
                // action mode.
                RxBus.getInstance().post(new ClearSelectionEvent());
                return true;
            }
        });
    }


    public void showMoveDialog() {
        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            list.add(fileBean);
        }

        // Opens the move page with the selected beans, with a null path on the search page.
        FileActions2.openMovePage((FragmentActivity) getHostActivity(), isSourcePage ? null : currentPath, list);
    }

    public void showTransferDialog() {
        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            list.add(fileBean);
        }

        // Opens the copy page, using the same selection and path rules as showMoveDialog.
        FileActions2.openCopyPage((FragmentActivity) getHostActivity(), isSourcePage ? null : currentPath, list);
    }

    public void showDownloadDialog() {
        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean fileBean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            list.add(fileBean);
        }
        // Passes the selected beans to downloadFiles; no path is involved.
        FileActions2.downloadFiles((FragmentActivity) getHostActivity(), list);
    }

}
