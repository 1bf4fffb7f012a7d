/*
 * Main tabbed screen of the app. It builds the tab controller, starts the backup, log upload and
 * core services, and listens on RxBus for back-step offsets, MQTT device topics, netdisk refresh
 * requests and backup permission requests. dispatchMqttAlarm routes MQTT topics by code to alarm,
 * update and notice dialogs, and each dialog carries a type number that onBind uses to wire its
 * buttons. File action-mode buttons and the file buttons in onClick reach the netdisk fragment
 * only while its tab is selected. onDestroy undoes the registrations made in onCreate: event
 * streams, the dispatcher listener, the foreground listener and the network callback.
 */
package com.wellelia.cloud.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.UpdateDetailActivity;
import com.wellelia.cloud.activity.mqtt.LvmAddDiskCapacityStepActivity;
import com.wellelia.cloud.activity.mqtt.Raid1AddDiskCapacityStepActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.dialog.FirstBackupDialog;
import com.wellelia.cloud.dialog.IllegalShutdownDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.alarm.DiskAlarmDialog;
import com.wellelia.cloud.dialog.alarm.UpgradeDeviceDialog;
import com.wellelia.cloud.domain.DeviceVersion;
import com.wellelia.cloud.domain.mqtt.MqttAlarmDiskCapacity;
import com.wellelia.cloud.domain.mqtt.MqttAlarmDiskDamage;
import com.wellelia.cloud.domain.mqtt.MqttNoticeDiskRaid;
import com.wellelia.cloud.domain.mqtt.MqttNoticeVersionNew;
import com.wellelia.cloud.domain.mqtt.MqttPayloadSimple;
import com.wellelia.cloud.domain.update.CheckUpdateBean;
import com.wellelia.cloud.event.BackupPermissionRequestEvent;
import com.wellelia.cloud.event.NetdiskRefreshEvent;
import com.wellelia.cloud.event.Offset;
import com.wellelia.cloud.event.RaidCheckStartEvent;
import com.wellelia.cloud.playback.mqtt.MqttTopic;
import com.wellelia.cloud.fragment.netdisk.NetdiskContainerFragment;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.huanxin.listener.EventListener;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.receiver.NetworkUngelivableReceiver;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.request.CheckUpdateRequest;
import com.wellelia.cloud.retrofit.account2.GetDeviceVersion;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ArsService;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.service.BackupMobileDataService;
import com.wellelia.cloud.service.LogUploadService;
import com.wellelia.cloud.service.UpdateService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.ui.MainTabController;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.ForegroundTracker;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.LifecycleUtil;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.TipView;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.hyphenate.chat.EMClient;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import android.support.v4.content.res.ResourcesCompat;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements OnClickListener for the extra netdisk file buttons, OnBindListener so alarm dialogs
 * wire their buttons through onBind, and EventListener so dispatcher events refresh the chat
 * badge.
 */
public class MainActivity extends AbstractActionModeActivity implements View.OnClickListener, BaseAlarmDialog.OnBindListener, EventListener {
    private static final int REQ_BACKUP_PERMISSION = 2;

    /**
     * Static, so it holds no activity reference and works only through application-wide singletons
     * and the application context.
     */
    private static class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Logger2.info("NetworkReceiver onAvailable");
            // Transfers resume only for a logged-in account that has a PcsId; otherwise the
            // callback only reconnects MQTT and starts log upload.
            if (AppPreferences.getInstance().isLoggedIn()) {
                if (AccountPreferences.getInstance().hasPcsId()) {
                    Logger2.log("NetworkReceiver", "通知Transmitter尝试继续任务。");
                    Transmitter.getInstance().startDelayed();
                }
            }
            // Flowable.empty() completes at once, so doOnComplete runs the reconnect once on an io
            // scheduler thread instead of the callback's own thread.
            Flowable.empty().subscribeOn(Schedulers.io()).doOnComplete(new Action() {
                @Override
                public void run() throws Exception {
                    ArsMQTTClient.getInstance().reconnect();
                }
            }).subscribe();

