/*
 * Shows a four-column grid of recent files, paged either from a shared device (when the
 * bundle_key_from argument is 2) or from the cloud file list. The first page is seeded from a
 * local cache, and fetched pages are written back to it. loadPage picks the source, and both fetch
 * paths merge results into GridAdapter, toggle the empty view, update the cache and advance page
 * and hasMore, which the EndlessScrollListener reads before asking for more. A long press enters
 * selection mode and starts an ActionModeCallback that follows the adapter's selected set. The
 * public action methods copy that set and pass it to FileActions2 or FileActions3 depending on the
 * source, while RxBus events close the action mode, reload from page 1, or set a refresh flag that
 * onStart consumes.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractTimeLineActivity;
import com.wellelia.cloud.adapter.netdisk.TimelineAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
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
import com.wellelia.cloud.event.FinishActionModeEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.ReloadListEvent;
import com.wellelia.cloud.event.circle.FileDeletedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.file.request.TimeAxisListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.fourthline.cling.model.meta.Device;

/**
 * Implements OnSelectionModeListener so the adapter's long press can start the action mode through
 * onSelectionModeChanged.
 */
public class RecentGridFragment extends BaseFragment implements TimelineAdapter.OnSelectionModeListener {

    private RecyclerView recyclerView;
    private GridAdapter    adapter;
    private View           emptyView;

    /**
     * A value of 2 selects the shared-device path: fetchTimeAxisFromDevice, plus FileActions3
     * calls with permission checks. Any other value uses the cloud request and FileActions2.
     */
    private int                     fromSource;
    /**
     * Parcelable from the dataBean argument. Its first hardware entry supplies the device id and
     * key pair for device fetches, and it is passed to FileActions3 calls and to
     * UrlBuilder.buildFullPath.
     */
    private FileList.DataBean cloudShareFile;
    private int                     groupId;
    /**
     * Square size computed once in onViewReady and applied to every view holder's thumbnail and
     * overlay.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;

    private String    currentPath;
    private int       type;
    /**
     * Next 1-based page to request; set to the response page + 1 after each success and back to 1
     * on any reload.
     */
    private int       page    = 1;
    /**
     * True when the server reports more records than the pages loaded so far cover; onLoadMore
     * checks it before fetching.
     */
    private boolean   hasMore = false;
    private EndlessScrollListener scrollListener;
    /**
     * Outlives the view while this fragment instance lives, so onViewReady can tell a first
     * creation from a re-creation.
     */
    private boolean       isViewDestroyed = false;
    private ActionModeCallback actionModeCallback;
    /**
     * Set from Flag events, then checked and cleared in onStart.
     */
    private boolean needsRefresh = false;
    private DLNASearchDialog dlnaSearchDialog;
    /**
     * Flag subscription spanning onCreate to onDestroy, unlike the view-scoped disposables added
     * in createContentView.
     */
    private io.reactivex.disposables.Disposable eventSubscription;

