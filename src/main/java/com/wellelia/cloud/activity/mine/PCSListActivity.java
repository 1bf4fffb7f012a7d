/*
 * Lists the user's PCS devices with the currently connected one moved to the top, and lets the
 * user open, manage, add or remove them. Data flows in two stages: a DeviceListRequest fetches the
 * device list from the server and saves it through SessionManager, then restarting loader 0 makes
 * PCSListLoader read the stored list again and pass it to onLoadFinished. Each loaded device then
 * gets its own online check, and the adapter keeps the result for item clicks to consult.
 * Pull-to-refresh, the RefreshPcsListEvent bus event and OK activity results all lead to
 * ptrFrame.autoRefresh, which restarts the same cycle.
 */
package com.wellelia.cloud.activity.mine;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.adapter.PcsAdapter;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.callback.PcsActionHandler;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.dialog.PcsApplyDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.mine.VerifyPasswordDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.domain.PcsIsOnLineBean;
import com.wellelia.cloud.event.RefreshPcsListEvent;
import com.wellelia.cloud.loader.PCSListLoader;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.base.ClearDeviceRequest;
import com.wellelia.cloud.retrofit.base.DeviceListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.pcs.PcsOnlineService;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.ui.PcsLoginNavigator;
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
 * Implements the loader callbacks for loader id 0, the only id used by the initLoader and
 * restartLoader calls here.
 */
public class PCSListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<PcsInfo>> {

    private final String tag = PCSListActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private PtrClassicFrameLayout ptrFrame;
    private PcsAdapter adapter;

    /**
     * Set in onCreateLoader. Because onCreate calls initLoader before initViews, on a first
     * creation it is already assigned when initViews passes it to PcsActionHandler.
     */
    private PCSListLoader pcsLoader;

    private ArsLoadingDialog loadingDialog;

    /**
     * The device list request still in flight, kept so that a new load or onDestroy can cancel it.
     */
    private Disposable loadDisposable;