            // Uses the application instance as context because this static callback has no
            // activity to start the service from.
            Intent intent = new Intent(ArsCloudApplication.getInstance(), LogUploadService.class);
            ArsCloudApplication.getInstance().startService(intent);
            super.onAvailable(network);
        }

        @Override
        public void onLost(Network network) {
            Logger2.info("NetworkReceiver onLost");
            super.onLost(network);
        }
    }

    /**
     * Inner, non-static class so it can reach the outer renameView; initActionButtons must have
     * set that field before any item is checked.
     */
    public class FileSelectionListener extends AbstractFileListActivity.FileListActionModeCallback {
        private MainActivity activity;

        public FileSelectionListener(MainActivity activity, MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
            this.activity = activity;
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return activity;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean isChecked) {
            // The superclass updates the selection first, so getSelectedPositions already includes
            // this change; with zero or one item selected, rename stays enabled.
            super.onItemCheckedStateChanged(position, isChecked);
            // renaming only works on a single selected item
            if (recyclerView.getSelectedPositions().size() > 1) {
                renameView.setEnabled(false);
            } else {
                renameView.setEnabled(true);
            }
        }
    }

    /**
     * Extras kept across recreation: onCreate reads them from saved state under "mainbundle" when
     * present, otherwise from the launching intent, and onSaveInstanceState writes them back.
     */
    public Bundle mainBundle;
    /**
     * Uptimes of the last two back presses that no overlay or back stack consumed, oldest first;
     * both slots start at 0.
     */
    private long[] backPressTimestamps = new long[2];
    /**
     * The third action button, captured in initActionButtons so FileSelectionListener can disable
     * it when several items are selected.
     */
    private TextView renameView;
    /**
     * Delayed app update check scheduled in onCreate; onDestroy disposes it if it is still
     * pending.
     */
    private Disposable checkUpdateSubscription;
    /**
     * Its unread count is added to the chat SDK count in getUnreadCount; it is created in
     * onCreate, so badge updates must not run before that.
     */
    private InviteMessageRepository transferManager;
    private MainTabController tabController;
    private TipView chatTipView;
    private View sortFrame;
    private View categoryFrame;
    /**
     * Kept from the 2011 upgrade-start topic so that a later 2012 topic can switch the same dialog
     * to its success state.
     */
    private UpgradeDeviceDialog upgradeDeviceDialog;
    /**
     * Handle returned by the device version request; onDestroy disposes it.
     */
    private Disposable versionSubscription;
    /**
     * Set only on API 24 and later by registerNetworkCallback; onDestroy unregisters only when
     * both fields are non-null.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Must run after setContentView because it looks up the tab host and the chat badge; the
     * controller receives both the saved state and the main bundle.
     */
    private void initTabs(Bundle state, Bundle bundle) {
        LinearLayout tabHost = (LinearLayout) findView(R.id.tabhost);
        chatTipView = (TipView) findView(R.id.chat_tip);
        tabController = new MainTabController(this, tabHost, state, bundle);
    }

    /**
     * Refreshes only while the netdisk tab is selected; an event that arrives while another tab is
     * showing is dropped, not queued.
     */
    private void onNetDiskRefresh(NetdiskRefreshEvent event) {
        Logger2.warn("---------------onNetDiskRefresh");
        if (tabController != null && tabController.isNetdiskSelected()) {
            tabController.getNetdiskFragment().refreshFiles();
        }
    }

    /**
     * Replays the back key event.offset times. For example, an offset of 3 runs onBackPressed
     * three times, and each step goes through the overlay, back stack and double-press logic; zero
     * or a negative offset does nothing.
     */
    private void onBackEvent(Offset event) {
        for (int i = 0; i < event.offset; i++) {
            onBackPressed();
        }
    }

    /**
     * Logs the code and payload (an empty string when the payload is null), then hands the topic
     * to dispatchMqttAlarm.
     */
    private void onMqttEvent(MqttTopic topic) {
        if (topic != null) {
            Logger2.debug("onMqttEvent:type:" + topic.getCode() + " message:" + (topic.getMessage().getPayload() == null ? "" : topic.getMessage().getPayload()));
        }
        dispatchMqttAlarm(topic);
    }

    /**
     * On API 16 and later, requests call log, contacts and SMS together under code 2, and the
     * result arrives through the proxy at onBackupPermissionGranted or onBackupPermissionDenied.
     * Below that, no request is made and every backup service starts directly.
     */
    private void onBackupPermissionRequest(BackupPermissionRequestEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MPermissions.requestPermissions(this, REQ_BACKUP_PERMISSION, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        } else {
            startBackupServices();
        }
    }

    /**
     * Dialog type 2002 ties this dialog to the 2002 branch of onBind, which reads the bean back
     * from the bundle under "CheckUpdateBean". A required update hides the close button and blocks
     * back and outside taps, leaving only update and view details.
     */
    private void showAppUpdateDialog(boolean isRequired, CheckUpdateBean bean) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("CheckUpdateBean", bean);
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip_of_update)
                .setMessage("客户端" + bean.getVersion(), R.color.theme_blue)
                .setConfirmText(R.string.update_now)
                .setCancelText(R.string.look_detail)
                .setShowCloseBtn(!isRequired)
                .setShowDivider(true)
                .setShowCloseBtn(!isRequired)
                .setDialogCancelable(!isRequired)
                .setCancelOutside(!isRequired)
                .setListener(this, 2002, bundle)
                .show(getSupportFragmentManager(), "DIALOG_TYPE_UPDATE_APP");
    }

    /**
     * Same layout as the app update dialog but with type 20029; onBind reads "content" for the
     * detail page and "version" for the MQTT upgrade command.
     */
    private void showDeviceUpdateDialog(boolean isRequired, final String content, final String version) {
        final Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("version", version);

        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip_of_update)
                .setMessage("固件" + version, R.color.theme_blue)
                .setConfirmText(R.string.update_now)
                .setCancelText(R.string.look_detail)
                .setShowCloseBtn(!isRequired)
                .setShowDivider(true)
                .setShowCloseBtn(!isRequired)
                .setDialogCancelable(!isRequired)
                .setCancelOutside(!isRequired)
                .setListener(this, 20029, bundle)
                .show(getSupportFragmentManager(), "DIALOG_TYPE_UPDATE_DEVICE");
    }

    /**
     * Routes a device topic by its numeric code. Each branch that reads a payload casts it to the
     * class for that code, so the topic parser must have built that class; a null payload ends the
     * branch without any UI. Codes in the grouped case and unknown codes show nothing.
     */
    private void dispatchMqttAlarm(MqttTopic topic) {
        BaseAlarmDialog dialog;
        int type = topic.getCode();
        switch (type) {
            case 1002: { // 磁盘坏道
                MqttAlarmDiskDamage damage = (MqttAlarmDiskDamage) topic.getMessage().getPayload();
                if (damage == null) {
                    return;
                }

                int msg2;
                // Store mode 1 always uses the raid1 text; other modes use a per-disk text only
                // when exactly one damaged disk is listed. For example, mode 0 with one entry
                // whose id is 2 gives disk_damage_lvm_msg2_disk2, and mode 0 with two entries
                // falls back to the raid1 text.
                if (damage.getStore_mode() == 1) {
                    msg2 = R.string.disk_damage_raid1_msg2;
                } else {
                    if (damage.getData() == null || damage.getData().size() != 1) {
                        msg2 = R.string.disk_damage_raid1_msg2;
                    } else {
                        MqttAlarmDiskDamage.DataBean bean = damage.getData().get(0);
                        if (bean.getId() == 1) {
                            msg2 = R.string.disk_damage_lvm_msg2_disk1;
                        } else {
                            msg2 = R.string.disk_damage_lvm_msg2_disk2;
                        }
                    }
                }

                // The dialog has no buttons and setCancelOutside(false), so a tap outside it does
                // not close it.
                dialog = DiskAlarmDialog.newInstance()
                        .setShowBtnContainer(false)
                        .setShowBtnContainer(false)
                        .setMessageColor(R.color.dialog_message_red)
                        .setIconRes(R.drawable.ic_disk_warning_red)
                        .setMessage1Res(R.string.disk_damage_msg1)
                        .setMessage2Res(msg2)
                        .setCancelOutside(false);
                dialog.show(getSupportFragmentManager(), "ALARM_PCS_DISK_DAMAGE");
                return;
            }
            case 1004: { // 磁盘空间不足
                MqttAlarmDiskCapacity capacity = (MqttAlarmDiskCapacity) topic.getMessage().getPayload();
                if (capacity == null) {
                    return;
                }

                // The capacity alarm is shown only to a logged-in account with a PcsId; otherwise
                // the topic is dropped.
                if (AppPreferences.getInstance().isLoggedIn()) {
                    if (AccountPreferences.getInstance().hasPcsId()) {
                        // The payload's free size is formatted by FileSizeFormatter and inserted
                        // into the disk_capacity_msg1 template.
                        String msg1 = String.format(getString(R.string.disk_capacity_msg1),
                                FileSizeFormatter.formatBytes(capacity.getFreesize()));
                        int type2;
                        int msgResId;

                        // The type chosen here selects the onBind branch. Admins get 1001 (store
                        // mode 0) or 1003 (other modes), whose confirm opens the LVM or RAID1
                        // add-disk flow; other users get 1002 or 1004, whose confirm only
                        // dismisses. For example, an admin on mode 1 gets 1003 and
                        // Raid1AddDiskCapacityStepActivity. Only the exact string "1" counts as
                        // admin.
                        if ("1".equals(BackupPreferences.getInstance().getDevice().user_is_admin)) {
                            if (capacity.getStore_mode() == 0) {
                                type2 = 1001;
                            } else {
                                type2 = 1003;
                            }
                            msgResId = R.string.add_disk_capacity;
                        } else {
                            if (capacity.getStore_mode() == 0) {
                                type2 = 1002;
                            } else {
                                type2 = 1004;
                            }
                            msgResId = R.string.tell_cloud_manager;
                        }

                        // For every one of these types, onBind makes the cancel button (labelled
                        // to_delete_file) switch to the netdisk tab.
                        dialog = DiskAlarmDialog.newInstance()
                                .setMessage1Text(msg1)
                                .setShowIcon(false)
                                .setCancelRes(R.string.to_delete_file)
                                .setConfirmRes(msgResId)
                                .setListener(this, type2);
                        dialog.show(getSupportFragmentManager(), "ALARM_PCS_DISK_CAPACITY");
                    }
                }
                return;
            }
            case 1003: { // 磁盘温度过高
                dialog = DiskAlarmDialog.newInstance()
                        .setShowBtnContainer(false)
                        .setShowBtnContainer(false)
                        .setMessageColor(R.color.dialog_message_red)
                        .setIconRes(R.drawable.ic_disk_warning_red)
                        .setMessage1Res(R.string.disk_temp_too_high)
                        .setMessage2Res(R.string.need_rest)
                        .setCancelOutside(false);
                dialog.show(getSupportFragmentManager(), "ALARM_PCS_DISK_TEMP");
                return;
            }
            case 1005: { // CPU温度过高
                dialog = DiskAlarmDialog.newInstance()
                        .setShowBtnContainer(false)
                        .setShowBtnContainer(false)
                        .setMessageColor(R.color.dialog_message_red)
                        .setIconRes(R.drawable.ic_disk_warning_red)
                        .setMessage1Res(R.string.cpu_temp_too_high)
                        .setMessage2Res(R.string.need_rest)
                        .setCancelOutside(false);
                dialog.show(getSupportFragmentManager(), "ALARM_PCS_CPU_TEMP");
                return;
            }
            // These codes produce no UI; listing them separately has the same effect as the
            // default branch.
            case 1001:
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2006:
            case 2007:
            case 2009:
            case 2014: {
                return;
            }
            // Needs both the payload and its ext; the ext description becomes the only text in a
            // dialog with no title, icon or buttons.
            case 2008: { // raid信息通知
                MqttNoticeDiskRaid diskRaid = (MqttNoticeDiskRaid) topic.getMessage().getPayload();
                if (diskRaid == null) {
                    return;
                }

                int status = diskRaid.getStatus();
                if (diskRaid.getExt() == null) {
                    return;
                }
                String description = diskRaid.getExt().getDescription();
                dialog = DiskAlarmDialog.newInstance()
                        .setShowBtnContainer(false)
                        .setShowIcon(false)
                        .setShowTitle(false)
                        .setShowBtnContainer(false)
                        .setMessageColor(R.color.dialog_button_text)
                        .setMessage1Text(description)
                        .setCancelOutside(false);
                dialog.show(getSupportFragmentManager(), "NOTICE_PCS_DISK_RAID");
                return;
            }
            // Shows nothing itself; it re-posts a RaidCheckStartEvent on RxBus for whichever
            // subscriber handles raid checks.
            case 2005: {
                RxBus.getInstance().post(new RaidCheckStartEvent());
                return;
            }

            // An upgradetype of 1 marks the firmware update as required, which makes the dialog
            // impossible to dismiss.
            case 2013: {
                MqttNoticeVersionNew noticeVersionNew = (MqttNoticeVersionNew) topic.getMessage().getPayload();
                if (null != noticeVersionNew) {
                    String upgrade_content = noticeVersionNew.getUpgrade_content();
                    String version = noticeVersionNew.getVersion();
                    boolean isRequired = noticeVersionNew.getUpgradetype() == 1;
                    showDeviceUpdateDialog(isRequired, upgrade_content, version);
                }

                return;
            }

            // Has an effect only if a 2011 topic created upgradeDeviceDialog earlier in this
            // activity instance.
            case 2012: { // 固件升级完成通知
                if (upgradeDeviceDialog != null) {
                    upgradeDeviceDialog.showUpgradeSuccess();
                }
                return;
            }
            case 2011: { // 固件升级开始通知

                MqttPayloadSimple upgrading = (MqttPayloadSimple) topic.getMessage().getPayload();
                if (upgrading == null) {
                    return;
                }
                // The status value is multiplied by a long literal, so the product cannot overflow
                // int; for example, 300 becomes 300000 before it reaches UpgradeDeviceDialog. Each
                // 2011 topic replaces the field, so 2012 updates the latest dialog.
                long now = upgrading.getStatus() * 1000L;
                upgradeDeviceDialog = UpgradeDeviceDialog.newInstance(now);
                upgradeDeviceDialog.setCancelable(false);
                upgradeDeviceDialog.setCancelOutside(false);
                upgradeDeviceDialog.show(getSupportFragmentManager(), "UpgradeDeviceDialog");
                return;
            }

            // Only status 1 shows the dialog; any other status is ignored.
            case 2015: { // 非法关机检测通知

                MqttPayloadSimple payload = (MqttPayloadSimple) topic.getMessage().getPayload();
                if (payload != null) {
                    int status = payload.getStatus();
                    if (status == 1) {
                        IllegalShutdownDialog.newInstance().show(getSupportFragmentManager(), "illegal_shutdown");
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Registered only on API 24 and later; on older versions the fields stay null and onDestroy
     * skips unregistering.
     */
    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest networkRequest = new NetworkRequest.Builder().build();
            networkCallback = new NetworkChangeCallback();
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * Four RxBus streams, each delivered on the main thread because the handlers touch views,
     * fragments and dialogs. The resulting disposables go to addDisposables, and onDestroy
     * releases them with clearDisposables.
     */
    private void subscribeEvents() {
        addDisposables(RxBus.getInstance()
                .observe(Offset.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Offset>() {
                    @Override
                    public void accept(Offset offset) throws Exception {
                        onBackEvent(offset);
                    }
                }), RxBus.getInstance()
                .observe(MqttTopic.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MqttTopic>() {
                    @Override
                    public void accept(MqttTopic topic) throws Exception {
                        onMqttEvent(topic);
                    }
                }), RxBus.getInstance()
                .observe(NetdiskRefreshEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NetdiskRefreshEvent>() {
                    @Override
                    public void accept(NetdiskRefreshEvent event) throws Exception {
                        onNetDiskRefresh(event);
                    }
                }), RxBus.getInstance().observe(BackupPermissionRequestEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BackupPermissionRequestEvent>() {
                    @Override
                    public void accept(BackupPermissionRequestEvent event) throws Exception {
                        onBackupPermissionRequest(event);
                    }
                }));
    }

    /**
     * Reads the unread count on the calling thread, then posts the visibility change through
     * runOnUiThread, so callers need not be on the UI thread.
     */
    private void updateTipVisibility() {
        final int unreadCount = getUnreadCount();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unreadCount > 0) {
                    chatTipView.setVisibility(View.VISIBLE);
                } else {
                    chatTipView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts six services, each with the hardware id under "extra_hardware_id": audio, file and
     * album backups, then the mobile data service once for each action (SMS, call log, contacts).
     * It checks no permissions; onCreate and the pre-API-16 branch of onBackupPermissionRequest
     * call it.
     */
    private void startBackupServices() {
        Intent intent = new Intent(getApplicationContext(), BackupAudioService.class);
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        startService(intent);

        intent = new Intent(getApplicationContext(), BackupFileService.class);
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        startService(intent);

        intent = new Intent(getApplicationContext(), BackupAlbumService.class);
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        startService(intent);

        intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        intent.setAction("com.wellelia.cloud.action.BACKUP_SMS");
        startService(intent);

        intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        intent.setAction("com.wellelia.cloud.action.BACKUP_CALLLOG");
        startService(intent);

        intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        intent.setAction("com.wellelia.cloud.action.BACKUP_CONTACT");
        startService(intent);
    }

    /**
     * The flag is cleared before the dialog is shown, so it appears at most once, even if this
     * activity is created again.
     */
    private void showFirstBackupDialog() {
        if (BackupPreferences.getInstance().isAutoBackupDialog()) {
            BackupPreferences.getInstance().disableAutoBackupDialog();

            FirstBackupDialog dialog = FirstBackupDialog.newInstance();
            dialog.show(getSupportFragmentManager(), "dialog_first_backup");
        }
    }

    /**
     * Asks the device for its firmware version. An errcode of 0 on the newest-version entry leads
     * to the device update dialog, required when upgradetype is 1. onCreate calls this only for
     * admin users.
     */
    private void checkDeviceVersion() {
        versionSubscription = RetrofitClient.getLocalSecure().enqueue(this, new GetDeviceVersion(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                DeviceVersion version = (DeviceVersion) response.getData();
                if (version == null) {
                    return;
                }
                if (version.getFirmware().getNewest_version().getErrcode() == 0) {

                    boolean isRequired = version.getFirmware().getNewest_version().getPayload().getUpgradetype() == 1;
                    String content = version.getFirmware().getNewest_version().getPayload().getUpgrade_content();
                    String vs = version.getFirmware().getNewest_version().getPayload().getVersion();
                    showDeviceUpdateDialog(isRequired, content, vs);
                    return;
                }
            }
        });
    }

    /**
     * Runs the update request on io and delivers the result on the main thread, bound through
     * LifecycleUtil to this activity; errors and completion are only logged.
     */
    private void checkAppUpdate() {
        RetrofitClient.getDomain().call(new CheckUpdateRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(LifecycleUtil.bindLifecycle(MainActivity.this))
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse response) throws Exception {
                        Logger2.debug("checkUpdate:" + response.getDescription());

                        CheckUpdateBean bean = (CheckUpdateBean) response.getData();
                        if (bean == null) {
                            return;
                        }

                        // Continues only when the response's sys_hash equals this fixed literal;
                        // any other response is ignored and nothing is stored.
                        if ("f622bc40cd09b4eda1f30c2d51bc8c35".equals(bean.getSys_hash())) {
                            AppPreferences.getInstance().setCloudVersion(bean.getVersion_code());
                            // An update is offered when the local version code is below the
                            // server's and is required when it is also below the minimum. For
                            // example, local 10, server 12 and minimum 11 give a required update;
                            // with minimum 9 it is optional; local 12 shows nothing.
                            int appVersionCode = AppPreferences.getInstance().getAppVersionCode();
                            if (appVersionCode < bean.getVersion_code()) {
                                boolean isRequired = appVersionCode < bean.getMin_version_code();
                                showAppUpdateDialog(isRequired, bean);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.debug("checkUpdate:" + throwable.getMessage());
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Logger2.debug("checkUpdate----finish");
                    }
                });
    }

    /**
     * Delete action; ignored unless the netdisk tab is selected.
     */
    @Override
    protected void onFirstActionClick(View view) {
        if (tabController != null && tabController.isNetdiskSelected()) {
            tabController.getNetdiskFragment().deleteSelected();
        }
    }

    /**
     * Called when an alarm dialog binds its views; the dialog's type selects the cancel and
     * confirm handlers. Types 2002 and 20029 come from the update dialogs and 1001 to 1004 from
     * the capacity alarm. An unknown type returns before the confirm button is wired, leaving only
     * what the superclass set.
     */
    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        final Bundle bundle = dialog.getBundleData();
        final int type = dialog.getType();
        View.OnClickListener onClickListener;
        switch (type) {
            case 2002: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing bundle or bean opens the detail page with an empty string.
                        CheckUpdateBean bean = bundle == null ? null : (CheckUpdateBean) bundle.getParcelable("CheckUpdateBean");
                        Intent intent = new Intent(MainActivity.this, UpdateDetailActivity.class);
                        intent.putExtra("detail", bean == null ? "" : bean.getUpgrade_content());
                        startActivity(intent);
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts UpdateService with the package hash and URL; the dialog closes
                        // even when no bean was found.
                        if (bundle != null) {
                            CheckUpdateBean bean = (CheckUpdateBean) bundle.getParcelable("CheckUpdateBean");
                            if (bean != null) {
                                Intent intent = new Intent(MainActivity.this, UpdateService.class);
                                intent.putExtra("package_hash", bean.getPackage_hash());
                                intent.putExtra("pakage_url", bean.getUrl());
                                startService(intent);
                            }
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            // Confirm opens the app's permission settings through PermissionHelper; cancel only
            // closes the dialog.
            case 2026: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openPermissionSettings(MainActivity.this);
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            case 20029: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String content = "";
                        if (bundle != null) {
                            content = bundle.getString("content");
                        }
                        Intent intent = new Intent(MainActivity.this, UpdateDetailActivity.class);
                        intent.putExtra("detail", content == null ? "" : content);
                        startActivity(intent);
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bundle != null) {
                            String vs = bundle.getString("version");
                            if (vs != null) {
                                // Sends the upgrade confirmation to the device over MQTT, on a
                                // topic built from the hardware id, this phone's device id and
                                // "set/upgrade". The JSON body is {code: "CON", ext: {}, payload:
                                // {version, status: "yes", ext: {}}}. Nothing is sent if the
                                // bundle or version is missing, but the dialog still closes.
                                String topic = ArsMQTTClient.buildTopic(BackupPreferences.getInstance().getHardwareId(), DeviceUtils.getDeviceId(), "set/upgrade");
                                Map<String, Object> content = new HashMap<>();
                                content.put("code", "CON");
                                content.put("ext", new HashMap<String, Object>());

                                Map<String, Object> payload = new HashMap<>();
                                payload.put("version", vs);
                                payload.put("status", "yes");
                                payload.put("ext", new HashMap<String, Object>());
                                content.put("payload", payload);
                                ArsMQTTClient.getInstance().publish(topic, JsonUtils.toJson(content), 2);
                            }
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            // Admin on store mode 0: cancel switches to the netdisk tab so files can be deleted,
            // and confirm starts the LVM add-disk flow.
            case 1001: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabController != null) {
                            tabController.selectNetdiskTab();
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, LvmAddDiskCapacityStepActivity.class);
                        MainActivity.this.startActivity(intent);
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            // Admin on other store modes: cancel is the same, but confirm starts the RAID1
            // add-disk flow.
            case 1003: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabController != null) {
                            tabController.selectNetdiskTab();
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, Raid1AddDiskCapacityStepActivity.class);
                        MainActivity.this.startActivity(intent);
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            // Non-admin capacity alarm: confirm only closes, and cancel goes to the netdisk tab.
            case 1002: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabController != null) {
                            tabController.selectNetdiskTab();
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }
            case 1004: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tabController != null) {
                            tabController.selectNetdiskTab();
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                });
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            }

            default:
                return;
        }

        // Reached only from the branches above, because default returns first, so onClickListener
        // is always assigned here.
        helper.setOnClickListener(R.id.confirm_btn, onClickListener);
    }

    /**
     * Every dispatcher event refreshes the chat badge; the event name and data are not read.
     */
    @Override
    public void onEvent(String event, Object eventData) {
        updateTipVisibility();
    }

    /**
     * Expects at least five views, in the order of the action handlers: 0 delete, 1 download, 2
     * rename, 3 move, 4 more. Each icon is placed above its label.
     */
    @Override
    protected void initActionButtons(TextView... views) {
        Resources resources = getResources();
        Drawable deleteDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_delete_80, null);
        Drawable downloadDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_download_80, null);
        Drawable renameDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_rename_80, null);
        Drawable moveDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_move_80, null);
        Drawable moreDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_more_horizontal_white, null);

        views[0].setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);
        views[1].setCompoundDrawablesWithIntrinsicBounds(null, downloadDrawable, null, null);
        views[2].setCompoundDrawablesWithIntrinsicBounds(null, renameDrawable, null, null);
        views[3].setCompoundDrawablesWithIntrinsicBounds(null, moveDrawable, null, null);
        views[4].setCompoundDrawablesWithIntrinsicBounds(null, moreDrawable, null, null);

        views[0].setText(R.string.delete);
        views[1].setText(R.string.download);
        views[2].setText(R.string.rename);
        views[3].setText(R.string.move);
        views[4].setText(R.string.more);

        views[4].setPadding(0, UiUtil.dp2px(16.7f), 0, 0);

        // Kept so FileSelectionListener can enable or disable rename.
        renameView = views[2];
    }

    /**
     * Download action; ignored unless the netdisk tab is selected.
     */
    @Override
    protected void onSecondActionClick(View view) {
        if (tabController != null && tabController.isNetdiskSelected()) {
            tabController.getNetdiskFragment().downloadSelected();
        }
    }

    public View getSortFrame() {
        return sortFrame;
    }

    /**
     * Rename action; FileSelectionListener disables it when more than one item is selected.
     */
    @Override
    protected void onThirdActionClick(View view) {
        if (tabController != null && tabController.isNetdiskSelected()) {
            tabController.getNetdiskFragment().renameSelected();
        }
    }

    public View getCategoryFrame() {
        return categoryFrame;
    }

    /**
     * Move action; ignored unless the netdisk tab is selected.
     */
    @Override
    protected void onFourthActionClick(View view) {
        if (tabController != null && tabController.isNetdiskSelected()) {
            tabController.getNetdiskFragment().moveSelected();
        }
    }

    /**
     * Sum of the chat SDK's unread messages and the repository's unread count; updateTipVisibility
     * shows the chat tip when the sum is above zero.
     */
    public int getUnreadCount() {
        return EMClient.getInstance().chatManager().getUnreadMsgsCount() + transferManager.getUnreadCount();
    }

    /**
     * The more action passes this activity to the fragment as its listener; this class implements
     * View.OnClickListener, and its onClick handles the extra file buttons.
     */
    @Override
    protected void onFifthActionClick(View view) {
        if (tabController != null && tabController.isNetdiskSelected()) {
            tabController.getNetdiskFragment().setListener(this);
        }
    }

    /**
     * Runs after the request from onBackupPermissionRequest. Each permission is checked again on
     * its own, so a partial grant starts backups for the granted kinds and shows a tip for each
     * missing kind.
     */
    @PermissionGrant(REQ_BACKUP_PERMISSION)
    public void onBackupPermissionGranted() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_CALL_LOG, this)) {
            Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            intent.setAction("com.wellelia.cloud.action.BACKUP_CALLLOG");
            startService(intent);
        } else {
            showPermissionTipDialog("通话记录");
        }
        if (PermissionHelper.hasPermission(Manifest.permission.READ_SMS, this)) {
            Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            intent.setAction("com.wellelia.cloud.action.BACKUP_SMS");
            startService(intent);
        } else {
            showPermissionTipDialog("信息");
        }
        if (PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS, this)) {
            Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            intent.setAction("com.wellelia.cloud.action.BACKUP_CONTACT");
            startService(intent);
        } else {
            showPermissionTipDialog("联系人");
        }
    }

    /**
     * Takes the same per-permission path as the grant handler, so kinds that were granted still
     * start their backup even when the result is reported as denied.
     */
    @PermissionDenied(REQ_BACKUP_PERMISSION)
    public void onBackupPermissionDenied() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_CALL_LOG, this)) {
            Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            intent.setAction("com.wellelia.cloud.action.BACKUP_CALLLOG");
            startService(intent);
        } else {
            showPermissionTipDialog("通话记录");
        }
        if (PermissionHelper.hasPermission(Manifest.permission.READ_SMS, this)) {
            Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            intent.setAction("com.wellelia.cloud.action.BACKUP_SMS");
            startService(intent);
        } else {
            showPermissionTipDialog("信息");
        }
        if (PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS, this)) {
            Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            intent.setAction("com.wellelia.cloud.action.BACKUP_CONTACT");
            startService(intent);
        } else {
            showPermissionTipDialog("联系人");
        }
    }

    /**
     * Back handling order: close the sort overlay, otherwise the category overlay, otherwise pop
     * the netdisk back stack, otherwise run the double-press exit check.
     */
    @Override
    public void onBackPressed() {
        if (sortFrame.isShown()) {
            sortFrame.setVisibility(View.GONE);
        } else if (categoryFrame.isShown()) {
            categoryFrame.setVisibility(View.GONE);
        } else {
            boolean processed = false;
            if (tabController != null && tabController.isNetdiskSelected()) {
                NetdiskContainerFragment netdiskFragment = tabController.getNetdiskFragment();
                if (netdiskFragment != null) {
                    processed = netdiskFragment.popBackStack();
                }
            }
            if (!processed) {
                // a second back press within two seconds sends the app to the background
                System.arraycopy(backPressTimestamps, 1, backPressTimestamps, 0, backPressTimestamps.length - 1);
                backPressTimestamps[backPressTimestamps.length - 1] = SystemClock.uptimeMillis();
                if (backPressTimestamps[0] > backPressTimestamps[backPressTimestamps.length - 1] - 2000L) {
                    // moveTaskToBack sends the task to the background instead of finishing this
                    // activity.
                    moveTaskToBack(true);
                } else {
                    UiUtil.showShortToastRes(R.string.exit_tip);
                }
            }
        }
    }

    /**
     * File buttons act only while the netdisk tab is selected; other view ids fall through and do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_by_other_btn: {
                if (tabController != null && tabController.isNetdiskSelected()) {
                    tabController.getNetdiskFragment().openWithOtherApp();
                }
                break;
            }
            case R.id.share_family_btn: {
                if (tabController != null && tabController.isNetdiskSelected()) {
                    tabController.getNetdiskFragment().shareToFamily();
                }
                break;
            }
            case R.id.share_btn: {
                if (tabController != null && tabController.isNetdiskSelected()) {
                    tabController.getNetdiskFragment().shareSelected();
                }
                break;
            }
            case R.id.copy_btn: {
                if (tabController != null && tabController.isNetdiskSelected()) {
                    tabController.getNetdiskFragment().copySelected();
                }
                break;
            }
            case R.id.file_property_btn: {
                if (tabController != null && tabController.isNetdiskSelected()) {
                    tabController.getNetdiskFragment().showProperties();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger2.debug("使用离线模式：" + ArsCloudApplication.isDebugMode);
        sortFrame = findView(R.id.sort_frame);
        categoryFrame = findView(R.id.category_frame);

        // Touching either overlay hides both of them and consumes the touch, so it does not reach
        // the views below.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortFrame.setVisibility(View.GONE);
                categoryFrame.setVisibility(View.GONE);
                return true;
            }
        };
        sortFrame.setOnTouchListener(onTouchListener);
        categoryFrame.setOnTouchListener(onTouchListener);

        subscribeEvents();

        Logger2.info("mainActivity------life-----savedInstanceState=" + savedInstanceState);
        // Must exist before onStart, which calls updateTipVisibility and so getUnreadCount.
        transferManager = new InviteMessageRepository();
        ServiceChatManager.getInstance().syncFriends();
        // onDestroy removes this listener again.
        EventDispatcher.getInstance().addListener(this);
        // Saved state takes precedence over intent extras, so a recreated activity keeps its
        // original bundle.
        mainBundle = savedInstanceState != null ? savedInstanceState.getBundle("mainbundle") : getIntent().getExtras();
        initTabs(savedInstanceState, mainBundle);
        // Backup, core and log upload services start each time this activity is created.
        startBackupServices();

        Intent intent = new Intent(this, ArsService.class);
        startService(intent);

        intent = new Intent(this, LogUploadService.class);
        startService(intent);

        registerNetworkCallback();

        // Paired with removeListener in onDestroy.
        ForegroundTracker.getInstance(getApplication()).addListener(ArsCloudApplication.getInstance().getAppLockListener());

        showFirstBackupDialog();

        // An exception while reading the device info or starting the version check is logged and
        // does not stop onCreate.
        try {
            if ("1".equals(BackupPreferences.getInstance().getDevice().user_is_admin)) {
                checkDeviceVersion(); // 检测是否有设备更新
            }
        } catch (Exception e) {
            Logger2.warn(e.getMessage());
        }

        // The static flag limits the app update check to once per process: the first MainActivity
        // schedules it after 6 seconds, and later instances skip it.
        if (!ArsCloudApplication.isAppVisible) {
            ArsCloudApplication.isAppVisible = true;
            // A single dummy item delayed by 6 seconds and then observed on the main thread
            // triggers checkAppUpdate.
            checkUpdateSubscription = Flowable.just(Integer.valueOf(0))
                    .subscribeOn(Schedulers.io())
                    .delay(6L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Logger2.warn("checkUpdate");
                            checkAppUpdate();
                        }
                    });
        }

        NetworkUngelivableReceiver.getInstance().notifyNetworkState();
        // A pending intent stored on the application is started once and then cleared, so a later
        // creation does not start it again.
        if (ArsCloudApplication.pendingIntent != null) {
            startActivity(ArsCloudApplication.pendingIntent);
            ArsCloudApplication.pendingIntent = null;
        }
    }

    /**
     * Undoes the onCreate registrations: RxBus disposables, both request subscriptions, the
     * dispatcher and foreground listeners, and the network callback.
     */
    @Override
    protected void onDestroy() {
        Logger2.info("ManActivity onDestroy");
        clearDisposables();
        if (checkUpdateSubscription != null && !checkUpdateSubscription.isDisposed()) {
            checkUpdateSubscription.dispose();
        }

        if (versionSubscription != null && !versionSubscription.isDisposed()) {
            versionSubscription.dispose();
        }

        EventDispatcher.getInstance().removeListener(this);
        ForegroundTracker.getInstance(getApplication()).removeListener(ArsCloudApplication.getInstance().getAppLockListener());

        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        connectivityManager = null;
        super.onDestroy();
    }

    /**
     * A chat command extra selects the chat tab. A path extra hides the netdisk tab, marks the
     * netdisk task to be cleared, stores the path and selects the netdisk tab. Any other intent
     * finishes this instance and starts the intent again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger2.info("ManActivity onNewIntent");
        if (intent.getParcelableExtra("bundle_key_from_huanxin_cmd_message") != null) {
            super.onNewIntent(intent);
            if (tabController != null) {
                tabController.selectChatTab();
            }
        } else if (intent.getStringExtra("bundle_key_from_jump_to_path") != null) {
            if (tabController != null) {
                String extra = intent.getStringExtra("bundle_key_from_jump_to_path");
                tabController.hideTab(R.id.tab_item_netdisk_view);
                NetdiskContainerFragment.needToClearTask.set(true);
                NetdiskContainerFragment.setPendingPath(extra);
                tabController.selectNetdiskTab();
            }
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar home button behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts transfers when the activity returns, if a PcsId exists; unlike the network
     * callback, it does not check login.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger2.log("MainActivity", "通知Transmitter尝试继续任务。");
        if (AccountPreferences.getInstance().hasPcsId()) {
            Transmitter.getInstance().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Mirrors onCreate: the main bundle is stored under "mainbundle", and the tab controller adds
     * its own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mainBundle != null) {
            outState.putBundle("mainbundle", mainBundle);
        }
        if (tabController != null) {
            tabController.saveState(outState);
        }
    }

    /**
     * The chat badge is recomputed each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        updateTipVisibility();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