    @Override public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Subscribes to three bus events on the main thread and registers them with
        // addDisposables, so disposeAll in onDestroyView drops them along with the view. A finish
        // event closes the action mode, a reload event restarts from page 1, and a deletion event
        // reloads only when its group id and file id match groupId and cloudShareFile.
        addDisposables(RxBus.getInstance().observe(FinishActionModeEvent.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(finishEvent -> closeActionMode()), RxBus.getInstance().observe(ReloadListEvent.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(reloadEvent -> resetAndReload()), RxBus.getInstance().observe(FileDeletedEvent.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(renameEvent -> {
                    // Both ids must match; a deletion in another group or another share is
                    // ignored.
                    if (groupId == renameEvent.getGroupId() && cloudShareFile.getFile_id() == renameEvent.getFileId()) {
                        resetAndReload();
                    }
                }));
        return inflater.inflate(R.layout.fragment_recent_grid, container, false);
    }

    /**
     * Does nothing before onViewReady creates the callback; finishActionMode also ignores the call
     * when no action mode has been started.
     */
    private void closeActionMode() {
        if (actionModeCallback != null) actionModeCallback.finishActionMode();
    }

    /**
     * Clears items and selection before loading, so loadPage's page-1 branch re-seeds the grid
     * from the cache and the fetched page replaces it rather than being appended.
     */
    private void resetAndReload() {
        page = 1;
        adapter.clearItems();
        loadPage();
    }

    @Override public void onViewReady() {

        // Reads every routing argument before any fetch, because loadPage and both fetchers depend
        // on fromSource, type, currentPath and cloudShareFile.
        fromSource = getArguments().getInt("bundle_key_from");
        groupId = getArguments().getInt("groupId");
        cloudShareFile = getArguments().getParcelable("dataBean");
        currentPath = getArguments().getString("currentPath");
        type = getArguments().getInt("type");

        emptyView = findView(R.id.emptyView);
        recyclerView = (RecyclerView) findView(R.id.list);

        // One dp in pixels, used both for the decoration spacing and for the width calculation
        // below.
        int margin = UiUtil.dp2px(1);

        // Calculate the available screen width, we have groups of spacings and 4 items per line
        int screenWidth = getBaseActivity().getResources().getDisplayMetrics().widthPixels;
        // Subtracts eight margins and splits the rest into four equal cells. For example, a
        // 1080-px screen where 1dp is 3 px gives (1080 - 24) / 4 = 264 px per item.
        int   availableWidth   = screenWidth - margin * 8;
        int   itemWidth        = availableWidth / 4;
        int   itemHeight       = itemWidth;
        itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);

        // Four columns match the divisor used for itemWidth.
        GridLayoutManager layoutManager = new GridLayoutManager(getBaseActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(margin));
        recyclerView.setHasFixedSize(true);
        adapter = new GridAdapter();
        // Stable ids come from getItemId's full-path hash, which lets the RecyclerView keep item
        // views across notifyDataSetChanged.
        adapter.setHasStableIds(true);
        // Routes the adapter's long press into onSelectionModeChanged, which starts the action
        // mode.
        adapter.setSelectionModeListener(this);
        recyclerView.setAdapter(adapter);

        // Loads only when the last response reported more records. Both fetchers call reset when a
        // request ends, success or failure.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override public void onLoadMore() {
                if (hasMore) {
                    loadPage();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // The first view creation fetches. After onDestroyView has set isViewDestroyed, a
        // recreated view resets the scroll listener and requests page 1 again.
        if (!isViewDestroyed) {
            loadPage();
        } else {
            // View was recreated: reset the scroll listener and reload from the first page
            scrollListener.reset();
            page = 1;
            loadPage();
        }

        // Also registered as the adapter's SelectionListener, so taps in selection mode refresh
        // the action bar title and the select-all label.
        actionModeCallback = new ActionModeCallback();
        adapter.setSelectionListener(actionModeCallback);

    }

    /**
     * Shows the navigation bar spinner only while this fragment is the visible page; both fetchers
     * hide it again when they end.
     */
    private void loadPage() {
        if (getHostActivity() != null && getUserVisibleHint()) {
            ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().showLoading();
        }
        // first page, show cached files first
        if (page == 1) {
            // The cache fills the grid immediately; the fetched page 1 then replaces it through
            // setItems.
            loadCachedFiles();
        }
        // Device requests carry that device's id and keys; every other source queries the cloud
        // list.
        if (fromSource == 2) {
            fetchTimeAxisFromDevice();
        } else {
            fetchFileList();
        }
    }

    /**
     * 从云端获取最近文件
     */
    private void fetchFileList() {
        // The request carries type, the current page and the folder path.
        TimeAxisListRequest getTimeAxisList = new TimeAxisListRequest(type, page, currentPath);
        RetrofitClient.getLocalSecure().enqueue(this, getTimeAxisList, new BaseCallback() {
            // Resets the scroll listener so a later scroll near the end can call onLoadMore again,
            // and hides the spinner if this fragment is visible.
            @Override public void onFinish() {
                if (scrollListener != null) scrollListener.reset();
                if (getHostActivity() != null && getUserVisibleHint()) {
                    ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                }
            }

            @Override public void onSuccess(BaseResponse response) {
                GetTimeAxisList timeAxisList = (GetTimeAxisList) response.getData();
                // A non-empty page replaces the grid on page 1 and is appended on later pages. An
                // empty or null page 1 empties the grid, while an empty later page leaves it
                // unchanged.
                if (timeAxisList.getList() != null && timeAxisList.getList().size() > 0) {
                    if (page != 1) {
                        adapter.appendItems(timeAxisList.getList());
                    } else {
                        adapter.setItems(timeAxisList.getList());
                    }
                } else if (page == 1) {
                    adapter.setItems(new ArrayList<GetFileList.CloudFileBean>());
                }

                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // Uses page before it is advanced below, so page-1 results replace the cached set
                // instead of adding to it.
                saveToCache(timeAxisList.getList(), page);
                // For example, 45 records with page_size 20 on page 2 gives 45 > 40, so hasMore is
                // true and page becomes 3. On page 3, 45 > 60 is false and further scrolling loads
                // nothing.
                hasMore = timeAxisList.getRecords() > timeAxisList.getPage_size() * timeAxisList.getPage();
                // The next request follows the page number the server reports, not a local
                // increment.
                page = timeAxisList.getPage() + 1;
            }
        });
    }

    private void fetchTimeAxisFromDevice() {
        // Device id and both keys come from the first hardware entry, so that list must not be
        // empty.
        String          hardware_id  = cloudShareFile.getHardware_id().get(0).getHardware_id();
        String          pubKey       = cloudShareFile.getHardware_id().get(0).getPubkey();
        String          priKey       = cloudShareFile.getHardware_id().get(0).getPrikey();
        // Uses the request2 variant, built from the device credentials plus type, currentPath and
        // page.
        com.wellelia.cloud.retrofit.request2.TimeAxisListRequest request2 =
                new com.wellelia.cloud.retrofit.request2
                        .TimeAxisListRequest(hardware_id, pubKey, priKey, type, null, currentPath, page);
        // Rewrites each returned item's path into a full path with UrlBuilder.buildFullPath, then
        // regroups the items and reattaches each group to the same response object. The subscriber
        // therefore receives GetTimeAxisList values whose items carry full paths.
        NetdiskFileApi.getInstance().getTimeAxisList(request2)
                .flatMap((Function<GetTimeAxisList, org.reactivestreams.Publisher<GetTimeAxisList>>) it -> {
                    // An empty or null list passes through unchanged, so the subscriber still
                    // updates the empty view, the cache and the paging state.
                    if (it.getList() == null || it.getList().isEmpty()) {
                        return Flowable.just(it);
                    }
                    return Flowable.fromIterable(it.getList())
                            .map((Function<GetFileList.CloudFileBean, GetFileList.CloudFileBean>) item -> {
                                item.setPath(UrlBuilder.buildFullPath(cloudShareFile, item.getPath()));
                                return item;
                            })
                            .buffer(it.getPage_size())
                            .flatMap((Function) ((Function<List, org.reactivestreams.Publisher>) files -> {
                                it.setList(files);
                                return Flowable.just(it);
                            }));
                })
                .as(bindLifecycle())
                .subscribe((Consumer<GetTimeAxisList>) result -> {
                    // Same merge as the cloud path: replace on page 1, append later, and empty the
                    // grid only for an empty page 1.
                    if (result.getList() != null && result.getList().size() > 0) {
                        if (page != 1) {
                            adapter.appendItems(result.getList());
                        } else {
                            adapter.setItems(result.getList());
                        }
                    } else if (page == 1) {
                        adapter.setItems(new ArrayList<GetFileList.CloudFileBean>());
                    }

                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    saveToCache(result.getList(), page);
                    // Same paging rule as fetchFileList; page advances after each emission.
                    hasMore = result.getRecords() > result.getPage_size() * result.getPage();
                    page = result.getPage() + 1;
                }, (Consumer<Throwable>) throwable -> {
                    if (scrollListener != null) scrollListener.reset();
                    if (getHostActivity() != null && getUserVisibleHint()) {
                        ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                    }
                }, (io.reactivex.functions.Action) () -> {
                    if (scrollListener != null) scrollListener.reset();
                    if (getHostActivity() != null && getUserVisibleHint()) {
                        ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                    }
                });
    }

    void loadCachedFiles() {
        // Reads the cached list for currentPath and type with the same 5 argument that saveToCache
        // passes, then replaces the grid with it.
        List<GetFileList.CloudFileBean> cachedData = CloudFileUtils.loadFileList(currentPath, type, 5);
        adapter.setItems(cachedData);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    void saveToCache(List<GetFileList.CloudFileBean> items, int page) {
        // An empty Flowable subscribed on the io scheduler completes on an io thread, and
        // doOnComplete performs the database writes there, keeping them off the main thread.
        Flowable.empty().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnComplete((io.reactivex.functions.Action) () -> {
                    // Page 1 calls deleteFileList before saving its items. Later pages only add
                    // items. A null list from the server saves nothing.
                    if (page == 1) CloudFileUtils.deleteFileList(currentPath, type, 5);
                    if (items != null) {
                        CloudFileUtils.saveFiles(items, 5);
                    }
                }).subscribe();
    }

    /**
     * Only the switch into selection mode starts the action mode; leaving it is handled in
     * ActionModeCallback.onDestroyActionMode.
     */
    @Override public void onSelectionModeChanged(boolean selectionMode) {
        if (selectionMode) startActionMode();
    }

    /**
     * Requires the host to be an AppCompatActivity. The support library then calls
     * onCreateActionMode and onPrepareActionMode on actionModeCallback.
     */
    public void startActionMode() {
        ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
    }

    /**
     * Implemented by ActionModeCallback and called by the adapter whenever a tap in selection mode
     * toggles an item.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    public void deleteSelected() {

        // The dialogs get their own list rather than the adapter's live set, which clearSelection
        // empties when the action mode ends.
        List<GetFileList.CloudFileBean> selectedItems = new ArrayList<>();
        for (GetFileList.CloudFileBean fileBean : adapter.getSelectedItems()) {
            selectedItems.add(fileBean);
        }

        if (fromSource == 2) {
            // if has no authorization
            if (!FileActions3.hasPermission(cloudShareFile, 2)) {
                UiUtil.showShortToast("没有文件修改权限");
                return;
            }
            // Both dialog callbacks post a ReloadListEvent, which the subscription in
            // createContentView turns into resetAndReload from page 1.
            FileActions3.showDeleteFileDialog(getChildFragmentManager(), cloudShareFile, selectedItems, currentPath,
                                              new OnDialogFragmentButtonClickListener() {
                                                  @Override public boolean onButtonClick(View view) {
                                                      RxBus.getInstance().post(new ReloadListEvent());
                                                      return true;
                                                  }
                                              }, new OnDialogFragmentButtonClickListener() {
                        @Override public boolean onButtonClick(View view) {
                            RxBus.getInstance().post(new ReloadListEvent());
                            return true;
                        }
                    });
        } else {
            // Cloud files go through FileActions2 with a null second argument; its callback also
            // posts a ReloadListEvent.
            FileActions2.showDeleteDialog((FragmentActivity) getHostActivity(), null, selectedItems, new OnDialogFragmentButtonClickListener() {
                @Override public boolean onButtonClick(View view) {
                    RxBus.getInstance().post(new ReloadListEvent());
                    return true;
                }
            });
        }
    }

    /**
     * 导出
     */
    public void saveSelectedToLocal() {
        List<GetFileList.CloudFileBean> selectedItems = new ArrayList<>();
        for (GetFileList.CloudFileBean fileBean : adapter.getSelectedItems()) {
            selectedItems.add(fileBean);
        }

        // Device files need permission 8 and download through FileActions3; cloud files download
        // through FileActions2.
        if (fromSource == 2) {
            // if has no authorization
            if (!FileActions3.hasPermission(cloudShareFile, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
            FileActions3.downloadCloudFiles((BaseActivity) getHostActivity(), cloudShareFile, selectedItems);
        } else {
            FileActions2.downloadFiles((FragmentActivity) getHostActivity(), selectedItems);
        }

        // Closes the action mode through the bus after the download starts; the permission failure
        // above returns before this point, so the mode stays open.
        RxBus.getInstance().post(new FinishActionModeEvent());
    }

    public void renameSelected() {
        // Acts on a single file. getFirstSelectedFile returns one element of the selection, or
        // null when the selection is empty, in which case nothing happens.
        final GetFileList.CloudFileBean selectedFileBean = getFirstSelectedFile();

        if (selectedFileBean == null) {
            return;
        }
        if (fromSource == 2) {
            // if has no authorization
            if (!FileActions3.hasPermission(cloudShareFile, 2)) {
                UiUtil.showShortToast("没有文件修改权限");
                return;
            }
            FileActions3.showRenameDialog(getChildFragmentManager(), selectedFileBean, cloudShareFile,
                                          new FileRenameDialog.OnRenameListener() {
                                              // Updates the bean in place and redraws the grid;
                                              // the list is not reloaded.
                                              @Override public void onRenamed(String newName) {
                                                  selectedFileBean.setName(newName);

                                                  adapter.notifyDataSetChanged();
                                              }
                                          });
        } else {
            FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), selectedFileBean, new FileRenameDialog.OnRenameListener() {
                @Override public void onRenamed(String newName) {
                    // Update file name
                    selectedFileBean.setName(newName);
                    // Update UI
                    adapter.notifyDataSetChanged();
                }

                @Override public void onFailure() {
                }
            });
        }

    }

    /**
     * Takes whatever element the HashSet iterator yields first. With one item selected that is the
     * selected file, and with none it returns null.
     */
    private GetFileList.CloudFileBean getFirstSelectedFile() {
        final Iterator<GetFileList.CloudFileBean> iterator = adapter.getSelectedItems().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * Copy goes through FileActions2 for both sources, without the permission check that delete,
     * export, rename and share apply to device files.
     */
    public void copySelected() {
        List<GetFileList.CloudFileBean> selectedItems = new ArrayList<>();
        for (GetFileList.CloudFileBean fileBean : adapter.getSelectedItems()) {
            selectedItems.add(fileBean);
        }

        FileActions2.openCopyPage((FragmentActivity) getHostActivity(), null, selectedItems);
    }

    public void shareSelected() {
        List<GetFileList.CloudFileBean> selectedItems = new ArrayList<>();
        for (GetFileList.CloudFileBean fileBean : adapter.getSelectedItems()) {
            selectedItems.add(fileBean);
        }

        // Sharing device files requires the same permission 8 as downloading them.
        if (fromSource == 2) {
            // if has no authorization
            if (!FileActions3.hasPermission(cloudShareFile, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
            FileActions3.showShareCloudFileDialog(getChildFragmentManager(), selectedItems, cloudShareFile);
        } else {
            FileActions2.shareFiles((FragmentActivity) getHostActivity(), selectedItems);
        }
    }

    /**
     * Connects the support ActionMode to the adapter. It builds a custom title bar, switches the
     * adapter and the host activity into selection mode, reacts to selection changes and to the
     * back and select-all buttons, and clears the selection when the mode ends.
     */
    private class ActionModeCallback implements android.support.v7.view.ActionMode.Callback, View.OnClickListener, SelectionListener {

        private TextView            titleView;
        private ImageView           backButton;
        private TextView            choiceButton;
        /**
         * Kept from onCreateActionMode so finishActionMode can end the mode from a bus event or
         * the back button.
         */
        private android.support.v7.view.ActionMode actionMode;

        @Override public boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
            this.actionMode = actionMode;
            // Replaces the default action bar contents with a custom layout, using the purple
            // background when the host activity's intent carries searchThemeColor.
            View actionModeView = LayoutInflater.from(getHostActivity()).inflate(R.layout.list_multi_select_actionbar, null);
            if(getHostActivity().getIntent().hasExtra("searchThemeColor"))
                actionModeView.findViewById(R.id.multi_select_root)
                        .setBackgroundColor(getHostActivity().getResources().getColor(R.color.theme_purple));
            actionModeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            titleView = (TextView) actionModeView.findViewById(R.id.title);
            backButton = (ImageView) actionModeView.findViewById(R.id.back_btn);
            choiceButton = (TextView) actionModeView.findViewById(R.id.choice_btn);

            // Shows the selection count, which is 1 right after a long press.
            titleView.setText(String.format(getHostActivity().getString(R.string.has_choosed), adapter.getSelectedItems().size()));

            backButton.setOnClickListener(this);
            choiceButton.setOnClickListener(this);

            ViewUtil.setSelectableBorderlessBackground(backButton, choiceButton);

            actionMode.setCustomView(actionModeView);
            return true;
        }

        @Override public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
            // Puts the adapter into selection mode and tells the activity to switch its UI, then
            // refreshes both labels for the current selection.
            adapter.setSelectionMode(true);
            ((AbstractTimeLineActivity) getHostActivity()).enterSelectionMode();
            updateSelectAllText();
            updateTitle();
            return true;
        }

        public void updateSelectAllText() {
            // The label depends on comparing sizes: 12 of 12 selected shows deselect-all. An empty
            // grid gives 0 == 0 and also shows deselect-all.
            if (adapter.getSelectedItems().size() == adapter.getItemCount()) {
                choiceButton.setText(R.string.action_deselect_all);
            } else {
                choiceButton.setText(R.string.action_select_all);
            }
        }

        /**
         * onCreateActionMode adds no menu items, so this only reports the click as handled.
         */
        @Override public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem menuItem) {
            return true;
        }

        /**
         * Clears the selection before leaving selection mode, so a later long press starts with
         * only the pressed item selected.
         */
        @Override public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
            adapter.clearSelection();
            adapter.setSelectionMode(false);
            ((AbstractTimeLineActivity) getHostActivity()).exitSelectionMode();
        }

        @Override public void onSelectionChanged() {
            updateTitle();
            updateSelectAllText();
        }

        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        /**
         * Select-all toggles on the same size comparison as updateSelectAllText. Both labels are
         * refreshed here because the adapter's selectAll and clearSelection do not call the
         * SelectionListener.
         */
        @Override public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_btn:
                    finishActionMode();
                    break;
                case R.id.choice_btn:
                    if (adapter.getSelectedItems().size() == adapter.getItemCount()) {
                        deselectAllItems();
                    } else {
                        selectAllItems();
                    }
                    updateTitle();
                    updateSelectAllText();
                    break;
            }
        }

        private void selectAllItems() {
            adapter.selectAll();
        }

        private void deselectAllItems() {
            adapter.clearSelection();
        }

        /**
         * With nothing selected the activity disables the actions; otherwise it is told whether
         * exactly one item is selected, so 1 gives true and 3 gives false.
         */
        private void updateTitle() {
            titleView.setText(String.format(getHostActivity().getString(R.string.has_choosed), adapter.getSelectedItems().size()));
            if (adapter.getSelectedItems().isEmpty()) {
                ((AbstractTimeLineActivity) getHostActivity()).disableSelectionActions();
            } else {
                ((AbstractTimeLineActivity) getHostActivity()).setSingleSelection(adapter.getSelectedItems().size() == 1);
            }
        }
    }


