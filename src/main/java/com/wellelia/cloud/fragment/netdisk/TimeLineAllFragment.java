/*
 * Fragment that lists cloud files from a time-axis request in a paged RecyclerView. On page 1 it
 * first shows cached rows from CloudFileUtils, then replaces them with the server page, and it
 * appends later pages. onCreate subscribes to Flag events, createContentView subscribes to
 * exit-selection, reload and delete events, and onViewReady reads the arguments before initViews
 * builds the adapter and starts the first load, so the arguments must be read first. When fromType
 * is 2, the request goes through NetdiskFileApi using the first hardware entry of dataBean, and
 * several actions use FileActions3 instead of FileActions2. A MultiSelectCallback action mode
 * handles multi-select, and public methods such as deleteSelected or renameFile act on the
 * adapter's current selection.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractTimeLineActivity;
import com.wellelia.cloud.adapter.netdisk.TimelineAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.localdb.CloudFileUtils;
import com.wellelia.cloud.dialog.DLNASearchDialog;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog2;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTimeAxisList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.ExitSelectionModeEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.ReloadFileListEvent;
import com.wellelia.cloud.event.circle.FileDeletedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.file.request.TimeAxisListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * Acts as the adapter's OnSelectionModeListener, so when the list enters selection mode the
 * support action mode starts.
 */
public class TimeLineAllFragment extends BaseFragment implements View.OnClickListener, TimelineAdapter.OnSelectionModeListener {
    private TimelineAdapter adapter;
    private View lineView;
    /**
     * Created in each initViews call. Outside pick mode it is also the adapter's selection-changed
     * listener, and finishActionMode goes through it.
     */
    private MultiSelectCallback actionModeCallback;
    private View emptyView;
    /**
     * Value from the type argument. Both request kinds send it, it keys the local cache, and in
     * autoDlna mode it chooses how a clicked item is handled (3, 4 or any other value).
     */
    private int type;
    private String currentPath;
    private int groupId;
    /**
     * Parcelable from the arguments. When fromType is 2, its first hardware entry supplies the id
     * and keys for requestTimeLineRx, and it is used to rebuild each returned path.
     */
    private FileList.DataBean dataBean;
    /**
     * Read from bundle_key_from. The value 2 switches loading, delete, download, rename, share,
     * details and item clicks to the FileActions3 or NetdiskFileApi branch.
     */
    private int fromType;
    /**
     * When true, item clicks go to the DLNA cast and image paths instead of opening the file.
     */
    private boolean autoDlna;
    /**
     * Kept so that picking a device in castSelected can dismiss the search dialog if one was
     * shown.
     */
    private DLNASearchDialog dlnaSearchDialog;
    /**
     * Flag subscription made in onCreate and disposed in onDestroy, so needRefresh keeps tracking
     * events while the view is destroyed and recreated.
     */
    private Disposable busSubscription;

    private EndlessScrollListener scrollListener;

    /**
     * Next page to request. While it is 1, the adapter is replaced and the cache for this path is
     * cleared, and each successful response sets it to the returned page plus one.
     */
    private int page = 1;
    /**
     * Becomes true only after a response whose records exceed page_size times page, and the scroll
     * listener asks for more only while it is true.
     */
    private boolean hasMore = false;
    /**
     * Set in onDestroyView and stays true from then on.
     */
    private boolean viewDestroyed = false;

