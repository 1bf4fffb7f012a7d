/*
 * Shows one remote directory, whose path comes from the fragment arguments, in a multi-select
 * RecyclerView that switches between a vertical list and a four-column grid. Pages are fetched
 * through PathListRequest, and the counters pageNum, lastTid and hasMore are shared by
 * pull-to-refresh, the endless-scroll listener and the request callback. Tapping a folder pushes a
 * new instance of this fragment for that folder onto the host UdiskActivity, and the host is cast
 * to that type throughout. Event-bus subscriptions made in onCreate only set needsRefresh, and
 * onStart turns that flag into a reload.
 */
package com.wellelia.cloud.fragment.desktop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.SearchUDiskResultActivity;
import com.wellelia.cloud.activity.desktop.UdiskActivity;
import com.wellelia.cloud.activity.netdisk.TransmissionActivity;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.CreateFolderDialog;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.dialog.task.UploadTypeDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.event.FileChangeEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.ListInvalidateEvent;
import com.wellelia.cloud.fragment.AbstractFileListFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.PathListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileOpener;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.SortBar;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class UdiskFragment extends AbstractFileListFragment implements View.OnClickListener {
    /**
     * Next page number to request. It starts at 1, and each successful response sets it to the
     * returned page plus one.
     */
    private int pageNum = 1;
    /**
     * Set from the last response. The endless-scroll callback reads it and loads nothing more once
     * it is false.
     */
    private boolean hasMore = false;
    /**
     * Stays true after the first view is torn down. Because the instance is retained, a rebuilt
     * view then keeps the adapter's existing rows instead of fetching page 1 again.
     */
    private boolean viewDestroyed = false;
    private boolean needsRefresh = false;
    /**
     * Value returned by the last response and sent back with the next page request.
     * reloadFromStart resets it to 0 together with pageNum.
     */
    private long lastTid = 0L;

    private String rootDirPath;
    private SortBar popupMenu;
    private String targetPath;

    private NetdiskFileAdapter adapter;
    private List<String> pathDatas;
    /**
     * Selected adapter positions restored from saved state and reapplied to the RecyclerView in
     * initRecyclerView.
     */
    private int[] savedSelectArray;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;
    private MultiChoiceRecyclerView recyclerView;
    private EndlessScrollListener scrollListener;
    private UdiskActivity.UdiskSelectionListener selectionCallback;
    private String rootTitle;
    private View emptyView;
    private PtrClassicFrameLayout ptrFrame;
    private Disposable requestDisposable;
    private Disposable reloadSubscription;
    private Disposable fileChangeSubscription;

    private class ItemClickHandler implements SelectableRecyclerAdapter.ItemClickListener {
        @Override
        public void onItemClick(int itemIndex) {
            // A folder gets a trailing slash, so a fullPath of /docs becomes root /docs/ for the
            // child fragment. The folder's name becomes the child fragment's title.
            GetFileList.CloudFileBean item = adapter.getFile(itemIndex);
            if (MediaTypes.fromCategory(item.getCategory()) == MediaTypes.MediaType.folder) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_root_dir", item.getFullPath() + "/");
                bundle.putString("bundle_key_file_manager_file_list_root_title", item.getName());
                ((UdiskActivity) getBaseActivity()).pushFragment(new UdiskFragment(), bundle, item.getFullPath() + "/");
            } else {
                // Anything that is not a folder is handed to FileOpener along with the whole
                // loaded list.
                FileOpener.openFile(getBaseActivity(), item, adapter.getFiles(), 8);
            }
        }
    }

    private void onFileChange(FileChangeEvent event) {
        // Only marks the list stale. The reload happens in the next onStart, so changes made while
        // this screen is hidden cost a single request.
        needsRefresh = true;
    }

    private void onReloadEvent(Flag event) {
        // Unlike onFileChange, this event can also clear a pending refresh when the flag is
        // disabled.
        needsRefresh = event.isEnabled();
    }

    private void onListInvalidateEvent(ListInvalidateEvent event) {
        updateSelectionView();
    }

    private void subscribeEvents() {
        // This subscription is created with each content view and registered through
        // addDisposables. The two subscriptions made in onCreate instead live until onDestroy.
        addDisposables(RxBus.getInstance().observe(ListInvalidateEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ListInvalidateEvent>() {
                    @Override
                    public void accept(ListInvalidateEvent event) throws Exception {
                        onListInvalidateEvent(event);
                    }
                })
        );
    }

    private void initHeaderButtons() {
        // 隐藏排序按钮
        findView(R.id.ll_listview_header_sort).setVisibility(View.GONE);
        ViewUtil.setSelectableBorderlessBackground(findView(R.id.ll_listview_header_create),
                findView(R.id.ll_listview_header_upload), findView(R.id.ll_listview_header_trans));
        findView(R.id.ll_listview_header_create).setOnClickListener(this);
        findView(R.id.ll_listview_header_upload).setOnClickListener(this);
        findView(R.id.ll_listview_header_trans).setOnClickListener(this);
    }

    private void initRecyclerView() {
        //-----------------------------
        // PullToRefresh
        //-----------------------------
        ptrFrame.setLastUpdateTimeRelateObject(this);
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setResistance(1.7f);
        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrame.setDurationToClose(200);
        ptrFrame.setDurationToCloseHeader(1000);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                reloadFromStart();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is refused while items are being chosen or the host is in action mode,
                // so a reload cannot replace the rows under a selection. Otherwise it is allowed
                // only when the list is scrolled to its top.
                return !recyclerView.isChoiceMode() &&
                        !((UdiskActivity) getBaseActivity()).inActionMode
                        && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });
        //-----------------------------
        // initialization
        //-----------------------------
        // views
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);

        // LayoutManagers
        linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        // Both managers are built up front so onSortTypeChanged can swap between them without
        // losing either one's state.
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);

        // spacing decoration for GridLayoutManager
        spacingDecoration = new com.wellelia.cloud.view.SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));

        // adapter
        adapter.setViewMode(getSortType() == 16385 ? 16401 : 16402);
        adapter.setOnItemClickListener(new UdiskFragment.ItemClickHandler());

        // setup listeners
        selectionCallback = ((UdiskActivity) getBaseActivity()).new UdiskSelectionListener((UdiskActivity) getBaseActivity(), recyclerView);
        recyclerView.setLayoutManager(getSortType() == 16385 ? linearLayoutManager : gridLayoutManager);
        recyclerView.setMultiChoiceListener(getBaseActivity(), selectionCallback);

        // config SelectableRecyclerView
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);

        // setup the view
        recyclerView.setAdapter(adapter);

        // misc
        recyclerView.setSelectedPositionsFromArray(savedSelectArray);

        // setup EndlessScrollListener
        scrollListener = new EndlessScrollListener(getSortType() == 16385 ? linearLayoutManager : gridLayoutManager) {
            @Override
            public void onLoadMore() {
                // Pages are only requested while the last response reported more records.
                if (hasMore) {
                    loadFileList();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // data
        if (!viewDestroyed) {
            loadFileList();
        } else {
            scrollListener.reset();
        }
    }

    private void updateSelectionView() {
        // refresh selection view
        if (selectionCallback != null) {
            selectionCallback.refreshSelection();
        }
    }

    private void loadFileList() {
        // The previous request's subscription is disposed before a new one starts. A
        // pull-to-refresh during a page load therefore replaces that load instead of racing it.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }

        // The progress indicator is shown only while this fragment is the visible page, and
        // onFinish applies the same check before hiding it.
        if (getUserVisibleHint()) {
            getNavigationBar().showProgress();
        }

        // The request carries the directory, the page to fetch and the lastTid from the previous
        // response.
        PathListRequest request = new PathListRequest(rootDirPath, pageNum, lastTid);
        requestDisposable = RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                // Null checks are kept here because the callback can arrive when the view objects
                // are not set up.
                if (ptrFrame != null) {
                    ptrFrame.refreshComplete();
                }
                // The endless-scroll listener is reset after every response, so it can ask for the
                // next page again.
                if (scrollListener != null) {
                    scrollListener.reset();
                }

                if (getUserVisibleHint()) {
                    getNavigationBar().hideProgress();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetFileList data = ((GetFileList) response.getData());
                lastTid = data.getTid();
                if (pageNum == 1) {
                    // Page 1 replaces the whole list, for a first load or any reloadFromStart.
                    // Later pages are appended.
                    adapter.setFiles(data.getList());
                } else {
                    adapter.addFiles(data.getList());
                }
                // Example: 45 records with a page size of 20 on page 2 gives 45 > 40, so hasMore
                // is true and pageNum becomes 3. Page 3 then gives 45 > 60 false.
                hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                pageNum = data.getPage() + 1;
                if (getBaseActivity() != null) {
                    // reapply the selection while in select mode
                    if (((UdiskActivity) getBaseActivity()).inActionMode) {
                        selectionCallback.refreshSelection();
                    }
                }

                // The empty view follows the adapter's total count after the merge, not the size
                // of this page.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void reloadFromStart() {
        // Page counter and lastTid are reset together so the request starts the listing over and
        // the response replaces the rows.
        pageNum = 1;
        lastTid = 0L;
        loadFileList();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        subscribeEvents();
        return inflater.inflate(R.layout.fragment_udisk, parent, false);
    }

    @Override
    public String getTitle() {
        return rootTitle;
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        // Returns early when called before onViewReady has built the RecyclerView and its
        // managers.
        if (recyclerView == null) {
            return;
        }

        if (sortType == 16385) {
            // The first visible position is read from the outgoing grid manager and restored on
            // the incoming list manager, so switching layouts keeps the user's place.
            int scrollPosition = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Setting the adapter again makes existing rows rebind with the new view mode.
            recyclerView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            if (scrollListener == null) {
                return;
            }
            // The scroll listener must measure the manager that is now attached, or the next-page
            // trigger would read stale positions.
            scrollListener.setLayoutManager(linearLayoutManager);
        } else {
            int scrollPosition = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            if (scrollListener == null) {
                return;
            }
            scrollListener.setLayoutManager(gridLayoutManager);
        }
    }

    @Override
    public void onSearch(String keyword) {
        Intent intent = new Intent(getBaseActivity(), SearchUDiskResultActivity.class);
        intent.putExtra("title", getString(R.string.title_activity_search_result));
        intent.putExtra("issrcpage", true);
        intent.putExtra("keyword", keyword);
        // The search starts from the directory this fragment shows, passed as currentpath.
        intent.putExtra("currentpath", rootDirPath);
        startActivity(intent);
    }

    @Override
    public void onViewReady() {
        // The sort bar lives in the host's sort frame. Changing the sort order reloads from page
        // 1, while changing the display mode goes through checkSortTypeChanged.
        popupMenu = new SortBar(((UdiskActivity) getHostActivity()).getSortFrame(), new SortBar.SortChangeListener() {
            @Override
            public void onSortChanged() {
                reloadFromStart();
            }

            @Override
            public void onShowModeChanged() {
                checkSortTypeChanged();
            }
        });
        // emptyView and ptrFrame must be found before initRecyclerView, because it configures
        // ptrFrame and may start a load whose callback uses emptyView.
        this.emptyView = this.findView(R.id.emptyView);
        ptrFrame = (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
        initHeaderButtons();
        initRecyclerView();
    }

    public void deleteSelected() {
        final List<GetFileList.CloudFileBean> selected = new ArrayList<>();
        // Selected positions are read as the keys of the selection map and resolved to file beans
        // before the dialog opens.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.showDeleteDialog((FragmentActivity) getHostActivity(), rootDirPath, selected, new OnDialogFragmentButtonClickListener() {
            @Override
            public boolean onButtonClick(View view) {
                recyclerView.clearChoices();
                // A selection of fewer than 50 items is removed from the adapter directly. Larger
                // selections reload the listing from page 1 instead.
                if (selected.size() < 50) {
                    adapter.removeFiles(selected);
                } else {
                    reloadFromStart();
                }
                return true;
            }
        });
    }

    public void shareSelected() {
        final List<GetFileList.CloudFileBean> selected = new ArrayList<>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.shareFiles((FragmentActivity) getHostActivity(), selected);
    }

    public void renameSelected() {
        // Renaming acts on the first selected position only.
        final GetFileList.CloudFileBean bean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));
        FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), bean, new FileRenameDialog.OnRenameListener() {
            @Override
            public void onRenamed(String newName) {
                // The bean is updated in place and the list redrawn, without asking the server for
                // the listing again.
                bean.setName(newName);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved choices are read before super.onActivityCreated, and initRecyclerView
            // applies them later.
            savedSelectArray = savedInstanceState.getIntArray("mSelectArray");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_listview_header_create:
                FileActions2.createFolder(getBaseActivity(), rootDirPath, new CreateFolderDialog.OnCreateFolderListener() {
                    @Override
                    public void onSuccess() {
                        // need to refresh
                        reloadFromStart();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;
            case R.id.ll_listview_header_trans:
                startActivity(new Intent(getHostActivity(), TransmissionActivity.class));
                break;
            case R.id.ll_listview_header_upload:
                // The upload dialog targets the directory this fragment shows.
                UploadTypeDialog.newInstance(rootDirPath).show(getFragmentManager(), "dialog_upload_type");
                break;
            // rightBtn1 is the navigation-bar button that onViewCreated registers with this
            // fragment as its listener, and it toggles the sort bar.
            case R.id.rightBtn1:
                if (popupMenu != null) {
                    popupMenu.toggle();
                }
                break;
            case R.id.nav_title_layout:
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, the adapter, page counters and bus subscriptions survive view
        // recreation, which the viewDestroyed flag relies on.
        setRetainInstance(true);
        Bundle args = getArguments();
        rootDirPath = args.getString("bundle_key_root_dir");
        Logger2.log("mRootDirPath======" + rootDirPath);
        pathDatas = args.getStringArrayList("bundle_key_file_manager_file_list_path_datas");
        rootTitle = args.getString("bundle_key_file_manager_file_list_root_title");
        targetPath = args.getString("target_path", "/");
        // The adapter is created once per instance rather than per view, so loaded rows outlive a
        // destroyed view.
        adapter = new NetdiskFileAdapter(getHostActivity());
        adapter.setHasStableIds(true);
        // Both bus subscriptions are made once per instance here and disposed in onDestroy.
        reloadSubscription = RxBus.getInstance().observe(Flag.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag event) throws Exception {
                        onReloadEvent(event);
                    }
                });
        fileChangeSubscription = RxBus.getInstance().observe(FileChangeEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FileChangeEvent>() {
                    @Override
                    public void accept(FileChangeEvent event) throws Exception {
                        onFileChange(event);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops delivery of an in-flight page load, then releases the two subscriptions made in
        // onCreate.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }

        RxBus.getInstance().dispose(reloadSubscription);
        RxBus.getInstance().dispose(fileChangeSubscription);
    }

    @Override
    public void onDestroyView() {
        // The per-view disposables, including the ListInvalidateEvent subscription from
        // createContentView, are released before the view goes away.
        disposeAll();

        viewDestroyed = true;

        if (popupMenu != null) {
            // The sort bar belongs to the host's frame, so it is hidden explicitly when this view
            // is destroyed or paused.
            popupMenu.hide();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (popupMenu != null) {
            popupMenu.hide();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Selected positions are saved as an int array under mSelectArray, the key that
        // onActivityCreated reads back.
        savedInstanceState.putIntArray("mSelectArray", recyclerView.getSelectedPositionsByArray());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The display mode is re-checked on each start, in case it changed while this fragment was
        // stopped.
        super.checkSortTypeChanged();

        // reload data
        if (needsRefresh) {
            reloadFromStart();
            needsRefresh = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The navigation bar's right button routes its clicks to onClick under rightBtn1.
        getNavigationBar().setRightButton(R.drawable.ic_orderby_blue, this);
    }

    public void moveSelected() {
        final List<GetFileList.CloudFileBean> selected = new ArrayList<>();
        // Same selection-to-bean collection as deleteSelected. The move page receives the current
        // directory as the source.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.openMovePage((FragmentActivity) getHostActivity(), rootDirPath, selected);
    }

    public void copySelected() {
        final List<GetFileList.CloudFileBean> selected = new ArrayList<>();
        // Same collection again. The copy page also receives the current directory as the source.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.openCopyPage((FragmentActivity) getHostActivity(), rootDirPath, selected);
    }
}