    /**
     * Holds one subscription per online check. It is cleared before each new batch of checks and
     * in onDestroy, so late replies stop updating the adapter.
     */
    private final CompositeDisposable onlineDisposables = new CompositeDisposable();
    /**
     * Asks the device's online-check URL whether it is up and stores the answer in the adapter
     * under its hardware ID. It returns without sending a request while the adapter does not exist
     * yet.
     */
    private void checkOnline(final PcsInfo pcs) {
        if (adapter == null) {
            return;
        }
        String url = UrlBuilder.buildOnlineCheckUrl(pcs);
        Logger2.debug("check online -- > " + url);

        final String finalUrl = url;
        // The request runs on the IO scheduler and its result is delivered on the main thread,
        // where the adapter may be touched.
        Disposable disposable = RetrofitClient.getLocal().getRetrofit()
                .create(PcsOnlineService.class).isOnline(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PcsIsOnLineBean>() {
                    @Override
                    public void accept(PcsIsOnLineBean bean) throws Exception {

                        // Throwing here passes a null reply to the error consumer below, so the
                        // device ends up marked offline, just like a failed request.
                        if (bean == null) {
                            throw new Exception("返回数据为空");
                        }
                        // Only the exact string "1" counts as online; any other value, including
                        // null, marks the device offline.
                        if ("1".equals(bean.getOn())) {
                            adapter.setOnlineStatus(pcs.getHardwareId(), true);
                            Logger2.info("Online -- > " + finalUrl);
                        } else {
                            adapter.setOnlineStatus(pcs.getHardwareId(), false);
                            Logger2.debug("Offline -- > " + finalUrl);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        adapter.setOnlineStatus(pcs.getHardwareId(), false);
                    }
                });

        onlineDisposables.add(disposable);
    }

    /**
     * Logs into the chosen device and, on success, lets PcsLoginNavigator continue from the
     * returned session. A stored DDNS entry for the hardware ID is given to ArsPipeClient first;
     * without one, the pipe client is left unchanged.
     */
    private void openDevice(DeviceBean.Device device) {
        DDNSBean ddns = DdnsStore.getDdns(device.hardware_id);
        if (ddns != null) {
            ArsPipeClient.getInstance().setDdns(ddns.getPcsId(), ddns.getPcs_ddns_domain(),
                    ddns.getPcs_ddns_port());
        }

        // Whether Wi-Fi is connected is sent along with the login request.
        boolean isWifi = NetworkUtils.isWifiConnected(asFragmentActivity());

        RetrofitClient.getLocalSecure().execute(this, new MobileLogin(device, isWifi), new BaseCallback() {
            @Override
            public void onFinish() {
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {

                // 10008 shows the server's message and returns before the dismiss call below.
                // 15031 shows the device-resetting text, and any other code falls back to the base
                // handling.
                if (errorCode == 10008) {
                    showToast(errorMessage);
                    return;
                } else if (errorCode == 15031) {
                    UiUtil.showShortToast(getString(R.string.device_resetting));
                } else {
                    super.onFailure(errorCode, errorMessage);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                ArsCloudSessionBean bean = (ArsCloudSessionBean) response.getData();

                // Retry from the abnormal-state dialog runs this whole login again with the same
                // device; closing that dialog relaunches the PCS list.
                PcsLoginNavigator.navigateAfterLogin(PCSListActivity.this, bean, device, null, null, null, new LvmAbnormalDialog.LvmAbnormalCallback() {
                    @Override
                    public void onRetry() {
                        openDevice(device);
                    }

                    @Override
                    public void onClose() {
                        PcsLoginNavigator.launchPcsList(PCSListActivity.this);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                super.onError(error);
                loadingDialog.dismiss();
            }

            @Override
            public void onStart() {
                // The loading dialog appears when the request starts. It is dismissed by onFinish,
                // by onError, and by onFailure for codes other than 10008.
                loadingDialog.showLoading(getSupportFragmentManager());
            }
        });
    }

    /**
     * Waits 150 ms on ptrFrame's queue, then starts a pull-to-refresh in code, which runs
     * onRefreshBegin.
     */
    private void onRefreshEvent(RefreshPcsListEvent event) {
        ptrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh();
            }
        }, 150);
    }

    /**
     * Builds the list and pull-to-refresh views and subscribes to RefreshPcsListEvent. The adapter
     * must exist before checkOnline can do anything, and pcsLoader should already be set when it
     * is handed to PcsActionHandler.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.list);
        ptrFrame = (PtrClassicFrameLayout) findView(R.id.ptr_frame);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        adapter = new PcsAdapter(this);
        // Tells RecyclerView that the adapter's item IDs are stable, so it can match items across
        // data changes.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new DeviceItemListener());
        adapter.setMoreListener(new PcsActionHandler(this,pcsLoader));

        // ptr frame
        ptrFrame.setLastUpdateTimeRelateObject(this);
        // The header stays visible while refreshing. A pull must reach 1.2 times the header height
        // to trigger a refresh, with a resistance of 1.7 against the drag.
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setResistance(1.7f);
        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        // Durations are in milliseconds: 200 to scroll back, and 1000 to close the header once the
        // refresh completes.
        ptrFrame.setDurationToClose(200);
        ptrFrame.setDurationToCloseHeader(1000);

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // Restarting the loader shows what is stored right away. loadDeviceList then
                // fetches from the server and restarts the loader again when done.
                getSupportLoaderManager().restartLoader(0, null, PCSListActivity.this);
                loadDeviceList();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // Passes recyclerView as the content, so a pull only starts when the list is
                // scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, recyclerView, view1);
            }
        });

        // Registered through addDisposables so that clearDisposables in onDestroy ends it. Events
        // are moved to the main thread because onRefreshEvent touches views.
        addDisposables(RxBus.getInstance()
                .observe(RefreshPcsListEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RefreshPcsListEvent>() {
                    @Override
                    public void accept(RefreshPcsListEvent s) throws Exception {
                        PCSListActivity.this.onRefreshEvent(s);
                    }
                }));
    }

    /**
     * Fetches the device list after cancelling any earlier request, so only one reply can arrive.
     * onFinish ends the refresh animation, closes the loading dialog and restarts loader 0, so the
     * list is read from storage again.
     */
    private void loadDeviceList() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        loadDisposable = RetrofitClient.getDefault().execute(null, new DeviceListRequest(), new BaseCallback() {
            @Override
            public void onFinish() {
                ptrFrame.refreshComplete();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                getSupportLoaderManager().restartLoader(0, null, PCSListActivity.this);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                DeviceListBean bean = (DeviceListBean) response.getData();
                List<DeviceBean.Device> deviceList = bean.deviceList;
                // With a null list nothing is saved, and the loader reads back whatever was stored
                // before.
                if (deviceList != null) {
                    // 保存设备信息
                    SessionManager.saveDevices(deviceList,AccountPreferences.getInstance().getUsername());

                    // 保存空间信息
                    new CcsUserStore().updateCcsUser(AccountPreferences.getInstance().getUsername(), bean.default_storage_id);
                }
            }
        });
    }

    /**
     * Request code 7 ties the answer to onCameraGranted and onCameraDenied through their
     * annotations and the generated proxy.
     */
    private void requestCameraPermission() {
        MPermissions.requestPermissions(this, 7, Manifest.permission.CAMERA);
    }

    /**
     * Handles taps from the adapter. The add button asks for the camera so a code can be scanned;
     * an item tap either opens management or logs into the device.
     */
    private class DeviceItemListener implements PcsAdapter.OnPcsActionListener {

        @Override
        public void onAddClick() {
            requestCameraPermission();
        }

        @Override
        public void onItemClick(int position) {
            PcsInfo pcs = adapter.getItem(position);
            // Tapping the current device opens PCSManagerActivity; is_admin is true only when
            // getUserIsAdmin is exactly "1".
            if (adapter.isCurrentItem(position)) {
                Intent intent = new Intent(PCSListActivity.this.asFragmentActivity(), PCSManagerActivity.class);
                intent.putExtra("pcs_name", pcs.getAlias());
                boolean isAdmin = "1".equals(pcs.getUserIsAdmin());
                intent.putExtra("is_admin", isAdmin);
                startActivity(intent);
            } else {
                // Any other device opens only if its last online check reported it online;
                // otherwise an offline tip is shown.
                if (adapter.isOnline(pcs.getHardwareId())) {
                    openDevice(SessionManager.toDevice(pcs));
                } else {
                    showToastResource(R.string.offline_tip);
                }
            }

        }
    }

    @Override
    public Loader<List<PcsInfo>> onCreateLoader(int id, Bundle args) {
        // Stores each new loader in pcsLoader as it is returned, so restartLoader also replaces
        // the field.
        return pcsLoader = new PCSListLoader(this);
    }

    /**
     * Checks the permission again before starting the scanner, and shows the camera permission tip
     * dialog if it is still missing.
     */
    @PermissionGrant(7)
    public void onCameraGranted() {
        if (PermissionHelper.hasPermission(Manifest.permission.CAMERA, this)) {
            Intent intent = new Intent(this, ArsCaptureActivity.class);
            intent.putExtra("scanType", 4);
            // Scan type 4 is passed to the scanner, and request code 49374 is read back in
            // onActivityResult.
            startActivityForResult(intent, 49374);
        } else {
            showPermissionTipDialog("相机");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PcsInfo>> loader) {

    }

    /**
     * Puts the current device first, shows the list, then one second later starts an online check
     * for each entry. Example: a stored list [A, B, C] where C is the backed-up device becomes [C,
     * A, B].
     */
    @Override
    public void onLoadFinished(final Loader<List<PcsInfo>> loader, List<PcsInfo> pcsList) {
        // move the currently connected device to the top
        PcsInfo currentDevice = null;
        for (int i = 0; i < pcsList.size(); i++) {
            PcsInfo pcs = pcsList.get(i);
            // A device counts as current only while the user is logged in, a PCS ID is saved, and
            // its ID equals the backup device's ID.
            if (AppPreferences.getInstance().isLoggedIn()
                    && AccountPreferences.getInstance().hasPcsId()
                    && BackupPreferences.getInstance().getDevice().id.equals(pcs.getId())) {
                // Breaking right after remove stops the loop from reading the shifted indices, and
                // it means at most one device is moved.
                currentDevice = pcsList.remove(i);
                break;
            }
        }

        if (currentDevice != null) {
            pcsList.add(0, currentDevice);
        }

        adapter.setItems(pcsList);

        Logger2.verbose("pcslist-------------->onLoadFinished");
        // Cancels checks still running from an earlier load, so their replies cannot overwrite
        // newer status.
        onlineDisposables.clear();
        // The one-second delay is posted on recyclerView after setItems, and each check adds a new
        // subscription to onlineDisposables.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (PcsInfo pcs : pcsList) {
                    checkOnline(pcs);
                }
            }
        }, 1000);
    }

    /**
     * Wires the buttons for each dialog type. 2026 leads to the app's permission settings; 2027
     * removes a device record once the password is verified.
     */
    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);

        switch (dialog.getType()) {
            // camera permission settings
            case 2026:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openPermissionSettings(asFragmentActivity());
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
            // remove pcs record
            case 2027:
                // The bundle may be null, in which case the clear request is sent with a null
                // hardware ID.
                final Bundle bundle = dialog.getBundleData();

                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VerifyPasswordDialog verifyDialog = new VerifyPasswordDialog();
                        verifyDialog.setCallback(new VerifyPasswordDialog.OnVerifySuccessCallback() {
                            @Override
                            public void onSuccess() {
                                String hardwareId = bundle != null ? bundle.getString("hardwareId") : null;

                                RetrofitClient.getDefault().execute(PCSListActivity.this, new ClearDeviceRequest(hardwareId), new BaseCallback() {
                                    @Override
                                    public void onSuccess(BaseResponse response) {
                                        // Posting the event makes this activity's own bus
                                        // subscription refresh the list 150 ms later.
                                        RxBus.getInstance().post(new RefreshPcsListEvent());

                                        UiUtil.showShortToastRes(R.string.delete_succeed);
                                    }
                                });
                            }
                        });
                        // The verify dialog is shown before the confirm dialog is dismissed, so
                        // the password step takes its place.
                        verifyDialog.show(getSupportFragmentManager(), "dialog_remove_pcs_verify");
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    /**
     * Shows the same camera tip as the still-missing case in onCameraGranted.
     */
    @PermissionDenied(7)
    public void onCameraDenied() {
        showPermissionTipDialog("相机");
    }

    /**
     * Handles three cases. 4115 renames an item in place without reloading; 49374 is a scan result
     * that may open the apply dialog; any other OK result only refreshes and shows its message.
     * Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // rename result
        if (requestCode == 4115) {
            if (resultCode == RESULT_OK) {
                String hardwareId = data.getStringExtra("hardware_id");
                String alias = data.getStringExtra("remark");
                adapter.renameItem(hardwareId, alias);
            }
        // scan result
        } else if (requestCode == 49374) {
            if (resultCode == RESULT_OK) {
                // what defaults to 0, and only 1 opens PcsApplyDialog; the list is refreshed
                // either way.
                int what = data.getIntExtra("what", 0);
                if (what == 1) {
                    PcsApplyDialog.newInstance().show(getSupportFragmentManager(), "dialog_apply");
                }
                String message = data.getStringExtra("message");
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh();
                    }
                }, 150);

                // Null or empty messages are not shown.
                if (message != null && !"".equals(message)) {
                    showToast(message);
                }
            }
        } else {
            if (resultCode == RESULT_OK) {
                String message = data.getStringExtra("message");
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh();
                    }
                }, 150);

                if (message != null && !"".equals(message)) {
                    showToast(message);
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pcs_list);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.my_pcs);
        // initLoader comes before initViews so that, on a first creation, onCreateLoader has set
        // pcsLoader before initViews uses it.
        getSupportLoaderManager().initLoader(0, null, this);

        // Created before any request can start, because openDevice's callbacks use it without a
        // null check.
        loadingDialog = new ArsLoadingDialog();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops online checks and the device list request, so their callbacks no longer touch this
        // activity's views.
        onlineDisposables.clear();

        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        // Ends the RefreshPcsListEvent subscription and anything else added with addDisposables.
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to this screen fetches the list again.
        loadDeviceList();
    }
}
