/*
 * Shows the device desktop as a grid of items that can be refreshed by pulling down, and opens the
 * matching screen when an item is tapped. In onCreate, items are restored from saved state or from
 * JSON cached in BackupPreferences. Each successful GetDesktop response then replaces them and is
 * cached again. A DesktopChangedEvent on RxBus triggers a refresh at once while the fragment is
 * visible; otherwise it sets pendingRefresh for onStart to apply. The scan button requests camera
 * permission under code 7, the permission proxy then calls openScanner or
 * onCameraPermissionDenied, and the scan result returns to onActivityResult.
 */
package com.wellelia.cloud.fragment.desktop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.activity.desktop.UdiskActivity;
import com.wellelia.cloud.activity.desktop.WebViewActivity;
import com.wellelia.cloud.activity.desktop.filemanager.FileManagerActivity;
import com.wellelia.cloud.activity.mqtt.LvmAddDiskCapacityActivity;
import com.wellelia.cloud.activity.mqtt.LvmAddDiskCapacityStepActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityAddingActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityFinishedActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityStepActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleListActivity;
import com.wellelia.cloud.adapter.desktop.DesktopAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.PcsApplyDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.DesktopBean;
import com.wellelia.cloud.domain.desktop.CheckAriaIsOpened;
import com.wellelia.cloud.event.DesktopChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.account2.GetDesktop;
import com.wellelia.cloud.retrofit.udisk.AriaControlApi;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.google.gson.reflect.TypeToken;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DesktopFragment extends BaseFragment implements View.OnClickListener{

    private DesktopAdapter adapter;
    /**
     * Shared with the adapter by reference through setItems, and created as an ArrayList so
     * onSaveInstanceState can store it as a parcelable list.
     */
    private List<DesktopBean.DesktopItem> items = new ArrayList<>();
    private PtrClassicFrameLayout ptrLayout;
    /**
     * Set when a change event arrives while the fragment is not visible; onStart turns it into a
     * delayed refresh.
     */
    private boolean pendingRefresh = false;
    /**
     * Aria status request started by openDesktopItem; disposed in onDestroyView.
     */
    private Disposable requestDisposable;
    /**
     * Desktop list request; disposed in onDestroy.
     */
    private Disposable listDisposable;

    /**
     * Static and holding the fragment only weakly, so the grid's listener does not keep the
     * fragment in memory; a click that arrives after the fragment is collected is ignored.
     */
    public static class DesktopItemClickListener implements AdapterView.OnItemClickListener{


        WeakReference<DesktopFragment> fragmentRef = null;

        public DesktopItemClickListener(DesktopFragment fragment){
            fragmentRef = new WeakReference<DesktopFragment>(fragment);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(fragmentRef.get() == null){
                return;
            }
            Context context = parent.getContext();
            DesktopBean.DesktopItem item = (DesktopBean.DesktopItem) parent.getItemAtPosition(position);
            Intent intent;
            int type;

            // Maps the item's type string to a numeric case for the switch below. For example,
            // "usb" gives 1 and opens UdiskActivity, while any unknown string gives -1 and only
            // shows a toast.
            switch (item.type){
                case "local://backup":
                    type = 2;
                    break;
                case "local://family_circle":
                    type = 4;
                    break;
                case "local://file":
                    type = 3;
                    break;
                case "usb":
                    type = 1;
                    break;
                case "url":
                    type = 0;
                    break;
                case "local://share_circle":
                    type = 5;
                    break;
                case "lvm_add":
                    type = 6;
                    break;
                case "lvm_add_step":
                    type = 7;
                    break;
                case "raid1_add_step":
                    type = 8;
                    break;
                case "raid1_adding":
                    type = 9;
                    break;
                case "raid1_finish":
                    type = 10;
                    break;
                default:
                    type = -1;
            }

            // Cases 0 and 1 fill the intent and break to the shared startActivity at the end;
            // every other case starts its activity itself and returns.
            switch (type) {
                case 0:
                    intent = new Intent(context, WebViewActivity.class);
                    // Web items are blocked in debug mode and when the item reports itself closed;
                    // the Aria page is first checked against the device through openDesktopItem.
                    if (ArsCloudApplication.isDebugMode) {
                        UiUtil.showShortToastRes(R.string.offline_mode_tip);
                        return;
                    } else if (item.isClose()) {
                        UiUtil.showShortToastRes(R.string.function_close);
                        return;
                    } else if ("/oapps/aria/phone.html".equals(item.content)) {
                        fragmentRef.get().openDesktopItem(context, item);
                        return;
                    }
                    else if("/desktop/controlpanel/mobile/index.html".equals(item.content) || "/oapps/aria/phone.html".equals(item.content)){
                        intent.putExtra("showNavigationBar", false);
                    }
                    intent.putExtra("name", item.name);
                    intent.putExtra("url", item.getContentUrl());
                    break;
                case 1: {
                    intent = new Intent(context, UdiskActivity.class);
                    Bundle args = new Bundle();
                    // These are the same argument keys that LocalFileListFragment.newInstance
                    // writes, wrapped in a bundle stored under the activity's simple class name.
                    args.putString("bundle_key_root_dir", item.getUsbContent());
                    args.putString("bundle_key_file_manager_file_list_root_title", item.name);
                    intent.putExtra(UdiskActivity.class.getSimpleName(), args);
                    break;
                }
                case 2:
                    intent = new Intent(context, BackupCenterActivity.class);
                    context.startActivity(intent);
                    return;
                case 3:
                    intent = new Intent(context, FileManagerActivity.class);
                    context.startActivity(intent);
                    return;
                case 4:
                    intent = new Intent(context, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and clears the
                    // activities above it, passing a jump target path.
                    intent.putExtra("bundle_key_from_jump_to_path", "/*public*/");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return;
                case 5:
                    intent = new Intent(context, ShareCircleListActivity.class);
                    context.startActivity(intent);
                    return;
                case 6:
                    intent = new Intent(context, LvmAddDiskCapacityActivity.class);
                    context.startActivity(intent);
                    return;
                case 7:
                    intent = new Intent(context, LvmAddDiskCapacityStepActivity.class);
                    context.startActivity(intent);
                    return;
                case 8:
                    intent = new Intent(context, Raid1AddDiskCapacityStepActivity.class);
                    context.startActivity(intent);
                    return;
                case 9:
                    intent = new Intent(context, Raid1AddDiskCapacityAddingActivity.class);
                    context.startActivity(intent);
                    return;
                case 10:
                    intent = new Intent(context, Raid1AddDiskCapacityFinishedActivity.class);
                    context.startActivity(intent);
                    return;
                default:
                    UiUtil.showShortToastRes(R.string.unknown_local);
                    return;
            }
            context.startActivity(intent);
        }
    }


    /**
     * Asks the local device for the Aria status using the current device's hardware id, off the
     * main thread, and handles the reply on the main thread. No data does nothing, status 0 shows
     * the closed dialog, and any other status opens the page in WebViewActivity without a
     * navigation bar. Errors only show their message as a toast.
     */
    private void openDesktopItem(final Context context, final DesktopBean.DesktopItem item){

        // Each call replaces the stored Disposable, so onDestroyView disposes only the latest
        // request.
        requestDisposable = RetrofitClient.getLocal().getRetrofit()
                .create(AriaControlApi.class)
                .controlAria("status", BackupPreferences.getInstance().getDevice().hardware_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse response) throws Exception {

                        CheckAriaIsOpened result = (CheckAriaIsOpened) response.getData();
                        if (result == null) {
                            return;
                        }
                        if(result.getStatus() == 0)
                        {
                            showAriaClosedDialog();
                            return;
                        }

                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("name", item.name);
                        intent.putExtra("url", item.getContentUrl());
                        intent.putExtra("showNavigationBar", false);
                        context.startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UiUtil.showShortToast(throwable.getMessage());
                    }
                });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {

        View contentView = inflater.inflate(R.layout.fragment_desktop, container, false);
        GridView mGridView = (GridView) contentView.findViewById(R.id.gridView);
        // The adapter exists here because onCreate builds it, and it receives the items already
        // restored there.
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new DesktopItemClickListener(this));
        adapter.setItems(items);

        //初始化下拉刷新
        ptrLayout = (PtrClassicFrameLayout) contentView.findViewById(R.id.grid_view_with_empty_view_fragment_ptr_frame);
        // Ties the header's last-update time to this fragment.
        ptrLayout.setLastUpdateTimeRelateObject(this);
        ptrLayout.setKeepHeaderWhenRefresh(true);//设置下拉刷新获取数据时，header是否还显示
        ptrLayout.setResistance(1.7f);//设置下拉刷新时的阻力大小，越大阻力越大
        ptrLayout.setRatioOfHeaderHeightToRefresh(1.2f);//页面滑动到header高度的1.2倍触发刷新
        ptrLayout.setDurationToClose(200);//设置滑动到刷新位置松手后frame往顶部消失的时间
        ptrLayout.setDurationToCloseHeader(1000);//设置刷新完数据后header往顶部消失的时间
        ptrLayout.autoRefresh();//自动触发下拉刷新
        ptrLayout.setPtrHandler(new PtrHandler() {

            private void clearWebCache(){
                // On every pull-to-refresh, WebView data under the app's data directory (the
                // parent of the cache dir) and the Chromium cache under the cache dir are cleared.
                File webViewDir = new File(getBaseActivity().getCacheDir().getParentFile().getAbsolutePath() +"/app_webview" );
                if(webViewDir.exists()){
                    deleteRecursively(webViewDir);
                }
                File rootCache = new File(getBaseActivity().getCacheDir().getAbsolutePath() + "/org.chromium.android_webview");
                if(rootCache.exists()){
                    deleteRecursively(rootCache);
                }

            }
            // Deletes files only: directories are walked but are not themselves deleted, so the
            // folder tree stays in place.
            private void deleteRecursively(File dir){
                if(dir.isDirectory()){
                    for(File child : dir.listFiles()){
                        deleteRecursively(child);
                    }

                }else{
                    dir.delete();
                }
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The list request starts before the cache is cleared; its onFinish closes the
                // refresh header.
                loadDesktopList(true);
                clearWebCache();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Also requests the list directly, independent of the pull-to-refresh handler.
        loadDesktopList(false);

        // Change events are observed on the main thread, and the subscription goes into the base
        // disposables that disposeAll releases in onDestroyView.
        addDisposables(RxBus.getInstance().observe(DesktopChangedEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DesktopChangedEvent>() {
            @Override
            public void accept(DesktopChangedEvent event) throws Exception {
                onRefreshEvent(event);
            }
        }));

        return contentView;
    }



    @PermissionGrant(7)
    public void openScanner() {
        // Permission is checked again before the camera opens; if it is missing, the same tip as
        // for a denial is shown.
        if (!PermissionHelper.hasPermission(Manifest.permission.CAMERA,getContext())) {
            showPermissionTip("相机");
            return;
        }
        Intent intent = new Intent(getContext(), ArsCaptureActivity.class);
        intent.putExtra("scanType", 14);
        // Request code 49374 matches the case in onActivityResult that reads the scan outcome.
        startActivityForResult(intent, 49374);
    }

    @Override
    public void onBind(AlarmViewHelper viewHolder, final BaseAlarmDialog dialog) {
        // Dialog types other than 2026 are left to the base class; type 2026 gets a confirm button
        // that opens the app's permission settings and a cancel button that only closes the
        // dialog.
        super.onBind(viewHolder, dialog);
        switch (dialog.getType()) {
            case 2026:
                viewHolder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PermissionHelper.openPermissionSettings(getBaseActivity());
                        dialog.dismissAllowingStateLoss();
                    }
                });
                viewHolder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    @PermissionDenied(7)
    public void onCameraPermissionDenied() {
        showPermissionTip("相机");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the cache. If a saved bundle exists but holds no list
        // (nothing is saved while items is empty), the grid starts empty and the cached JSON is
        // not read.
        if (savedInstanceState != null) {
            ArrayList<DesktopBean.DesktopItem> list = savedInstanceState.getParcelableArrayList("desktopitemlist");
            if (list != null) {
                items.addAll(list);
            }
        } else {
            // The JSON written by loadDesktopList after the last successful load lets the grid
            // show items before the network answers.
            String json = BackupPreferences.getInstance().getDeskItemJson();
            if (!TextUtils.isEmpty(json)) {
                List<DesktopBean.DesktopItem> list = (List<DesktopBean.DesktopItem>) JsonUtils.fromJson(json, new TypeToken<ArrayList<DesktopBean.DesktopItem>>() {
                }.getType());
                items.addAll(list);
            }
        }
        // Created here, before createContentView attaches it to the grid.
        adapter = new DesktopAdapter();
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setTitle(R.string.desktop);
        getNavigationBar().setRightIcon(R.drawable.ic_scan_white,this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 49374:
                // A missing result intent counts as 0, so only what == 1 opens the apply dialog.
                int what = data != null ? data.getIntExtra("what",0) : 0;
                if (what == 1){
                    PcsApplyDialog pcsApplyDialog = PcsApplyDialog.newInstance();
                    pcsApplyDialog.show(getFragmentManager(),"dialog_apply");
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rightBtn1:
                // In debug mode, only a tip is shown. Otherwise the permission outcome is
                // delivered through the permission proxy to openScanner or
                // onCameraPermissionDenied.
                if(ArsCloudApplication.isDebugMode){
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                }else{
                    MPermissions.requestPermissions(DesktopFragment.this, 7, Manifest.permission.CAMERA);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for an empty list, which onCreate then reads as having no list.
        if (!items.isEmpty()) {
            // The cast holds because items is created as an ArrayList and never reassigned.
            outState.putParcelableArrayList("desktopitemlist", (ArrayList<? extends Parcelable>) items);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies a change that arrived while the fragment was hidden.
        if (pendingRefresh) {
            scheduleRefresh();
        }
    }

    private void onRefreshEvent( DesktopChangedEvent event) {
        // isVisible requires the fragment to be added, not hidden, and to have an attached view;
        // otherwise the refresh waits for onStart.
        if (isVisible()) {
            scheduleRefresh();
        } else {
            pendingRefresh = true;
        }
    }

    private void loadDesktopList(final boolean isRefresh) {
        listDisposable = RetrofitClient.getLocalSecure().execute(DesktopFragment.this, new GetDesktop(), new BaseCallback() {

            // Closes the pull-to-refresh header when the callback reports that the request has
            // finished.
            @Override
            public void onFinish() {
                ptrLayout.refreshComplete();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                Logger2.log("deskTop---------onRequestSuccess");
                DesktopBean result = (DesktopBean) response.getData();
                // A null payload leaves the old items in place, but they are still cached and
                // pushed to the adapter below.
                if (result != null) {
                    items.clear();
                    items.addAll(result.filelist);
                }
                // The cached JSON is what onCreate reads the next time the fragment starts without
                // saved state.
                String json = JsonUtils.toJson(items, new TypeToken<List<DesktopBean.DesktopItem>>() {
                }.getType());
                BackupPreferences.getInstance().setDeskItemJson(json);
                adapter.setItems(items);
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list request lives until onDestroy, past the view, while the Aria request and the
        // bus subscription end with the view in onDestroyView.
        if(listDisposable != null && !listDisposable.isDisposed()){
            listDisposable.dispose();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(requestDisposable != null && !requestDisposable.isDisposed()){
            requestDisposable.dispose();
        }
        disposeAll();
    }

    private void showAriaClosedDialog(){
        getFragmentManager();
        // The dialog has a single confirm button and cannot be closed by back or by an outside
        // touch.
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage("Aria已经关闭，请联系管理员开启",R.color.theme_blue)
                .setConfirmText(R.string.confirm)
                .setShowDivider(false)
                .setShowCancelBtn(false)
                .setDialogCancelable(false)
                .setCancelOutside(false)
                .show(getChildFragmentManager(), "dialog_clear_chat_history");
    }

    /**
     * The flag is cleared before posting, so a later event that arrives while the fragment is
     * hidden sets it again. After 150 ms, autoRefresh runs the pull handler, which reloads the
     * list.
     */
    private void scheduleRefresh(){
        pendingRefresh = false;
        ptrLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrLayout.autoRefresh();
            }
        },150);
    }
}
