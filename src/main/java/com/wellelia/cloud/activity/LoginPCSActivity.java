/*
 * Lists the user's private cloud devices and logs into the one the user picks. onCreate starts
 * loader 0 and calls initViews. refreshDevices fetches the device list from the server and saves
 * it through SessionManager, then restarts the loader so onLoadFinished can fill the adapter with
 * PcsInfo rows. One second later each row gets an online probe. Tapping an online row runs
 * connectDevice, which logs in and hands the session to PcsLoginNavigator. Dialogs carry integer
 * type codes that onBind wires up, and camera permission uses request code 7, which opens the
 * scanner with request code 49374.
 */
package com.wellelia.cloud.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.adapter.PcsAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.callback.PcsActionHandler;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.dialog.PcsApplyDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.mine.VerifyPasswordDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.domain.PcsIsOnLineBean;
import com.wellelia.cloud.event.RefreshPcsListEvent;
import com.wellelia.cloud.loader.PCSListLoader;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.base.ClearDeviceRequest;
import com.wellelia.cloud.retrofit.base.DeviceListRequest;
import com.wellelia.cloud.retrofit.pcs.PcsOnlineService;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.ui.SessionManager;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Pcs登录入口
 */

public class LoginPCSActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<PcsInfo>>,
        View.OnClickListener, Consumer<RefreshPcsListEvent> {
    private final String TAG = LoginPCSActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private PtrClassicFrameLayout refreshLayout;
    private PcsAdapter adapter;
    /**
     * Set each time onCreateLoader runs; restartLoader builds a new instance, so this always holds
     * the latest loader.
     */
    private PCSListLoader pcsListLoader;
    private ArsLoadingDialog loadingDialog;
    /**
     * The in-flight device-list request, kept so that a new refresh or onDestroy can cancel it.
     */
    private Disposable refreshDisposable;
    /**
     * Holds only the online probes from checkOnline; cleared whenever a new list arrives and in
     * onDestroy.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Probes one device and records the result in the adapter by hardware id, on the main thread.
     */
    private void checkOnline(final PcsInfo pcsInfo) {
        // Guards calls that arrive before initViews has built the adapter.
        if (adapter == null) {
            return;
        }
        final String url = UrlBuilder.buildOnlineCheckUrl(pcsInfo);
        Logger2.debug("check online -- > " + url);
        Disposable disposable = RetrofitClient.getLocal()
                .getRetrofit()
                .create(PcsOnlineService.class)
                .isOnline(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PcsIsOnLineBean>() {
                    @Override
                    public void accept(PcsIsOnLineBean bean) throws Exception {
                        // Throwing here sends a null body to the error consumer below, so it is
                        // shown as offline.
                        if (bean == null) {
                            throw new Exception("返回数据为空");
                        }
                        // Only the exact string "1" counts as online; any other value, including
                        // null, marks the device offline.
                        if ("1".equals(bean.getOn())) {
                            adapter.setOnlineStatus(pcsInfo.getHardwareId(), true);
                            Logger2.info("Online -- > " + url);
                        } else {
                            adapter.setOnlineStatus(pcsInfo.getHardwareId(), false);
                            Logger2.debug("Offline -- > " + url);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network or parse errors are treated as offline rather than left unknown.
                        adapter.setOnlineStatus(pcsInfo.getHardwareId(), false);
                    }
                });
        // Tracked so onLoadFinished and onDestroy can cancel probes still pending.
        compositeDisposable.add(disposable);
    }

    /**
     * Handles row taps and the add action coming from the adapter.
     */
    private class DeviceItemListener implements PcsAdapter.OnPcsActionListener {

        @Override
        public void onItemClick(int position) {
            final PcsInfo pcsInfo = adapter.getItem(position);
            // Relies on the status recorded by checkOnline; a row whose probe has not finished yet
            // counts as offline unless the adapter says otherwise.
            if (adapter.isOnline(pcsInfo.getHardwareId())) {
                connectDevice(SessionManager.toDevice(pcsInfo));
            } else {
                showToastResource(R.string.offline_tip);
            }
        }

        @Override
        public void onAddClick() {
            // Adding a device starts with the camera permission, because it goes through the QR
            // scanner.
            requestCameraPermission();
        }
    }

    /**
     * Logs into one device and, on success, navigates into it.
     */
    private void connectDevice(final DeviceBean.Device device) {
        DDNSBean bean = DdnsStore.getDdns(device.hardware_id);
        // When a DDNS record is stored for this hardware id, the pipe client gets its pcs id,
        // domain and port before the login request is sent.
        if (bean != null) {
            ArsPipeClient.getInstance().setDdns(bean.getPcsId(),
                    bean.getPcs_ddns_domain(), bean.getPcs_ddns_port());
        }

        // The wired-network flag is computed on each call and passed into the login request.
        boolean isWiredNetwork = NetworkUtils.isWired(asFragmentActivity());
        RetrofitClient.getLocalSecure().request(this,
                new MobileLogin(device, isWiredNetwork),
                new BaseCallback() {

                    @Override
                    public void onFinish() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // For 10008 the server message is shown and the method returns before the
                        // dismiss below.
                        if (code == 10008) {
                            showToast(message);
                            return;
                        } else if (code == 15031) {
                            UiUtil.showShortToast(getString(R.string.device_resetting));
                        } else {
                            super.onFailure(code, message);
                        }

                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        // The response data is cast straight to ArsCloudSessionBean; the callback
                        // expects this request type to return one.
                        ArsCloudSessionBean sessionBean = (ArsCloudSessionBean) response.getData();
                        PcsLoginNavigator.navigateAfterLogin(LoginPCSActivity.this, sessionBean, device, null, null, null,
                                new LvmAbnormalDialog.LvmAbnormalCallback() {
                                    @Override
                                    public void onRetry() {
                                        // The retry repeats the whole login with the same device,
                                        // including the DDNS setup.
                                        connectDevice(device);
                                    }

                                    @Override
                                    public void onClose() {

                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onStart() {
                        loadingDialog.showLoading(getSupportFragmentManager());
                    }
                });
    }

    /**
     * Builds the list, the pull-to-refresh header and the event subscription, then decides whether
     * the first screen is a refresh or the scan prompt.
     */
    private void initViews() {
        boolean isOpenScan = getIntent().getBooleanExtra("openScan", false);
        // A launch carrying an "mqtt" extra shows the matching notice before the list is built.
        if (getIntent().hasExtra("mqtt")) {
            handleMqttMessage(getIntent().getIntExtra("mqtt", 0));
        }

        recyclerView = findView(R.id.list);
        refreshLayout = findView(R.id.ptr_frame);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        adapter = new PcsAdapter(this);
        // Stable ids let the adapter keep rows matched across the setItems and setOnlineStatus
        // updates.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new DeviceItemListener());
        // pcsListLoader is usually already set here, because onCreate calls initLoader before
        // initViews.
        adapter.setMoreListener(new PcsActionHandler(this, pcsListLoader));

        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        // The header needs a pull of 1.2 times its height, with 1.7 resistance, to start a
        // refresh; it closes in 200 ms and the header itself in 1000 ms.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshDevices();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });

        // Registered through addDisposables so that clearDisposables in onDestroy ends the
        // subscription.
        addDisposables(RxBus.getInstance().observe(RefreshPcsListEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RefreshPcsListEvent>() {
            @Override
            public void accept(RefreshPcsListEvent refreshEvent) throws Exception {
                Logger2.event("接收到刷新事件……");

                // 收到刷新设备列表的消息刷新前端显示内容
                refreshDevices();
            }
        }));

        // With "openScan" set, the initial network refresh is skipped and the scan prompt appears
        // instead; the list still comes from the loader started in onCreate.
        if (isOpenScan) {
            showScanJoinDialog();
        } else {
            refreshDevices();
        }

        ImageView kefuBtn = findView(R.id.kefuBtn);
        // In debug mode the support button shows the offline icon, and onClick refuses to open
        // chat.
        kefuBtn.setImageResource(ArsCloudApplication.isDebugMode ? R.drawable.ic_floating_kefu_offline :
                R.drawable.ic_floating_kefu_online);
        kefuBtn.setOnClickListener(this);
    }

    private void showScanJoinDialog() {
        SimpleAlertDialog
                .newInstance()
                .setTitle(R.string.tip)
                .setMessage("您还没有加入私有云，是否现在扫描加入新的私有云？")
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2017)
                .show(getSupportFragmentManager(), "dialog_jump_to_scan");
    }

    private void requestCameraPermission() {
        // Request code 7 must match @PermissionGrant(7), @PermissionDenied(7) and the proxy's
        // switch.
        MPermissions.requestPermissions(LoginPCSActivity.this, 7,
                Manifest.permission.CAMERA);
    }

    /**
     * Turns a push code into a blocking notice; for example, 3004 shows the "user unbound this
     * device" text.
     */
    private void handleMqttMessage(int mqtt) {
        int resId = -1;

        switch (mqtt) {
            case 3009:
                resId = R.string.message_pcs_has_reset;
                break;
            case 3004:
                resId = R.string.message_pcs_user_unbind_current_device;
                break;
            case 5002:
                // 5002 shows the text from the "message" extra rather than a string resource.
                String message = getIntent().getStringExtra("message");
                showMessageDialog(message);
                return;
            case 3005:
                resId = R.string.message_pcs_user_become_admin_please_login;
                break;
            case 3006:
                resId = R.string.message_pcs_manage_transfer_demote;
                break;
            case 3007:
                resId = R.string.message_user_has_be_removed_in_this_pcs;
                break;
        }

        // Codes not in the switch leave resId at -1, so nothing is shown.
        if (resId == -1) {
            return;
        }
        showResourceDialog(resId);
    }

    /**
     * Fetches the device list from the server, saves it locally, then reloads the list from local
     * storage.
     */
    private void refreshDevices() {
        // Cancels any earlier request, so only the latest refresh updates state.
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
        refreshDisposable = RetrofitClient.getDefault().request(this,
                new DeviceListRequest(), new BaseCallback() {
                    @Override
                    public void onFinish() {
                        // onFinish closes the header and loading dialog and reloads the list even
                        // when onSuccess did not run.
                        refreshLayout.refreshComplete();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Restarting loader 0 re-reads the PcsInfo rows that saveDevices just
                        // wrote.
                        getSupportLoaderManager().restartLoader(0, null, LoginPCSActivity.this);
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        DeviceListBean result = (DeviceListBean) response.getData();
                        List<DeviceBean.Device> devices = result.deviceList;
                        // A null device list leaves the stored devices and default storage id
                        // untouched.
                        if (devices != null) {
                            SessionManager.saveDevices(devices, AccountPreferences.getInstance().getUsername());
                            new CcsUserStore().updateCcsUser(AccountPreferences.getInstance().getUsername(),
                                    result.default_storage_id);
                        }
                    }
                });
    }

    @Override
    public Loader<List<PcsInfo>> onCreateLoader(int id, Bundle args) {
        pcsListLoader = new PCSListLoader(this);
        return pcsListLoader;
    }

    /**
     * Checks the permission again before opening the scanner; if it is still missing, the tip
     * dialog appears instead.
     */
    @PermissionGrant(7)
    public void onCameraGranted() {
        if (!PermissionHelper.hasPermission(Manifest.permission.CAMERA, this)) {
            showPermissionTipDialog("相机");
            return;
        }

        Intent intent = new Intent(this, ArsCaptureActivity.class);
        // scanType 4 and request code 49374 tie the scanner result back to onActivityResult.
        intent.putExtra("scanType", 4);
        startActivityForResult(intent, 49374);
    }

    @PermissionDenied(7)
    public void onCameraDenied() {
        showPermissionTipDialog("相机");
    }

    public void showMessageDialog(String message) {
        SimpleAlertDialog
                .newInstance()
                .setTitle(R.string.tip)
                .setMessage(message)
                .setConfirmText(R.string.confirm)
                .setShowCancelBtn(false)
                .setDialogCancelable(false)
                .setCancelOutside(false)
                .setListener(this, 2009)
                .show(getSupportFragmentManager(), "dialog_push");
    }

    public void showResourceDialog(int resId) {
        SimpleAlertDialog
                .newInstance()
                .setTitle(R.string.tip)
                .setMessage(resId)
                .setConfirmText(R.string.confirm)
                .setShowCancelBtn(false)
                .setDialogCancelable(false)
                .setCancelOutside(false)
                .setListener(this, 2009)
                .show(getSupportFragmentManager(), "dialog_push");
    }

    @Override
    public void onLoaderReset(Loader<List<PcsInfo>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<List<PcsInfo>> loader, final List<PcsInfo> pcsList) {
        // Rows are replaced before the probes start, so setOnlineStatus finds the new hardware
        // ids.
        adapter.setItems(pcsList);

        Logger2.log("pcslist-------------->onLoadFinished");

        // Drops probes from the previous list, so stale results cannot overwrite the new rows.
        compositeDisposable.clear();
        // Probes start 1000 ms after the rows are shown, one request per device.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (PcsInfo pcsInfo : pcsList) {
                    checkOnline(pcsInfo);
                }
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so data is read only for RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 49374:
                // A "what" value of 1 from the scanner opens the join-application dialog; a
                // non-empty "message" is also shown as a toast.
                if (data.getIntExtra("what", 0) == 1) {
                    PcsApplyDialog.newInstance().show(getSupportFragmentManager(), "dialog_apply");
                }

                String message = data.getStringExtra("message");
                if (message != null && !"".equals(message)) {
                    showToast(message);
                }
                break;
            // 4115 renames the row whose hardware id matches, using the "remark" extra.
            case 4115:
                String hardwareId = data.getStringExtra("hardware_id");
                String name = data.getStringExtra("remark");
                adapter.renameItem(hardwareId, name);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this screen stays alive.
        moveTaskToBack(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_pcs);

        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(R.string.login_pcs);
        getNavigationBar().setRightIcon(R.drawable.ic_logout_blue, this);
        // Starts the local list loader before initViews uses pcsListLoader.
        getSupportLoaderManager().initLoader(0, null, this);

        // Created before initViews, because the refresh callbacks started there dismiss it.
        loadingDialog = new ArsLoadingDialog();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending device request, the online probes and the bus subscription before
        // teardown.
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
        compositeDisposable.clear();

        clearDisposables();
        super.onDestroy();
    }

    /**
     * Binds the buttons of the dialogs this screen opens, chosen by dialog type; in every handled
     * type, cancel only dismisses.
     */
    @Override
    public void onBind(AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        super.onBind(viewHelper, dialog);

        View.OnClickListener confirm;
        switch (dialog.getType()) {
            case 2018:
                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });

                confirm = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pipe session and the stored login are cleared first; after the
                        // default delay, LoginActivity starts in a cleared task and this screen
                        // finishes.
                        ArsPipeClient.getInstance().logout();
                        AppPreferences.getInstance().logout();

                        UiUtil.postWithDefaultDelay(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(asFragmentActivity(), LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK removes every activity under the login
                                // screen, so back cannot return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                dialog.dismissAllowingStateLoss();
                                finish();
                            }
                        });
                    }
                };
                break;
            case 2026:
                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });

                confirm = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 2026 sends the user to the app's permission settings.
                        PermissionHelper.openPermissionSettings(LoginPCSActivity.this);
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            case 2017: {
                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });

                confirm = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 2017 is the scan prompt; confirming re-enters the camera permission
                        // flow.
                        requestCameraPermission();
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            case 2027: {
                // Type 2027 removes a device; the dialog's bundle carries the hardware id.
                final Bundle bundle = dialog.getBundleData();
                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });

                confirm = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VerifyPasswordDialog verifyDialog = new VerifyPasswordDialog();
                        verifyDialog.setCallback(new VerifyPasswordDialog.OnVerifySuccessCallback() {
                            @Override
                            public void onSuccess() {
                                // With no bundle the clear request is sent with a null hardware
                                // id.
                                String hardwareId = null;
                                if (bundle != null) {
                                    hardwareId = bundle.getString("hardwareId");
                                }
                                RetrofitClient.getDefault().request(LoginPCSActivity.this,
                                        new ClearDeviceRequest(hardwareId), new BaseCallback() {
                                            @Override
                                            public void onSuccess(BaseResponse response) {
                                                // The posted event reaches the subscription in
                                                // initViews, which calls refreshDevices.
                                                RxBus.getInstance().post(new RefreshPcsListEvent());
                                                UiUtil.showShortToastRes(R.string.delete_succeed);
                                            }
                                        });
                            }
                        });
                        // Removal needs the account password first; the clear request runs only
                        // after verification succeeds.
                        verifyDialog.show(getSupportFragmentManager(), "dialog_remove_pcs_verify");
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            default:
                // Other types, such as 2009, return here without a confirm listener from this
                // method.
                return;
        }

        viewHelper.setOnClickListener(R.id.confirm_btn, confirm);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn1:
                // Logout goes through a confirmation dialog of type 2018, whose confirm button
                // onBind wires up.
                SimpleAlertDialog
                        .newInstance()
                        .setTitle(R.string.tip)
                        .setMessage(R.string.logout_tips)
                        .setCancelText(R.string.cancel)
                        .setConfirmText(R.string.confirm)
                        .setListener(this, 2018)
                        .show(getSupportFragmentManager(), "dialog_logout");
                break;
            case R.id.kefuBtn:
                // In debug mode chat is blocked with a toast.
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                    return;
                }
                FriendRepository repository = new FriendRepository();
                // The support account's contact data is read from the local friend store and
                // passed to the chat screen along with the account number.
                FriendBean.FriendData data = repository.getFriend(ServerConfig.getKefuAccount());
                Intent chatIntent = new Intent(this, ArsChatActivity.class);
                chatIntent.putExtra("extra_service_im_number", ServerConfig.getKefuAccount());
                chatIntent.putExtra("extra_friend_data", data);
                startActivity(chatIntent);
                break;
        }
    }

    @Override
    public void accept(RefreshPcsListEvent refreshEvent) throws Exception {
        // Waits 150 ms, then triggers the header's own refresh, which ends in onRefreshBegin and
        // refreshDevices.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 150);
    }
}