    /**
     * 显示 DLNA 设备搜索对话框
     */
    public void showDlnaSearch() {
        // Creates a new dialog on each call and keeps it so that picking a device in castToDevice
        // can dismiss it. The base activity and 20031 are passed to setListener.
        dlnaSearchDialog = DLNASearchDialog.newInstance();
        dlnaSearchDialog.setCancelOutside(false);
        dlnaSearchDialog.setListener(getBaseActivity(), 20031);
        dlnaSearchDialog.show(getFragmentManager(), "dialog_dlna_search");
    }

    /**
     * 投屏
     */
    public void castToDevice() {
        // Does nothing when DlnaManager has no devices. Otherwise it lists the device names in a
        // bottom sheet, and the chosen index maps back to the same position in devices.
        final GetFileList.CloudFileBean selectedFileBean = getFirstSelectedFile();
        if (!DlnaManager.getInstance().getDeviceList().isEmpty()) {
            List<Device>     devices      = DlnaManager.getInstance().getDeviceList();
            final List<String> deviceNames  = new ArrayList<>();
            for (int i = 0; i < devices.size(); i++) {
                deviceNames.add(DlnaDeviceUtils.getDeviceName(devices.get(i)));
            }
            LinearBottomSheetDialog2 dialog2 = new LinearBottomSheetDialog2(getHostActivity(), deviceNames, false,
                                                                            new LinearBottomSheetDialog2.ItemClickListener() {
                                                                                @Override
                                                                                public void onItemClick(final int i) {
                                                                                    // Sets the chosen device, closes the action mode
                                                                                    // through the bus, dismisses the search dialog if
                                                                                    // one was shown, then casts according to media type.
                                                                                    DlnaManager.getInstance().setSelectedDevice(devices.get(i));
                                                                                    RxBus.getInstance().post(new FinishActionModeEvent());
                                                                                    if (dlnaSearchDialog != null) dlnaSearchDialog.dismiss();
                                                                                    // The suffix is the text after the last dot, or
                                                                                    // empty when the name has none: trip.mp4 gives mp4,
                                                                                    // and README gives an empty string.
                                                                                    String fileSuffix = selectedFileBean.getName()
                                                                                                            .lastIndexOf(".") == -1 ? "" :
                                                                                            selectedFileBean.getName()
                                                                                                    .substring(selectedFileBean.getName()
                                                                                                                       .lastIndexOf(".") + 1, selectedFileBean.getName()
                                                                                                                       .length());
                                                                                    MediaTypes.MediaType mediaType2 = MediaTypes.getMediaType(fileSuffix);

                                                                                    // Images open a DLNA image viewer over the whole
                                                                                    // grid list and videos are cast directly; for other
                                                                                    // types, picking only sets the device.
                                                                                    if (mediaType2 == MediaTypes.MediaType.image) {
                                                                                        // 图片投屏
                                                                                        FileActions2.viewImagesAutoDlna(getBaseActivity(), selectedFileBean, adapter.getItems(), 16);
                                                                                    } else if (mediaType2 == MediaTypes.MediaType.video) {
                                                                                        // 视频投屏
                                                                                        FileActions2.castToDlna(getBaseActivity(), selectedFileBean, true);
                                                                                    }
                                                                                }
                                                                            });
            dialog2.show();
        }
    }

