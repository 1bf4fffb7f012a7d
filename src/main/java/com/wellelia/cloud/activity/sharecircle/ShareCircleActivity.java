/*
 * Shows the files shared in one share circle and lets the user refresh, sort, switch between list
 * and grid, add files and act on a multi-choice selection. onCreate reads the circle extras, wires
 * the navigation bar, tabs and panels, builds the list in setupList and then calls loadFileList,
 * which fetches pages and fills fileAdapter. Pull to refresh, sort changes, returned results and
 * bus events call loadFileList again. The selection actions map the list's selected positions to
 * adapter items and check per-item permission flags through FileActions3 before acting. circleId,
 * role and circleName are read by many handlers and can be changed later by RxBus events.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelia.cloud.R;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.adapter.sharecircle.FileListAdapter;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.domain.sharecircle.Share;
import com.wellelia.cloud.domain.sharecircle.ShareCancel;
import com.wellelia.cloud.event.ShareClickEvent;
import com.wellelia.cloud.event.file.FileAddedEvent;
import com.wellelia.cloud.event.file.Index;
import com.wellelia.cloud.event.file.Pair2;
import com.wellelia.cloud.event.file.RoleChangedEvent;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.FileListParams;
import com.wellelia.cloud.retrofit.files.request.ShareFilesParams;
import com.wellelia.cloud.retrofit.request2.ShareRequest;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareCircleActivity extends AbstractShareCircleActionModeActivity implements View.OnClickListener {

    /**
     * Request code for the permission screen; onActivityResult matches the same value, 122, to
     * reload the list.
     */
    private final int requestCode = 122;
    private View emptyView;
    private PtrClassicFrameLayout refreshLayout;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private MultiChoiceRecyclerView list;
    private FileListAdapter fileAdapter;
    /**
     * Bridges the list's multi-choice mode to the base activity's action bar; created in setupList
     * once list is bound.
     */
    private ShareCircleActivity.ActionModeCallback actionModeCallback;
    /**
     * Circle id from the "id" extra, 0 if missing; it builds request params and file paths, and
     * filters every bus event below.
     */
    private int circleId;
    private String circleName;
    private String circleIcon;
    /**
     * Role from the "role" extra; when it is 1, delete requires permission flag 2 on every
     * selected item. RoleChangedEvent can replace it.
     */
    private int role;
    /**
     * Overlay panels toggled by the sort and category tabs; back presses and touches on them close
     * them.
     */
    private View sortPanel;
    private View categoryPanel;
    private TextView sortByNameView;
    private TextView sortByTimeView;

    /**
     * Configures pull to refresh and the recycler; list must already be found in onCreate, and
     * this must run before loadFileList because that method writes into fileAdapter.
     */
    private void setupList() {
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull that passes checkCanDoRefresh reloads from page 1; refreshComplete is
                // called in the load's error or completion handler.
                loadFileList();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Blocks pulling while items are selected or the action mode is open, so a drag
                // cannot reload and drop the selection; otherwise a pull is allowed only when the
                // list is scrolled to its top.
                return !list.isChoiceMode() && !((ShareCircleActivity) asFragmentActivity()).inActionMode
                        && PtrDefaultHandler.checkContentCanBePulledDown(frame, list, header);
            }
        });
        linearLayoutManager = new LinearLayoutManager(asFragmentActivity(), LinearLayoutManager.VERTICAL, false);
        // Both managers are kept so toggleShowMode can read the old one's first visible position
        // before swapping; the grid uses 4 columns.
        gridLayoutManager = new GridLayoutManager(asFragmentActivity(), 4);

        fileAdapter = new FileListAdapter();
        fileAdapter.setHasStableIds(true);
        // Stored value 16385 selects the 16385 row view type; any other stored value, including an
        // unset one, falls to 16386, matching the grid chosen below.
        fileAdapter.setViewType(AccountPreferences.getInstance().getFileShowBy() == 16385 ?
                16385 : 16386);
        fileAdapter.setOnItemClickListener(position -> {
            FileList.DataBean dataBean = fileAdapter.getItem(position);
            // Items of type 1 open in ShareCirclePcsFileListActivity with the circle extras; other
            // types go to FileActions3.openDiskFile along with the full item list.
            if (dataBean.getType() != 1) {
                FileActions3.openDiskFile(this, circleId, circleName, dataBean, fileAdapter.getItems());
            } else {
                Intent intent = new Intent(this, ShareCirclePcsFileListActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                intent.putExtra("dataBean", dataBean);
                intent.putExtra("id", circleId);
                intent.putExtra("role", role);
                intent.putExtra("name", circleName);
                intent.putExtra("icon", circleIcon);
                startActivity(intent);
            }
        });

        actionModeCallback = new ShareCircleActivity.ActionModeCallback(this, list);
        list.setLayoutManager(
                AccountPreferences.getInstance().getFileShowBy() == 16385 ? linearLayoutManager : gridLayoutManager);
        list.addItemDecoration(new ZeroItemDecoration());
        list.setMultiChoiceListener(this, actionModeCallback);
        list.setMultiChoiceEnable(true);
        list.setHasFixedSize(true);
        list.setAdapter(fileAdapter);

    }

    /**
     * Converts picked disk files into Share entries (name, category as type, full path as real
     * path) and posts them with the circle id as a string. The session is sent as a PHPSESSID
     * cookie value. A successful reply reloads the list; errors and completion do nothing, so a
     * failed share leaves the list unchanged with no message.
     */
    private void shareToCircle(List<GetFileList.CloudFileBean> files) {
        ArrayList<Share> shareList = new ArrayList<>();
        for (GetFileList.CloudFileBean cloudFileBean : files) {
            Share share = new Share();
            share.setName(cloudFileBean.getName());
            share.setType(cloudFileBean.getCategory());
            share.setReal_path(cloudFileBean.getFullPath());
            shareList.add(share);
        }
        ShareRequest shareRequest = new ShareRequest(String.valueOf(circleId), shareList);
        NetdiskFileApi.getInstance().getShareToShareCircleList(
                "PHPSESSID=" + BackupPreferences.getInstance().getUserSession(), shareRequest)
                .as(bindLifecycle())
                .subscribe(result -> loadFileList(), throwable -> {
                }, () -> {
                });
    }

    /**
     * Runs after the show-by preference has been flipped, so it reads the new value: if it is now
     * 16385 it leaves the grid for the list. The first visible position is read from the old
     * manager before the swap, then the new manager scrolls there with offset 0. Setting the
     * adapter again makes the recycler rebind rows with the new view type.
     */
    private void toggleShowMode() {
        if (AccountPreferences.getInstance().getFileShowBy() == 16385) {
            int pos = gridLayoutManager.findFirstVisibleItemPosition();
            fileAdapter.setViewType(16385);
            list.setLayoutManager(linearLayoutManager);
            list.setAdapter(fileAdapter);
            linearLayoutManager.scrollToPositionWithOffset(pos, 0);
        } else {
            int pos = linearLayoutManager.findFirstVisibleItemPosition();
            fileAdapter.setViewType(16386);
            list.setLayoutManager(gridLayoutManager);
            list.setAdapter(fileAdapter);
            gridLayoutManager.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Fetches the circle's file pages and puts them into fileAdapter: page 1 replaces the items
     * and later pages append. Error and completion both end the pull-to-refresh header and call
     * hideNavigationBar, pairing the showNavigationBar call at the start.
     */
    private void loadFileList() {
        // Counts loaded items across pages for the completion log only.
        final AtomicInteger count = new AtomicInteger();

        showNavigationBar();

        // Requests pages one after another until the last page has been loaded
        Flowable.range(1, Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .flatMap(pageNumber -> {
                    // Only the user id, circle id and page number are set; the remaining five
                    // parameters are null.
                    FileListParams fileListParams = new FileListParams(
                            AccountPreferences.getInstance().getUserId(),
                            String.valueOf(circleId),
                            String.valueOf(pageNumber),
                            null,
                            null,
                            null,
                            null,
                            null);
                    return ShareCircleApi.getInstance().fileList(fileListParams);
                })
                .takeUntil(fileList -> {
                    Logger2.log("fileList.getCurrent_page()" + fileList.getCurrent_page());
                    // takeUntil passes the matching page on and then cancels the range. With
                    // last_page 3, page 3 is emitted and no page 4 is requested; with last_page 0
                    // the first reply ends the stream.
                    return fileList.getCurrent_page() == fileList.getLast_page() ||
                            fileList.getLast_page() == 0;
                })
                .flatMap(fileList -> {
                    // Pages with null or empty data pass through unchanged; the subscriber turns
                    // null data into an empty list.
                    if (fileList.getData() == null || fileList.getData().isEmpty()) {
                        return Flowable.just(fileList);
                    } else {
                        return Flowable.fromIterable(fileList.getData())
                                .map(dataBean -> {
                                    dataBean.setFullPath("/*share*/" + circleId + "/" + dataBean.getFile_id());
                                    return dataBean;
                                })
                                .buffer(fileList.getPer_page())
                                .flatMap(dataBeans -> {
                                    // buffer groups the mapped items by per_page, which must be
                                    // positive, so a full page comes back as one list. The same
                                    // FileList object is reused with its data replaced.
                                    fileList.setData(dataBeans);
                                    return Flowable.just(fileList);
                                });
                    }
                })
                .onErrorResumeNext((Function<Throwable, Flowable<FileList>>) Flowable::error)
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(fileList -> {
                    if (fileList.getData() == null) {
                        fileList.setData(new ArrayList<>());
                    }
                    // Page 1 resets the adapter so a reload does not append to stale items.
                    if (fileList.getCurrent_page() == 1) {
                        fileAdapter.setItems(fileList.getData());
                    } else {
                        fileAdapter.addItems(fileList.getData());
                    }
                    // The empty view follows the adapter's total count, not just this page.
                    emptyView.setVisibility(fileAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    count.addAndGet(fileList.getData().size());
                }, throwable -> {
                    // A failed request only ends the loading indicators; items already shown stay
                    // and no message is shown.
                    hideNavigationBar();
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                }, () -> {
                    Logger2.log("加载完成,总数：" + count.get());
                    hideNavigationBar();
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                });
    }

    /**
     * Cancels sharing of every selected item. getSelectedPositions is read as a keyed map whose
     * keys are adapter positions, and each item's file id is turned into an Integer. On success
     * the first result's description is toasted, the selection is cleared and the list reloads. On
     * error only the loading dialog closes, so the selection stays for a retry.
     */
    private void cancelShare() {
        List<Integer> fileIds = new ArrayList<Integer>();
        for (int i = 0; i < list.getSelectedPositions().size(); i++) {
            fileIds.add(Integer.valueOf(
                    fileAdapter.getItem(list.getSelectedPositions().keyAt(i)).getFile_id()));
        }
        ShareFilesParams params = new ShareFilesParams(AccountPreferences.getInstance().getUserId(), fileIds);
        showLoadingDialog();
        ShareCircleApi.getInstance().cancelShare(params)
                .as(this.bindLifecycle())
                .subscribe(result -> {
                    if (result != null && result.size() > 0) {
                        UiUtil.showShortToast(result.get(0).getDescription());
                    }
                    list.clearChoices();
                    loadFileList();
                    hideLoadingDialog();
                }, throwable -> hideLoadingDialog());

    }

    @Override
    protected void onAction1Click(View v) {
        // Role 1 must hold flag 2 on every selected item; the first item without it shows a toast
        // and stops. Other roles skip the check and go straight to the dialog.
        if (role == 1) {
            for (int i = 0; i < list.getSelectedPositions().size(); i++) {
                if (!FileActions3.hasPermission(
                        fileAdapter.getItem(list.getSelectedPositions().keyAt(i)), 2)) {
                    UiUtil.showShortToast("没有权限");
                    return;
                }
            }
        }
        FileActions3.showDeleteDialog(getSupportFragmentManager(), this);
    }

    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        // Only type 4001 gets handlers: confirm runs cancelShare and then dismisses, cancel only
        // dismisses. dismissAllowingStateLoss avoids a crash if state has already been saved.
        switch (dialog.getType()) {
            case 4001:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelShare();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    @Override
    protected void onSearch(String keyword) {
        // An empty or null keyword shows a toast and opens nothing.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(asFragmentActivity(), R.string.message_keyword_null, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        Intent intent = new Intent(this, ShareCircleSearchResultActivity.class);
        intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
        intent.putExtra("id", circleId);
        intent.putExtra("role", role);
        intent.putExtra("name", circleName);
        intent.putExtra("icon", circleIcon);
        // The search screen gets the circle extras plus a title, "issrcpage" true, the keyword and
        // "bundle_key_from" 1, merged into the same intent.
        intent.putExtra("bundle_key_from", 1);
        args.putString("title", getString(R.string.title_activity_search_result));
        args.putBoolean("issrcpage", true);
        args.putString("keyword", keyword);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    protected void setActionItems(TextView... textViews) {
        Drawable del = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
        Drawable down = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_80, null);
        Drawable share = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_share_80, null);
        Drawable permission = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_permission_80, null);
        textViews[0].setCompoundDrawablesWithIntrinsicBounds(null, del, null, null);
        textViews[1].setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
        textViews[2].setCompoundDrawablesWithIntrinsicBounds(null, share, null, null);
        textViews[3].setCompoundDrawablesWithIntrinsicBounds(null, permission, null, null);

        textViews[0].setText(R.string.delete);
        textViews[1].setText(R.string.download);
        textViews[2].setText(R.string.share);
        textViews[3].setText(R.string.permission_set);

        textViews[4].setVisibility(View.GONE);
    }

    @Override
    protected String getTitleText() {
        return circleName;
    }

    @Override
    protected void onAction2Click(View v) {
        // Download fails as a whole if any selected item is a folder (type 1) or lacks flag 8. The
        // scan stops at the first such item.
        boolean hasPermission = true;
        List<FileList.DataBean> dataBeans = new ArrayList<>();
        for (int i = 0; i < list.getSelectedPositions().size(); i++) {
            FileList.DataBean item = fileAdapter.getItem(list.getSelectedPositions().keyAt(i));
            if (item.getType() == 1) {
                UiUtil.showShortToast("无法下载文件夹");
                return;
            }
            if (!FileActions3.hasPermission(item, 8)) {
                hasPermission = false;
                break;
            } else {
                // Items that have flag 8 but a null or empty hardware id list are skipped
                // silently, so the download can start with fewer files than selected, or with
                // none.
                if (item.getHardware_id() != null && item.getHardware_id().size() > 0)
                    dataBeans.add(item);
            }
        }
        // The selection is cleared only when the download is handed to FileActions3; on refusal it
        // stays.
        if (hasPermission) {
            FileActions3.addDownloadTasks(this, dataBeans);
            list.clearChoices();
        } else {
            UiUtil.showShortToast("您没有所选文件的下载权限");
        }
    }

    @Override
    protected void onAction3Click(View v) {
        // The ShareClickEvent is posted before any check, so it goes out even when the share is
        // then refused.
        RxBus.getInstance().post(new ShareClickEvent());

        boolean hasPermission = true;
        List<FileList.DataBean> dataBeans = new ArrayList<>();
        for (int i = 0; i < list.getSelectedPositions().size(); i++) {
            FileList.DataBean item = fileAdapter.getItem(list.getSelectedPositions().keyAt(i));
            // Same rules as download: any folder aborts, and the first item without flag 8 blocks
            // the whole share. Unlike download, items are not filtered by hardware id.
            if (item.getType() == 1) {
                UiUtil.showShortToastRes(R.string.folder_can_not_share);
                return;
            }
            if (!FileActions3.hasPermission(item, 8)) {
                hasPermission = false;
                break;
            } else {
                dataBeans.add(item);
            }
        }
        if (hasPermission) {
            FileActions3.showShareDialog(getSupportFragmentManager(), dataBeans);
        } else {
            UiUtil.showShortToast("您没有所选文件的下载权限");
        }
    }

    @Override
    protected void onAction4Click(View v) {
        Intent intent = new Intent(this, ShareCriclePermissionActivity.class);
        List<FileList.DataBean> selected = new ArrayList<>();
        for (int i = 0; i < list.getSelectedPositions().size(); i++) {
            FileList.DataBean item = fileAdapter.getItem(list.getSelectedPositions().keyAt(i));
            if (item.getUser_id().equals(AccountPreferences.getInstance().getUserId())) {
                selected.add(item);
            } else {
                UiUtil.showShortToast("无法设置文件权限");
                return;
            }
        }
        if (!selected.isEmpty()) {
            ShareCriclePermissionActivity.selectedFiles.clear();
            ShareCriclePermissionActivity.selectedFiles.addAll(selected);
            startActivityForResult(intent, requestCode);
        } else {
            UiUtil.showShortToast("请先勾选文件");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 4099 is the 0x1003 code used for the add screen; a RESULT_OK return shares
            // cachedFiles to this circle, unless it is empty. cachedFiles is not cleared here.
            case 4099:
                if (cachedFiles.isEmpty()) {
                    return;
                }
                shareToCircle(cachedFiles);
                break;
            case 122:
                loadFileList();
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // Back closes the sort panel first, then the category panel, and leaves the activity only
        // when neither is showing.
        if (sortPanel.isShown()) {
            sortPanel.setVisibility(View.GONE);
            handled = true;
        } else if (categoryPanel.isShown()) {
            categoryPanel.setVisibility(View.GONE);
            handled = true;
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any click closes an open panel. Clicking the tab that owns the open panel turns id into
        // 0, which reaches the empty default, so a second tap closes it instead of reopening it.
        // Clicking the sort tab while the category panel is open closes that panel and then opens
        // the sort panel.
        if (sortPanel.isShown()) {
            if(id == R.id.sort_tab)
                id = 0;
            sortPanel.setVisibility(View.GONE);
        }
        if (categoryPanel.isShown()) {
            if(id == R.id.category_tab)
                id = 0;
            categoryPanel.setVisibility(View.GONE);
        }
        Intent intent;
        switch (id) {
            case R.id.category_tab:
                categoryPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.trans_tab:
                intent = new Intent(this, ShareCircleTransActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                startActivity(intent);
                break;
            case R.id.sort_tab:
                sortPanel.setVisibility(View.VISIBLE);

                // The label names the mode the switch will change to: while the list (16385) is
                // shown it reads as the grid option. The icon is chosen from that label.
                int showBy = AccountPreferences.getInstance().getFileShowBy() == 16385 ?
                        R.string.sort_mode_grid : R.string.sort_mode_list;
                ((TextView) findViewById(R.id.show_mode_switch)).setText(getString(showBy));
                if (showBy == R.string.sort_mode_list) {
                    ((TextView) findViewById(R.id.show_mode_switch))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_sort_mode_purple, 0, 0, 0);
                } else {
                    ((TextView) findViewById(R.id.show_mode_switch))
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_sort_mode_grid_purple, 0, 0, 0);
                }

                // 12289 and 12290 add sort_esc and sort_desc to the name label, 12291 and 12292 do
                // the same for the time label, and the other label stays plain. Any other stored
                // value leaves both plain.
                switch (AccountPreferences.getInstance().getFileSortBy()) {
                    case 12289:
                        sortByNameView.setText(String.format("%s%s", getString(R.string.sort_by_name),
                                getString(R.string.sort_esc)));
                        sortByTimeView.setText(R.string.sort_by_time);
                        break;
                    case 12290:
                        sortByNameView.setText(String.format("%s%s", getString(R.string.sort_by_name),
                                getString(R.string.sort_desc)));
                        sortByTimeView.setText(R.string.sort_by_time);
                        break;
                    case 12291:
                        sortByTimeView.setText(String.format("%s%s", getString(R.string.sort_by_time),
                                getString(R.string.sort_esc)));
                        sortByNameView.setText(R.string.sort_by_name);
                        break;
                    case 12292:
                        sortByTimeView.setText(String.format("%s%s", getString(R.string.sort_by_time),
                                getString(R.string.sort_desc)));
                        sortByNameView.setText(R.string.sort_by_name);
                        break;
                    default:
                        sortByNameView.setText(R.string.sort_by_name);
                        sortByTimeView.setText(R.string.sort_by_time);
                }
                break;
            case R.id.add_tab:
                Bundle args = new Bundle();
                args.putString("currentpath", "/");
                args.putString("title", getString(R.string.netdisk));
                Intent addIntent = new Intent(this, ShareCircleAddActivity.class);
                addIntent.putExtras(args);
                // 0x1003 equals 4099, the code onActivityResult checks before sharing cachedFiles.
                startActivityForResult(addIntent, 0x1003);
                break;
            case R.id.sort_by_name:
                // Repeated taps switch between 12289 and 12290; from any other value, including a
                // time sort, the first tap sets 12289. The list then reloads from page 1.
                if (AccountPreferences.getInstance().getFileSortBy() == 12289) {
                    AccountPreferences.getInstance().setFileSortBy(12290);
                } else {
                    AccountPreferences.getInstance().setFileSortBy(12289);
                }
                loadFileList();
                break;
            case R.id.sort_by_time:
                // Same toggle for time: 12291 and 12292, with 12291 after any other value.
                if (AccountPreferences.getInstance().getFileSortBy() == 12291) {
                    AccountPreferences.getInstance().setFileSortBy(12292);
                } else {
                    AccountPreferences.getInstance().setFileSortBy(12291);
                }
                loadFileList();
                break;
            case R.id.show_mode_switch:
                // The preference is flipped before toggleShowMode, which reads it to pick the
                // target layout; reversing these two steps would show the wrong mode.
                AccountPreferences.getInstance().setFileShowBy(
                        AccountPreferences.getInstance().getFileShowBy() == 16385 ?
                                16386 : 16385
                );
                toggleShowMode();
                break;
            case R.id.rightBtn2:
                startSearch();
                break;
            case R.id.rightBtn1:
                intent = new Intent(this, ShareCircleSetActivity.class);
                intent.putExtra("id", circleId);
                intent.putExtra("role", role);
                intent.putExtra("name", circleName);
                intent.putExtra("icon", circleIcon);
                startActivity(intent);
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle);
        // Extras default to 0 for id and role and to null for name and icon.
        circleId = getIntent().getIntExtra("id", 0);
        role = getIntent().getIntExtra("role", 0);
        circleName = getIntent().getStringExtra("name");
        circleIcon = getIntent().getStringExtra("icon");

        getNavigationBar().showBackButton();
        getNavigationBar().applyStyle();
        getNavigationBar().setTitle(getTitleText());
        getNavigationBar().setRightButton1(R.drawable.ic_action_sharecircle_set, this);
        getNavigationBar().setRightButton2(R.drawable.ic_search_purple, this);

        getNavigationBar().show();
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.list_ptr_frame);
        emptyView = findView(R.id.emptyView);
        list = (MultiChoiceRecyclerView) findView(R.id.list);

        sortPanel = findViewById(R.id.sort_frame);
        // The size sort option is hidden on this screen; only name and time sorting are offered.
        findViewById(R.id.sort_by_size).setVisibility(View.GONE);
        categoryPanel = findViewById(R.id.category_frame);

        // Touches on either panel's area close both panels and are consumed, so they do not reach
        // the views below.
        View.OnTouchListener touchListener = (v, event) -> {
            sortPanel.setVisibility(View.GONE);
            categoryPanel.setVisibility(View.GONE);
            return true;
        };
        sortPanel.setOnTouchListener(touchListener);
        categoryPanel.setOnTouchListener(touchListener);

        findViewById(R.id.trans_tab).setOnClickListener(this);
        findViewById(R.id.sort_tab).setOnClickListener(this);
        findViewById(R.id.add_tab).setOnClickListener(this);
        findViewById(R.id.show_mode_switch).setOnClickListener(this);
        sortByNameView = (TextView) findViewById(R.id.sort_by_name);
        sortByTimeView = (TextView) findViewById(R.id.sort_by_time);
        sortByNameView.setOnClickListener(this);
        sortByTimeView.setOnClickListener(this);
        setupList();
        // The first load runs right after setup, because the list and adapter must exist before
        // pages arrive.
        loadFileList();

        addDisposables(
                //修改标题
                RxBus.getInstance().observe(Pair2.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair2 -> {
                            // Each bus subscription acts only when the event's id matches
                            // circleId; the title rename also updates circleName so later screens
                            // get the new name.
                            if (circleId == pair2.getCode()) {
                                circleName = pair2.getLabel();
                                getNavigationBar().setTitle(pair2.getLabel());
                            }
                        }),

                //修改权限
                RxBus.getInstance().observe(RoleChangedEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(roleChangedEvent -> {
                            if (circleId == roleChangedEvent.getGroupId())
                                role = roleChangedEvent.getRole();
                        }),

                //退出时关闭当前Activity
                RxBus.getInstance().observe(Index.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(index -> {
                            // The Index event's count is compared with circleId; a match finishes
                            // this screen.
                            if (circleId == index.getCount())
                                finish();
                        }),

                RxBus.getInstance().observe(FileAddedEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fileAddedEvent -> {
                            // Files added to this circle elsewhere trigger a full reload from page
                            // 1.
                            if (circleId == fileAddedEvent.getCircleId())
                                loadFileList();
                        }));
    }

    @Override
    protected void onDestroy() {
        // The bus subscriptions are disposed before super.onDestroy so no event handler runs on a
        // destroyed activity.
        clearDisposables();
        super.onDestroy();
    }

    /**
     * Inner callback that gives the base action-mode logic this activity through getActivity.
     */
    public class ActionModeCallback extends AbstractShareCircleActionModeActivity.ActionModeCallback {
        private ShareCircleActivity activity;

        public ActionModeCallback(ShareCircleActivity activity, MultiChoiceRecyclerView list) {
            super(list);
            this.activity = activity;
        }

        @Override
        protected AbstractShareCircleActionModeActivity getActivity() {
            return activity;
        }
    }

    /**
     * Static and public, so it outlives this activity; it is read when a 4099 result arrives and
     * kept after the share request is sent.
     */
    public static List<GetFileList.CloudFileBean> cachedFiles = new ArrayList<>();
}