    /**
     * Written by Flag events and consumed, then cleared, in onStart.
     */
    private boolean needRefresh = false;
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // These subscriptions go through addDisposables and are disposed in onDestroyView, so each
        // view creation subscribes again. Reload and delete events both restart the list from page
        // 1 through reloadData.
        addDisposables(RxBus.getInstance().observe(ExitSelectionModeEvent.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(exitSelectionModeEvent -> {
                            finishActionMode();
                        }),
                RxBus.getInstance().observe(ReloadFileListEvent.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(reloadFileListEvent -> {
                            reloadData();
                        }),
                RxBus.getInstance().observe(FileDeletedEvent.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fileRenameEvent -> {
                            reloadData();
                        }));

        return inflater.inflate(R.layout.frame_time_line, container, false);
    }

    /**
     * Called from onViewReady after the fields are filled from the arguments, because the adapter
     * captures currentPath and dataBean and loadData reads type, fromType and page.
     */
    private void initViews() {

        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        emptyView = findView(R.id.emptyView);
        lineView = findView(R.id.line);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new TimelineAdapter(currentPath, getHostActivity(), dataBean);
        adapter.setHasStableIds(true);
        adapter.setSelectionModeListener(this);

        recyclerView.setAdapter(adapter);
        // Loads the next page when the list scrolls near its end, but only while hasMore is true.
        // Each request's end handler resets this listener.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadData();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // After the view is recreated, the scroll listener is reset and the list is loaded again
        // from page 1. A first creation loads page 1.
        if (!viewDestroyed) {
            loadData();
        } else {
            scrollListener.reset();
            page = 1;
            loadData();
        }

        actionModeCallback = new MultiSelectCallback();

        // The cast assumes the host is an AbstractTimeLineActivity. In pick mode the list starts
        // in selection mode, selection changes are not routed to the action-mode callback, and the
        // bottom bar with its share button is shown instead.
        if (((AbstractTimeLineActivity) getHostActivity()).isPickMode()) {
            adapter.setSelectionMode(true);
            adapter.setSelectionChangedListener((TimelineAdapter.OnSelectionChangedListener) null);
            findView(R.id.bottom_layout).setVisibility(View.VISIBLE);
            findView(R.id.bottom_shadow).setVisibility(View.VISIBLE);
            // This fragment's onClick handles the share button and ignores clicks while nothing is
            // selected.
            findView(R.id.bottom_share_btn).setOnClickListener(this);
            ViewUtil.setSelectableBackground(findView(R.id.bottom_share_btn));
        } else {
            // Outside pick mode, selection changes refresh the action mode's title and select-all
            // button.
            adapter.setSelectionChangedListener(actionModeCallback);
            findView(R.id.bottom_layout).setVisibility(View.GONE);
            findView(R.id.bottom_shadow).setVisibility(View.GONE);
        }

        adapter.setClickListener(new FileItemClickListener());
    }

    /**
     * The loading indicator belongs to the host's navigation bar, so it is shown only when the
     * host exists and this fragment is visible to the user. On page 1 the cached list appears at
     * once, and the request for the current page then follows, whose end handlers hide the
     * indicator.
     */
    private void loadData() {
        if (getHostActivity() != null && getUserVisibleHint()) {
            ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().showLoading();
        }
        if (page == 1) {
            loadLocalData();
        }

        // fromType 2 uses the Rx request built from dataBean's hardware entry, and every other
        // value uses RetrofitClient.
        if (fromType == 2) {
            requestTimeLineRx();
        } else {
            requestTimeLine();
        }
    }

    /**
     * Without autoDlna, an item opens through FileActions3 when fromType is 2, otherwise through
     * FileActions2, and both receive the adapter's whole list. With autoDlna, type 3 opens the
     * image viewer for DLNA, type 4 casts with false and any other type casts with true.
     */
    private class FileItemClickListener implements TimelineAdapter.OnItemClickListener {

        @Override
        public void onItemClick(GetFileList.CloudFileBean item) {
            if (!autoDlna) {
                if (fromType == 2) {
                    FileActions3.openCloudFile((BaseActivity) getHostActivity(), groupId, dataBean, currentPath, item, adapter.getFiles(), 1 << 13);
                } else {
                    FileActions2.openByCategory((BaseActivity) getHostActivity(), item, adapter.getFiles(), 16);
                }
            } else {
                if (type == 3) {
                    FileActions2.viewImagesAutoDlna(getBaseActivity(), item, adapter.getFiles(), 16);
                } else if (type == 4){
                    FileActions2.castToDlna(getBaseActivity(), item, false);
                } else {
                    FileActions2.castToDlna(getBaseActivity(), item, true);
                }

            }

        }
    }

    /**
     * Sends type, page and currentPath through RetrofitClient. onFinish resets the scroll listener
     * and hides loading, and onSuccess updates the adapter, the empty and line views, the cache
     * and the paging state.
     */
    private void requestTimeLine() {
        TimeAxisListRequest request = new TimeAxisListRequest(type, page, currentPath);
        RetrofitClient.getLocalSecure().request(this, request, new BaseCallback(){

            @Override
            public void onFinish() {
                if (scrollListener != null) {
                    scrollListener.reset();
                }
                if (getHostActivity() != null && getUserVisibleHint()) {
                    ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The cast assumes the response data is a GetTimeAxisList.
                GetTimeAxisList getTimeAxisList = (GetTimeAxisList) response.getData();

                List<GetFileList.CloudFileBean> list = getTimeAxisList.getList();
                // A non-empty page replaces the list on page 1 and is appended otherwise. An empty
                // page clears the list and hides the line only on page 1, so an empty later page
                // leaves the existing rows alone.
                if (list != null && getTimeAxisList.getList().size() > 0) {
                    if (page == 1) {
                        adapter.setFiles(getTimeAxisList.getList());
                    } else {
                        adapter.appendFiles(getTimeAxisList.getList());
                    }
                    lineView.setVisibility(View.VISIBLE);
                } else {
                    if (page == 1) {
                        adapter.setFiles(new ArrayList<GetFileList.CloudFileBean>());
                        lineView.setVisibility(View.GONE);
                    }
                }
                // Emptiness is judged on the adapter, not the response, so an empty later page
                // keeps the empty view hidden while earlier rows exist.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // page is passed before it is advanced, so a page-1 response clears the cached
                // list for currentPath and type first. A null list then saves nothing.
                cacheFileList(getTimeAxisList.getList(), page);

                // Example: with 45 records, page_size 20 and page 2, 45 > 40, so hasMore is true
                // and page becomes 3. On page 3, 45 > 60 is false, so no further page is
                // requested.
                hasMore = getTimeAxisList.getRecords() > getTimeAxisList.getPage_size() * getTimeAxisList.getPage();
                // page follows the page number the server returned, not the local counter.
                page = getTimeAxisList.getPage() + 1;
            }
        });
    }

    private void requestTimeLineRx() {
        // dataBean must hold at least one hardware entry, because its first entry supplies the id,
        // public key and private key for the request.
        String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        String pubKey = dataBean.getHardware_id().get(0).getPubkey();
        String priKey = dataBean.getHardware_id().get(0).getPrikey();
        com.wellelia.cloud.retrofit.request2.TimeAxisListRequest localSecureRequest = new com.wellelia.cloud.retrofit.request2.TimeAxisListRequest(hardwareId,pubKey, priKey, type, null, currentPath, page);
        NetdiskFileApi.getInstance().getTimeAxisList(localSecureRequest)
                .flatMap(timeAxisList -> {
                    // A null or empty list passes through unchanged, so the subscriber still gets
                    // records and page to update the paging state and clear page 1.
                    if (timeAxisList.getList() == null || timeAxisList.getList().isEmpty()) {
                        return Flowable.just(timeAxisList);
                    }
                    // rewrite each path against the device before handing the page on
                    return Flowable.fromIterable(timeAxisList.getList())
                            .map(bean -> {
                                // The path is rewritten in place on each bean, using dataBean.
                                bean.setPath(UrlBuilder.buildFullPath(dataBean, bean.getPath()));
                                return bean;
                            })
                            .buffer(timeAxisList.getPage_size())
                            .flatMap((Function<List<GetFileList.CloudFileBean>, Flowable<GetTimeAxisList>>) cloudFileBeen -> {
                                timeAxisList.setList(cloudFileBeen);

                                return Flowable.just(timeAxisList);
                            });
                }).as(bindLifecycle())
                .subscribe(getTimeAxisList -> {
                    // Repeats the onSuccess logic of requestTimeLine, including the page-1 replace
                    // rule, the cache call and the hasMore formula, so changes to one belong in
                    // the other too.
                    List<GetFileList.CloudFileBean> list = getTimeAxisList.getList();
                    if (list != null && getTimeAxisList.getList().size() > 0) {
                        if (page == 1) {
                            adapter.setFiles(getTimeAxisList.getList());
                        } else {
                            adapter.appendFiles(getTimeAxisList.getList());
                        }
                        lineView.setVisibility(View.VISIBLE);
                    } else {
                        if (page == 1) {
                            adapter.setFiles(new ArrayList<GetFileList.CloudFileBean>());
                            lineView.setVisibility(View.GONE);
                        }
                    }
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    cacheFileList(getTimeAxisList.getList(), page);

                    hasMore = getTimeAxisList.getRecords() > getTimeAxisList.getPage_size() * getTimeAxisList.getPage();
                    page = getTimeAxisList.getPage() + 1;
                }, throwable -> {
                    if (scrollListener != null) {
                        scrollListener.reset();
                    }
                    if (getHostActivity() != null && getUserVisibleHint()) {
                        ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                    }
                }, () -> {
                    if (scrollListener != null) {
                        scrollListener.reset();
                    }
                    if (getHostActivity() != null && getUserVisibleHint()) {
                        ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                    }
                });
    }

    /**
     * Shows the cached list for currentPath and type, with the empty view when that list is null
     * or empty. page is still 1 at this point, so the server response replaces these rows later.
     */
    void loadLocalData() {
        List<GetFileList.CloudFileBean> list = CloudFileUtils.loadFileList(currentPath, type,1);
        emptyView.setVisibility(list != null && list.size() > 0 ? View.GONE : View.VISIBLE);
        adapter.setFiles(list);
    }

    /**
     * Runs on the io scheduler without waiting for the result. pageNum 1 clears the cached list
     * for currentPath and type before saving, so later pages are added to the page-1 rows.
     */
    void cacheFileList(final List<GetFileList.CloudFileBean> files, final int pageNum) {
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                if (pageNum == 1) {
                    CloudFileUtils.deleteFileList(currentPath, type, 1);
                }
                if (files != null) {
                    CloudFileUtils.saveFiles(files, 1);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        if (selectionMode) {
            startActionMode();
        }
    }

    /**
     * The support action mode calls onCreateActionMode and then onPrepareActionMode, and the
     * latter turns on the adapter's selection mode.
     */
    public void startActionMode() {
        ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
    }

    /**
     * Holds the custom action-bar views and the ActionMode. actionMode stays null until
     * onCreateActionMode, so selection changes before then reach only the adapter.
     */
    private class MultiSelectCallback implements ActionMode.Callback, View.OnClickListener, TimelineAdapter.OnSelectionChangedListener {
        private TextView titleView;
        private TextView selectButton;
        private ImageView backButton;
        private ActionMode actionMode;

        private void selectAllItems() {
            adapter.selectAll();
        }

        private void deselectAllItems() {
            adapter.clearSelection();
        }

        /**
         * Formats has_choosed with the selected count. With no selection the host disables its
         * selection actions, otherwise it is told whether exactly one item is selected (1 selected
         * means single, 3 does not).
         */
        private void updateTitle() {
            titleView.setText(String.format(getHostActivity().getString(R.string.has_choosed), adapter.getSelectedFiles().size()));
            if (adapter.getSelectedFiles().isEmpty()) {
                ((AbstractTimeLineActivity) getHostActivity()).disableSelectionActions();
            } else {
                ((AbstractTimeLineActivity) getHostActivity()).setSingleSelection(adapter.getSelectedFiles().size() == 1);
            }
        }

        @Override
        public void onSelectionChanged() {
            // titleView and selectButton exist only after onCreateActionMode, which also sets
            // actionMode.
            if (actionMode != null) {
                updateTitle();
                updateSelectAllButton();
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            adapter.setSelectionMode(false);
            ((AbstractTimeLineActivity) getHostActivity()).exitSelectionMode();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored first so that finishActionMode and onSelectionChanged can reach the mode.
            this.actionMode = mode;
            View customView = LayoutInflater.from(getHostActivity()).inflate(R.layout.list_multi_select_actionbar, null);
            // A searchThemeColor extra on the host intent switches the bar background to
            // theme_purple.
            if (getHostActivity().getIntent().hasExtra("searchThemeColor")) {
                customView.findViewById(R.id.multi_select_root).setBackgroundColor(getHostActivity().getResources().getColor(R.color.theme_purple));
            }
            customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            titleView = (TextView) customView.findViewById(R.id.title);
            backButton = (ImageView) customView.findViewById(R.id.back_btn);
            selectButton = (TextView) customView.findViewById(R.id.choice_btn);
            titleView.setText(String.format(getHostActivity().getString(R.string.has_choosed), adapter.getSelectedFiles().size()));
            backButton.setOnClickListener(this);
            selectButton.setOnClickListener(this);
            ViewUtil.setSelectableBorderlessBackground(backButton, selectButton);
            mode.setCustomView(customView);

            return true;
        }

        /**
         * No menu is inflated in onCreateActionMode, so there are no items to handle here.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        /**
         * Compares the selected count with getTotalCount. With 5 of 5 selected the button offers
         * deselect all, with 4 of 5 it offers select all, and 0 of 0 also counts as all selected.
         */
        public void updateSelectAllButton() {
            if (adapter.getSelectedFiles().size() == adapter.getTotalCount()) {
                selectButton.setText(R.string.action_deselect_all);
            } else {
                selectButton.setText(R.string.action_select_all);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            adapter.setSelectionMode(true);
            ((AbstractTimeLineActivity) getHostActivity()).enterSelectionMode();
            updateSelectAllButton();
            updateTitle();
            return true;
        }

        /**
         * Does nothing before the mode exists. When the mode exists, finish leads to
         * onDestroyActionMode.
         */
        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onClick(View v) {
            // back_btn ends the mode. choice_btn toggles between select all and clear, using the
            // same count test as updateSelectAllButton, and then refreshes the title and button
            // itself.
            switch (v.getId()) {
                case R.id.back_btn:
                    finishActionMode();
                    break;
                case R.id.choice_btn:
                    if (adapter.getSelectedFiles().size() == adapter.getTotalCount()) {
                        deselectAllItems();
                    } else {
                        selectAllItems();
                    }
                    updateTitle();
                    updateSelectAllButton();
                    break;
            }
        }
    }

    public void deleteSelected() {
        // The selection is copied into a new list before it is handed to the dialog.
        List<GetFileList.CloudFileBean> selectFiles = new ArrayList<GetFileList.CloudFileBean>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectFiles.add(file);
        }
        // For fromType 2, permission code 2 must pass, otherwise a toast appears and nothing is
        // deleted.
        if (fromType == 2) {
            if(!FileActions3.hasPermission(dataBean, 2)) {
                UiUtil.showShortToast("没有文件修改权限");
                return;
            }
            // Both listeners post ReloadFileListEvent, which reaches this fragment's bus
            // subscription and reloads from page 1.
            FileActions3.showDeleteFileDialog(getChildFragmentManager(), dataBean, selectFiles, currentPath, new OnDialogFragmentButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View v) {
                            RxBus.getInstance().post(new ReloadFileListEvent());
                            return true;
                        }
                    }, new OnDialogFragmentButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View v) {
                            RxBus.getInstance().post(new ReloadFileListEvent());
                            return true;
                        }
                    }
            );

        } else {
            // Other fromType values use FileActions2 with null as the second argument, and its
            // listener posts the same reload event.
            FileActions2.showDeleteDialog(getBaseActivity(), null, selectFiles, new OnDialogFragmentButtonClickListener() {
                @Override
                public boolean onButtonClick(View v) {
                    RxBus.getInstance().post(new ReloadFileListEvent());
                    return true;
                }
            });
        }
    }