    public void showFileDetail() {
        // Shows the properties of one selected file with the helper for the current source; no
        // permission check applies.
        final GetFileList.CloudFileBean selectedFileBean = getFirstSelectedFile();
        if (selectedFileBean == null) {
            return;
        }

        if (fromSource == 2) {
            FileActions3.showFileProperty(getChildFragmentManager(), selectedFileBean);
        } else {
            FileActions2.showFileProperty(getBaseActivity(), selectedFileBean);
        }
    }

    /**
     * 打开
     */
    public void openFile() {
        // Opens the first selected file with an external app, the same way for both sources.
        final GetFileList.CloudFileBean selectedFileBean = getFirstSelectedFile();
        if (selectedFileBean == null)
            return;
        FileActions2.openWithExternalApp((Activity) getBaseActivity(), selectedFileBean);
    }

    /**
     * Holds the grid's items, the selection-mode flag and the selected set. ActionModeCallback
     * reads this state through getSelectedItems and getItemCount.
     */
    class GridAdapter extends RecyclerView.Adapter {

        private   List<GetFileList.CloudFileBean>        items;
        private   SelectionListener selectionListener;
        private TimelineAdapter.OnSelectionModeListener selectionModeListener;
        private boolean selectionMode  = false;
        /**
         * Membership uses CloudFileBean equality. Selected items stay selected across appends, but
         * clearItems empties the set.
         */
        private Set<GetFileList.CloudFileBean> selectedItems = new HashSet<>();

