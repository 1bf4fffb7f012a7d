/*
 * Shows one share-circle folder on a remote device from a local cache that is refreshed from the
 * cloud. Once the view is ready, the cached pages are shown first, and then the folder's cloud
 * mtime is compared with the stored one; a mismatch runs loadAllFiles. loadAllFiles pages through
 * the server, writes each page into CloudFileShareHelper, and reloads the cache into the adapter
 * now and then. Pull-to-refresh, rename, delete and matching FileDeletedEvents also run this full
 * reload. The host activity's action mode calls the download, share, rename, delete and info
 * methods, which work on the selected list positions.
 */
package com.wellelia.cloud.fragment.sharecircle;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.sharecircle.ShareCirclePcsFileListActivity;
import com.wellelia.cloud.adapter.sharecircle.FileListAdapter2;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.database.CloudFileShareHelper;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.circle.FileDeletedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.request2.FileInfoRequest;
import com.wellelia.cloud.retrofit.request2.FileListRequest;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareCirclePcsFileFragment extends BaseFragment {

    private int groupId;

    private FileList.DataBean dataBean;

    private String path;

    private String title;

    /**
     * hardwareId, pubkey and prikey come from the first hardware entry of dataBean in onCreate,
     * and go into every FileInfoRequest and FileListRequest built here.
     */
    private String hardwareId;

    private String pubkey;

    private String prikey;

    private PtrClassicFrameLayout refreshLayout;

    private MultiChoiceRecyclerView recyclerView;

    private LinearLayoutManager linearLayoutManager;

    private GridLayoutManager gridLayoutManager;

    private ShareCirclePcsFileListActivity.PcsFileChoiceCallback selectionListener;

    private FileListAdapter2 adapter;

    private View emptyView;

    /**
     * Display mode the current layout was set from; onResume switches the layout when the host
     * reports a different mode.
     */
    private int lastLayoutMode;

    /**
     * Cloud mtime that is stored for path only once the full reload it started has completed.
     */
    private String pendingMtime;

    public static ShareCirclePcsFileFragment newInstance(Bundle args) {
        final ShareCirclePcsFileFragment fragment = new ShareCirclePcsFileFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findView(R.id.list_ptr_frame);
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        emptyView = findView(R.id.emptyView);

        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setResistance(1.7F);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2F);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull runs the full cloud reload; refreshComplete is called from that reload's
                // completion or error handler.
                loadAllFiles();

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is allowed only outside choice mode and outside the host's
                // action mode, and only when the list is scrolled to its top.
                return !recyclerView.isChoiceMode() && !((ShareCirclePcsFileListActivity) getHostActivity()).inActionMode
                        && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });
        selectionListener = new ShareCirclePcsFileListActivity.PcsFileChoiceCallback((ShareCirclePcsFileListActivity)
                getHostActivity(), recyclerView);
        linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        // Preference value 16385 selects the vertical list and any other value selects the
        // 4-column grid; onCreate gives the adapter the matching layout mode.
        recyclerView.setLayoutManager(AccountPreferences.getInstance().getFileShowBy() == 16385 ?
                linearLayoutManager : gridLayoutManager);
        recyclerView.addItemDecoration(new ZeroItemDecoration());
        recyclerView.setMultiChoiceListener((AppCompatActivity) getHostActivity(), selectionListener);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The cached listing is shown first so the screen fills without waiting for the network;
        // checkFileTime then decides whether a cloud reload is needed.
        loadLocalFiles();
        checkFileTime();
    }

    /**
     * Compares the folder's cloud mtime with the value stored for this path. It reloads everything
     * when the cloud entry is missing or the mtime differs, storing the new mtime once that reload
     * completes; otherwise it stores the mtime at once. Errors are
     * ignored, so the stored listing stays on screen.
     */
    private void checkFileTime() {
        FileInfoRequest fileInfoRequest = new FileInfoRequest(hardwareId, pubkey, prikey, path);
        NetdiskFileApi.getInstance()
                .getCloudFileBeanByPath("PHPSESSID=" + BackupPreferences.getInstance().getUserSession(),
                        fileInfoRequest)
                .as(bindLifecycle())
                .subscribe(
                        (GetFileList.CloudFileBean cloudFileBean) -> {
                            // The stored mtime is kept under the folder path as its key.
                            String time = CloudFileShareHelper.getShareKey(path);
                            Logger2.info("文件时间：" + path + " : " + time);
                            if (cloudFileBean != null) {
                                Logger2.info("云文件时间：" + cloudFileBean.getMtime());
                                // srcRootPath is filled from the cloud entry only when dataBean
                                // lacks one; buildFullPath in loadAllFiles reads dataBean
                                // afterwards.
                                if (dataBean.getSrcRootPath() == null) {
                                    dataBean.setSrcRootPath(cloudFileBean.getFullPath());
                                }
                            }
                            // A missing cloud entry also forces a reload, and pendingMtime is then
                            // null, so nothing is stored when it ends.
                            if (cloudFileBean == null || !cloudFileBean.getMtime().equals(time)) {
                                pendingMtime = cloudFileBean != null ? cloudFileBean.getMtime() : null;
                                loadAllFiles();
                            } else {
                                // When the mtimes match, the stored value is written again
                                // unchanged and no reload runs.
                                CloudFileShareHelper.updateShareKey(path, cloudFileBean.getMtime());
                            }
                        },
                        (Throwable e) -> {
                        }
                );
    }

    private void loadAllFiles() {
        // Running total of files received, used only for the completion log.
        AtomicInteger count = new AtomicInteger();
        ((ShareCirclePcsFileListActivity) getHostActivity()).showLoading();
        // Page numbers 1, 2, 3 and so on become list requests on the io scheduler; the stream ends
        // through takeUntil below, not through the range bound.
        Flowable.range(1, Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .flatMap((Integer page) -> {
                    FileListRequest fileListRequest = new FileListRequest(page, path, 0L, hardwareId, pubkey, prikey);
                    return NetdiskFileApi.getInstance().getFileListPage(fileListRequest);
                })
                .takeUntil((GetFileList fileList) -> { //最后一页不满一页时停止加载
                    Logger2.debug("fileList.getCurrent_page()" + fileList.getPage());
                    if (fileList.getList().size() != fileList.getPage_size()) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .flatMap((GetFileList fileList) -> {
                    // Each item's path is rewritten into a full path via dataBean, then buffered
                    // back into lists of page_size, so the same page object goes on with the
                    // rewritten list; empty pages pass through unchanged.
                    if (fileList.getList() != null && !fileList.getList().isEmpty()) {
                        return Flowable.fromIterable(fileList.getList())
                                .map((GetFileList.CloudFileBean cloudFileBean) -> {
                                    cloudFileBean.setPath(UrlBuilder.buildFullPath(dataBean, cloudFileBean.getPath()));
                                    return cloudFileBean;
                                })
                                .buffer(fileList.getPage_size())
                                .flatMap((List<GetFileList.CloudFileBean> cloudFileBeans) -> {
                                    fileList.setList(cloudFileBeans);
                                    return Flowable.just(fileList);
                                });
                    } else {
                        return Flowable.just(fileList);
                    }
                })
                .onErrorResumeNext((Throwable e) -> {
                    return Flowable.error(e);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe((GetFileList fileList) -> {
                    // Page 1 is saved with flag true and later pages with false; the error handler
                    // below also uses true when it stores an empty list.
                    if (fileList.getPage() == 1) {
                        CloudFileShareHelper.saveShareFiles(path, fileList.getList(), true);
                    } else {
                        CloudFileShareHelper.saveShareFiles(path, fileList.getList(), false);
                    }
                    // The screen is reloaded from the cache at page 1, at every 10th page and at
                    // the short last page; for 25 pages with a short 25th that is pages 1, 10, 20
                    // and 25.
                    if (fileList.getPage() == 1 || fileList.getPage() % 10 == 0) {
                        loadLocalFiles();
                    } else {
                        if (fileList.getList().size() != fileList.getPage_size()) {
                            loadLocalFiles();
                        }
                    }
                    count.addAndGet(fileList.getList().size());
                }, (Throwable e) -> {
                    ((ShareCirclePcsFileListActivity) getHostActivity()).hideLoading();
                    // On failure the loading state and the pull header are cleared, an empty list
                    // is saved for the path with flag true, and the screen is reloaded from the
                    // cache; pendingMtime is left as it was.
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    List<GetFileList.CloudFileBean> fileList = new ArrayList<>();
                    CloudFileShareHelper.saveShareFiles(path, fileList, true);
                    loadLocalFiles();
                }, () -> {
                    Logger2.debug("加载完成,总数：" + count.get());
                    // The stored mtime changes only after every page has been saved, so a reload
                    // that ends in error keeps the old value, and a later check that finds a
                    // different cloud mtime reloads again.
                    if (pendingMtime != null) {
                        CloudFileShareHelper.updateShareKey(path, pendingMtime);
                        pendingMtime = null;
                    }
                    ((ShareCirclePcsFileListActivity) getHostActivity()).hideLoading();
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                });
    }

    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_share_circle_pcs_file_list, parent, false);
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void toggleLayout() {
        // Records the preference value the new layout follows; onResume compares this with the
        // host's display mode.
        lastLayoutMode = AccountPreferences.getInstance().getFileShowBy();
        if (AccountPreferences.getInstance().getFileShowBy() == 16385) {
            // The first visible position is read from the outgoing manager and restored on the
            // incoming one so the list keeps its place; setting the adapter again makes the views
            // rebind in the new layout mode.
            int position = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setLayoutMode(16385);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(position, 0);

        } else {
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setLayoutMode(16386);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public void loadLocalFiles() {
        // Index of the page last read from the cache; 0 tells the subscriber to replace the
        // adapter contents instead of appending.
        final AtomicInteger integer = new AtomicInteger(0);
        // Cached pages 0, 1, 2 and so on are read on the io scheduler until takeUntil below ends
        // the stream.
        Flowable.range(0, Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Integer, Publisher<? extends List<GetFileList.CloudFileBean>>>() {
                    @Override
                    public Publisher<? extends List<GetFileList.CloudFileBean>> apply(Integer currentPage) throws Exception {
                        integer.set(currentPage);
                        List<GetFileList.CloudFileBean> fileList = CloudFileShareHelper.getShareFiles(path,
                                currentPage);
                        return Flowable.just(fileList);
                    }
                })
                .takeUntil(new Predicate<List<GetFileList.CloudFileBean>>() {
                    @Override
                    public boolean test(List<GetFileList.CloudFileBean> MovieClassBeens) throws Exception {
                        // Example: 25000 cached entries give pages of 10000, 10000 and 5000, and
                        // the third page ends the stream; an empty page 0 ends it at once and
                        // leaves the adapter empty, so the empty view shows.
                        if (MovieClassBeens.size() < 10000) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .onErrorResumeNext(new Function<Throwable, Publisher<? extends List<GetFileList.CloudFileBean>>>() {
                    @Override
                    public Publisher<? extends List<GetFileList.CloudFileBean>> apply(Throwable throwable) throws
                            Exception {
                        return Flowable.error(throwable);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<List<GetFileList.CloudFileBean>>() {
                    @Override
                    public void accept(List<GetFileList.CloudFileBean> fileList) throws Exception {
                        if (integer.get() == 0) {
                            adapter.setFiles(fileList);
                        } else {
                            adapter.addFiles(fileList);
                        }
                        // The empty view follows the adapter's item count after each page.
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    public void downloadSelected() {
        // Permission code 8 is checked against dataBean before the selection is read; any folder
        // among the selected entries stops the whole download with a toast and leaves the
        // selection in place.
        if (!FileActions3.hasPermission(dataBean, 8)) {
            UiUtil.showShortToast("没有文件下载权限");
            return;
        }
        List<GetFileList.CloudFileBean> files = new ArrayList<>();
        // Keys of the selection array are adapter positions, read in ascending order.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean file = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            if (file.getCategory() == 1) {
                UiUtil.showShortToast("无法下载文件夹");
                return;
            }
            files.add(file);
        }
        recyclerView.clearChoices();
        FileActions3.downloadCloudFiles((BaseActivity) getHostActivity(), dataBean, files);
    }

    public void shareSelected() {
        // Uses the same code 8 gate as downloading, and a selected folder also stops the action;
        // the selection is not cleared here.
        if (!FileActions3.hasPermission(dataBean, 8)) {
            UiUtil.showShortToast("没有文件下载权限");
            return;
        }
        List<GetFileList.CloudFileBean> files = new ArrayList<>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean file = adapter.getFile(recyclerView.getSelectedPositions().keyAt(i));
            if (file.getCategory() == 1) {
                UiUtil.showShortToastRes(R.string.folder_can_not_share);
                return;
            }
            files.add(file);
        }
        FileActions3.showShareCloudFileDialog(getChildFragmentManager(), files, dataBean);
    }

    public void renameSelected() {
        SparseBooleanArray array = recyclerView.getSelectedPositions();
        GetFileList.CloudFileBean file = null;
        // The loop keeps the file at the last selected position, so with several selected only
        // that one goes to the rename dialog.
        for (int i = 0; i < array.size(); i++) {
            file = adapter.getFile(array.keyAt(i));
        }
        if (file == null) {
            return;
        }
        // Permission code 2 gates both renaming and deleting.
        if (!FileActions3.hasPermission(dataBean, 2)) {
            UiUtil.showShortToast("没有文件修改权限");
            return;
        }
        recyclerView.clearChoices();
        FileActions3.showRenameDialog(getChildFragmentManager(), file, dataBean, new
                FileRenameDialog.OnRenameListener() {
                    @Override
                    public void onFailure() {
                        super.onFailure();
                    }

                    @Override
                    public void onRenamed(String newName) {
                        // After a rename the whole folder is reloaded from the cloud.
                        loadAllFiles();
                    }
                });
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
        ((ShareCirclePcsFileListActivity) getHostActivity()).getNavigationBar().setTitle(title);
        initViews();
    }

    public void showFileInfo() {
        SparseBooleanArray array = recyclerView.getSelectedPositions();
        GetFileList.CloudFileBean file = null;
        // As in renameSelected, only the file at the last selected position is shown.
        for (int i = 0; i < array.size(); i++) {
            file = adapter.getFile(array.keyAt(i));
        }
        if (file == null) {
            return;
        }
        FileActions3.showFileProperty(getChildFragmentManager(), file);
    }

    public void deleteSelected() {
        // Deletion needs code 2, and unlike download and share it accepts folders among the
        // selected entries.
        if (!FileActions3.hasPermission(dataBean, 2)) {
            UiUtil.showShortToast("没有文件修改权限");
            return;
        }
        List<GetFileList.CloudFileBean> files = new ArrayList<>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean file = adapter.getFile(recyclerView.getSelectedPositions
                    ().keyAt(i));
            files.add(file);
        }

        // Both dialog callbacks clear the selection and reload the folder from the cloud.
        FileActions3.showDeleteFileDialog(getChildFragmentManager(), dataBean, files, path, new
                OnDialogFragmentButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View view) {
                        recyclerView.clearChoices();
                        loadAllFiles();
                        return true;
                    }
                }, new OnDialogFragmentButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View view) {
                        recyclerView.clearChoices();
                        loadAllFiles();
                        return true;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.groupId = getArguments().getInt("groupId");
            this.dataBean = getArguments().getParcelable("dataBean");
            this.path = getArguments().getString("path");
            this.title = getArguments().getString("title");
            // The first entry of dataBean's hardware list supplies the device id and both keys.
            this.hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
            this.pubkey = dataBean.getHardware_id().get(0).getPubkey();
            this.prikey = dataBean.getHardware_id().get(0).getPrikey();
        }
        // Starts from the preference, so the first onResume changes nothing unless the host
        // reports another display mode.
        lastLayoutMode = AccountPreferences.getInstance().getFileShowBy();
        adapter = new FileListAdapter2(hardwareId);
        adapter.setHasStableIds(true);
        adapter.setLayoutMode(AccountPreferences.getInstance().getFileShowBy() == 16385 ?
                16385 : 16386);
        adapter.setOnItemClickListener(position -> {
            GetFileList.CloudFileBean file = adapter.getFile(position);
            // Folders open a child fragment with the current arguments plus a new path and title;
            // files open through FileActions3 with the whole adapter list and the current path.
            if (1 == file.getCategory()) {
                Bundle args = new Bundle(getArguments());
                args.putString("path", file.getFullPath());
                args.putString("title", file.getName());
                ((ShareCirclePcsFileListActivity) getHostActivity()).replaceFileFragment(args);
            } else {
                FileActions3.openCloudFile(getBaseActivity(), groupId, dataBean, path, file, adapter.getFiles(),
                        4096);
            }
        });

        // Deletion events reload this folder only when both the group id and dataBean's file id
        // match.
        addDisposables(RxBus.getInstance().observe(FileDeletedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (groupId == event.getGroupId() && dataBean.getFile_id() == event.getFileId()) {
                        loadAllFiles();
                    }
                })
        );

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the subscriptions registered through addDisposables, including the event
        // subscription from onCreate.
        disposeAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is switched on resume when the host's display mode differs from the one last
        // applied.
        if (((ShareCirclePcsFileListActivity) getHostActivity()).getDisplayMode() != lastLayoutMode) {
            toggleLayout();
        }
    }
}