    /**
     * fromType 2 needs permission code 8 before FileActions3 downloads, and other values download
     * through FileActions2.
     */
    public void saveSelectedToDisk() {
        List<GetFileList.CloudFileBean> selectFiles = new ArrayList<GetFileList.CloudFileBean>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectFiles.add(file);
        }
        if (fromType == 2) {
            if(!FileActions3.hasPermission(dataBean, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }

            FileActions3.downloadCloudFiles((BaseActivity) getHostActivity(), dataBean, selectFiles);
        } else {
            FileActions2.downloadFiles((FragmentActivity) getHostActivity(), selectFiles);
        }
        // This event reaches the subscription in createContentView, which ends the action mode. A
        // failed permission check returns earlier and keeps selection mode.
        RxBus.getInstance().post(new ExitSelectionModeEvent());
    }

    /**
     * Renames only the first selected file and returns when nothing is selected. On success the
     * bean's name changes in place and the adapter redraws, so no reload is needed.
     */
    public void renameFile() {
        final GetFileList.CloudFileBean file = getFirstFile();
        if(file == null){
            return;
        }
        if (fromType == 2) {
            // The fromType 2 branch needs permission code 2.
            if(!FileActions3.hasPermission(dataBean, 2)) {
                UiUtil.showShortToast("没有文件修改权限");
                return;
            }

            FileActions3.showRenameDialog(getChildFragmentManager(), file, dataBean, new FileRenameDialog.OnRenameListener(){
                @Override
                public void onFailure() {
                    super.onFailure();
                }

                @Override
                public void onRenamed(String newName) {
                    file.setName(newName);
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), file, new FileRenameDialog.OnRenameListener(){
                @Override
                public void onFailure() {

                }

                @Override
                public void onRenamed(String newName) {
                    file.setName(newName);
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }


    /**
     * Opens the copy page with a copy of the selection for every fromType, with null as the second
     * argument.
     */
    public void copySelected() {
        List<GetFileList.CloudFileBean> selectFiles = new ArrayList<GetFileList.CloudFileBean>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectFiles.add(file);
        }
        FileActions2.openCopyPage(getBaseActivity(), null, selectFiles);
    }

    /**
     * Reached from the pick-mode share button. fromType 2 needs permission code 8 and opens the
     * FileActions3 share dialog, and other values share through FileActions2.
     */
    public void shareSelectedFiles() {
        List<GetFileList.CloudFileBean> selectFiles = new ArrayList<GetFileList.CloudFileBean>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectFiles.add(file);
        }
        if (fromType == 2) {
            if(!FileActions3.hasPermission(dataBean, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
            FileActions3.showShareCloudFileDialog(getChildFragmentManager(), selectFiles, dataBean);
        } else {
            FileActions2.shareFiles((FragmentActivity) getHostActivity(), selectFiles);
        }

    }

    /**
     * Shows a search dialog that a tap outside does not close. It is kept in a field so
     * castSelected can dismiss it once a device is picked.
     */
    public void showDlnaSearch() {
        dlnaSearchDialog = DLNASearchDialog.newInstance();
        dlnaSearchDialog.setCancelOutside(false);
        dlnaSearchDialog.setListener(getBaseActivity(), 20031);
        dlnaSearchDialog.show(getFragmentManager(), "dialog_dlna_search");
    }

    /**
     * Does nothing when DlnaManager has no devices, otherwise lists the device names in a bottom
     * sheet. A file must be selected, because its name is read after a device is picked.
     */
    public void castSelected() {
        GetFileList.CloudFileBean file = getFirstFile();
        if (!(DlnaManager.getInstance().getDeviceList().isEmpty())) {
            // The listener captures devices, and position indexes into it because names was built
            // in the same order.
            List<Device> devices = DlnaManager.getInstance().getDeviceList();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < devices.size(); i++) {
                names.add(DlnaDeviceUtils.getDeviceName(devices.get(i)));
            }
            new LinearBottomSheetDialog2(getHostActivity(), names, false, new LinearBottomSheetDialog2.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Picking a device selects it, ends selection mode and closes the search
                    // dialog. Images then open for DLNA, videos are cast, and other media types
                    // only select the device.
                    DlnaManager.getInstance().setSelectedDevice(devices.get(position));
                    RxBus.getInstance().post(new ExitSelectionModeEvent());
                    if (dlnaSearchDialog != null) {
                        dlnaSearchDialog.dismiss();
                    }
                    String filename = file.getName();
                    // The suffix is the text after the last dot: clip.mp4 gives mp4, and a name
                    // without a dot gives an empty suffix.
                    String suffix = filename.lastIndexOf(".") == -1 ? "" : filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                    MediaTypes.MediaType mediaType = MediaTypes.getMediaType(suffix);
                    if (mediaType == MediaTypes.MediaType.image) {
                        FileActions2.viewImagesAutoDlna(getBaseActivity(), file, adapter.getFiles(), 16);
                    } else if (mediaType == MediaTypes.MediaType.video) {
                        FileActions2.castToDlna(getBaseActivity(), file, true);
                    }
                }
            }).show();
        }
    }
    /**
     * Shows the first selected file's properties, through FileActions3 when fromType is 2 and
     * through FileActions2 otherwise, and does nothing without a selection.
     */
    public void showFileDetail() {
        GetFileList.CloudFileBean file = getFirstFile();
        if (file == null) {
            return;
        }
        if (fromType == 2) {
            FileActions3.showFileProperty(getChildFragmentManager(), file);
        } else {
            FileActions2.showFileProperty(getBaseActivity(), file);
        }
    }
    /**
     * Returns the first item in the selection's iteration order, or null when nothing is selected.
     */
    private GetFileList.CloudFileBean getFirstFile() {
        GetFileList.CloudFileBean firstFile = null;

        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            firstFile = file;
            break;
        }

        return firstFile;
    }

    /**
     * Opens the move page with a copy of the selection for every fromType, with null as the second
     * argument.
     */
    public void moveSelected() {
        List<GetFileList.CloudFileBean> selectFiles = new ArrayList<GetFileList.CloudFileBean>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectFiles.add(file);
        }
        FileActions2.openMovePage(getBaseActivity(), null, selectFiles);
    }