        public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_recent_photo, parent, false);
            return new PhotoViewHolder(itemView);
        }

        /**
         * Returns the live list, which item taps and image casting pass on for browsing.
         */
        public List<GetFileList.CloudFileBean> getItems() {
            return items;
        }

        public void setSelectionModeListener(TimelineAdapter.OnSelectionModeListener selectionModeListener) {
            this.selectionModeListener = selectionModeListener;
        }

        public void setSelectionListener(SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
        }

        public void bindPhotoViewHolder(PhotoViewHolder holder, int position) {
            GetFileList.CloudFileBean photoItem = items.get(position);
            FileIcons.showCloudFileIconForMode(holder.thumbnail, photoItem, 0);
            // The overlay appears only while selection mode is on, so a leftover set is never
            // shown once the mode is off.
            if (selectionMode && selectedItems.contains(photoItem)) {
                holder.overlayView.setVisibility(View.VISIBLE);
            } else {
                holder.overlayView.setVisibility(View.GONE);
            }
        }

        /**
         * Keeps the given list by reference; appendItems and clearItems later change that same
         * list.
         */
        public void setItems(List<GetFileList.CloudFileBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            notifyItemsChanged();
        }

        /**
         * Empties the list in place, then clears the selection; the redraw comes from
         * clearSelection.
         */
        public void clearItems() {
            if (items != null) {
                items.clear();
            }
            clearSelection();
        }

        /**
         * When there is no list yet, the incoming list becomes the adapter's list.
         */
        public void appendItems(List<GetFileList.CloudFileBean> items) {
            if (this.items == null) {
                setItems(items);
            } else {
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        public Set<GetFileList.CloudFileBean> getSelectedItems() {
            return selectedItems;
        }

        /**
         * Adds every loaded item; files on pages not yet fetched are not selected.
         */
        public void selectAll() {
            for (GetFileList.CloudFileBean fileBean : items) {
                selectedItems.add(fileBean);
            }
            notifyItemsChanged();
        }

        public void clearSelection() {
            selectedItems.clear();
            notifyItemsChanged();
        }

        /**
         * notifyDataSetChanged must run on the UI thread. Off the main looper the call is posted
         * to the application's main handler; on the main thread it notifies directly.
         */
        public void notifyItemsChanged() {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                notifyDataSetChanged();
            } else {
                ArsCloudApplication.getMainHandler().post(new Runnable() {
                    @Override public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override public int getItemCount() {
            if (items == null) return 0;
            return items.size();
        }

        /**
         * The id is the hash of the full path, so the same file keeps the same id across reloads
         * and its view can be reused.
         */
        @Override public long getItemId(int position) {
            return items.get(position).getFullPath().hashCode();
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhotoViewHolder((PhotoViewHolder) holder, position);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoViewHolder(parent, viewType);
        }

        /**
         * Each holder applies the shared square itemLayoutParams to its thumbnail and overlay, and
         * uses the purple overlay when searchThemeColor is set.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            ImageView thumbnail;
            View overlayView;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                thumbnail = (ImageView) itemView.findViewById(R.id.image_view);
                thumbnail.setLayoutParams(itemLayoutParams);
                overlayView = itemView.findViewById(R.id.overlay_view);
                if (getBaseActivity().getIntent().hasExtra("searchThemeColor"))
                    overlayView.setBackgroundResource(R.drawable.bg_image_choice_overlay_purple);
                overlayView.setLayoutParams(itemLayoutParams);
            }

            @Override public void onClick(View v) {
                final GetFileList.CloudFileBean photoItem = items.get(getAdapterPosition());
                // In selection mode a tap toggles membership and notifies ActionModeCallback.
                // Otherwise it opens the file together with the full list for browsing, through
                // FileActions3 for device files or FileActions2 by category.
                if (selectionMode) {
                    if (selectedItems.contains(photoItem)) {
                        selectedItems.remove(photoItem);
                    } else {
                        selectedItems.add(photoItem);
                    }

                    if (selectionListener != null) selectionListener.onSelectionChanged();
                    notifyItemsChanged();
                } else {
                    if (fromSource == 2) {
                        FileActions3.openCloudFile((BaseActivity) getHostActivity(), groupId, cloudShareFile, currentPath, photoItem, items,
                                                   8192);
                    } else {
                        FileActions2.openByCategory(getBaseActivity(), photoItem, items, 16);
                    }
                }
            }

            @Override public boolean onLongClick(View v) {
                final GetFileList.CloudFileBean photoItem = items.get(getAdapterPosition());
                // Outside selection mode a long press selects the pressed item and asks the
                // fragment to start the action mode, whose onPrepareActionMode sets selectionMode
                // again. Inside selection mode it returns false and leaves the event unconsumed.
                if (!selectionMode) {
                    selectionMode = true;
                    selectedItems.add(photoItem);
                    if (selectionModeListener != null) selectionModeListener.onSelectionModeChanged(true);
                    notifyItemsChanged();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed in onCreate rather than with the view, so Flag events that arrive while the
        // view is destroyed still set needsRefresh.
        eventSubscription = RxBus.getInstance().observe(Flag.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override public void accept(Flag state) throws Exception {
                        onStateChanged(state);
                    }
                });
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Ends the subscription made in onCreate.
        RxBus.getInstance().dispose(eventSubscription);
    }

    @Override public void onDestroyView() {
        // Drops the view-scoped subscriptions from createContentView; they are added again when
        // the view is recreated.
        disposeAll();
        super.onDestroyView();
        // Set after the view subscriptions are disposed. The next onViewReady reads it to reset
        // paging before fetching.
        isViewDestroyed = true;
    }

    private void onStateChanged(Flag flag) {
        // Only records the enabled state; the reload itself waits for onStart.
        needsRefresh = flag.isEnabled();
    }

    @Override public void onStart() {
        super.onStart();
        // Reloads from page 1 once, then clears only this fragment's needsRefresh, so screens in
        // the back stack still reload when they start.
        if (needsRefresh) {
            page = 1;
            adapter.clearItems();
            loadPage();
            needsRefresh = false;
        }
    }


    /**
     * 移动
     */
    public void moveSelected() {
        // Like copy, move goes through FileActions2 for both sources with no permission check.
        List<GetFileList.CloudFileBean> selectedItems = new ArrayList<>();
        for (GetFileList.CloudFileBean fileBean : adapter.getSelectedItems()) {
            selectedItems.add(fileBean);
        }

        FileActions2.openMovePage((FragmentActivity) getHostActivity(), null, selectedItems);
    }
}