    /**
     * Hands the first selected file to an external app through FileActions2 and does nothing
     * without a selection.
     */
    public void openFile() {
        GetFileList.CloudFileBean file = getFirstFile();
        if (file == null) {
            return;
        }
        FileActions2.openWithExternalApp((Activity) getBaseActivity(), file);
    }

    /**
     * Called from the ExitSelectionModeEvent subscription. The callback is null until initViews
     * creates it.
     */
    private void finishActionMode() {
        if (actionModeCallback != null) {
            actionModeCallback.finishActionMode();
        }
    }

    /**
     * Used for reload and delete events. Clearing the adapter and resetting page to 1 makes
     * loadLocalData show the cache, and the response then replaces the list and clears the cache
     * for this path.
     */
    private void reloadData() {
        page = 1;
        adapter.clearAll();
        loadData();
    }

    @Override
    public void onViewReady() {
        // getArguments must be set, because every field below is read from it directly before
        // initViews uses them.
        groupId = getArguments().getInt("groupId");
        dataBean = getArguments().getParcelable("dataBean");
        fromType = getArguments().getInt("bundle_key_from");
        currentPath = getArguments().getString("currentPath");
        type = getArguments().getInt("type");
        autoDlna = getArguments().getBoolean("auto_dlna", false);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_share_btn:
                if (adapter.getSelectedFiles().isEmpty()) {
                    break;
                }
                shareSelectedFiles();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This subscription lives from onCreate to onDestroy, outside the view's disposables, so
        // it records refresh requests even while there is no view.
        busSubscription = RxBus.getInstance().observe(Flag.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag event) throws Exception {
                        handleRefreshEvent(event);
                    }
                });
    }

    private void handleRefreshEvent(Flag refreshEvent) {
        // Only stores the flag, and onStart performs the reload.
        this.needRefresh = refreshEvent.isEnabled();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Flag subscription made in onCreate.
        RxBus.getInstance().dispose(busSubscription);
    }

    @Override
    public void onDestroyView() {
        // View-bound subscriptions are disposed before the view goes away, so no event reaches the
        // old views. The flag set afterwards makes the next initViews reload from page 1.
        disposeAll();
        super.onDestroyView();
        viewDestroyed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set by a Flag event, which may arrive while the fragment is stopped. The reload starts
        // from page 1, and only this fragment's needRefresh is then cleared, so screens in the
        // back stack still reload when they start.
        if (needRefresh) {
            page = 1;
            adapter.clearAll();
            loadData();
            needRefresh = false;
        }
    }
}
