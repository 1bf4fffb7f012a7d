/*
 * Holds only static entry points around the current box. navigateAfterLogin saves the session,
 * then routes on the init code. saveSession and logout change which box is current, and
 * launchPcsList opens the box list. The current box is tracked through the pcs id in
 * AccountPreferences, which releaseCurrentPcs reads, so the calls that change it run in a fixed
 * order.
 */
package com.wellelia.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellelia.cloud.activity.LoginPCSActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.initialize.InitializeDeviceActivity;
import com.wellelia.cloud.activity.initialize.InitializePCSActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.localdb.CloudDatabase;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;

/**
 * What happens once a box (PCS) has accepted a login, and when the phone leaves a box.
 * <p>
 * After a login ({@code MobileLogin}) the box's session is saved as the current box's and the
 * next screen follows from the session's {@code initinfo.code}:
 * <ul>
 * <li>{@link #INIT_DONE} (or no initinfo): the box is ready: Main.</li>
 * <li>{@link #INIT_NONE}: a new box, never initialised: the welcome screen of the set-up
 * (InitializePCSActivity).</li>
 * <li>{@link #INIT_RUNNING}: an initialisation is under way with disk mode {@code initinfo.mode}
 * ("0" LVM, "1" RAID1): its progress screen (InitializeDeviceActivity).</li>
 * <li>{@link #INIT_LVM_ABNORMAL}: the box's LVM volume is broken: {@link LvmAbnormalDialog}.</li>
 * </ul>
 * Only the box's admin can set it up: anyone else is sent back to the box list while the box is
 * not initialised. A screen that passes a callback for a step goes there itself; without one the
 * navigator opens the screen.
 */
public class PcsLoginNavigator {

    /**
     * Values of initinfo.code. Any other value falls to the default branch and is handled like
     * INIT_DONE.
     */
    public static final int INIT_DONE = 0;
    public static final int INIT_NONE = 1;
    public static final int INIT_RUNNING = 2;
    public static final int INIT_LVM_ABNORMAL = 3;

    /** The box is ready: go on to Main. */
    public interface DoneCallback {
        void onDone();
    }

    /** The box can't be used by this user now: go back to the box list. */
    public interface Callback2 {
        void onCallback();
    }

    /** The box needs setting up: from the start (onDone) or the running one (onMode). */
    public interface InitCallback {
        void onDone();

        void onMode(String mode);
    }

    public static void navigateAfterLogin(FragmentActivity activity, ArsCloudSessionBean session,
                                          DeviceBean.Device device, DoneCallback doneCallback,
                                          Callback2 pcsListCallback, InitCallback initCallback,
                                          LvmAbnormalDialog.LvmAbnormalCallback lvmCallback) {
        // Always saved with switching set to true, so the previous box's transfers and database
        // are let go even on a new login to the same box.
        saveSession(session, device, true);

        ArsCloudSessionBean.InitinfoBean initinfo = session.getInitinfo();
        // A missing initinfo counts as a ready box, so code 0 sends the user to Main.
        int code = initinfo == null ? INIT_DONE : initinfo.getCode();
        Logger2.info("PcsLoginNavigator", "box " + device.hardware_id + " init code " + code);

        switch (code) {
            case INIT_LVM_ABNORMAL:
                // Only the dialog is shown here; where the user goes next is up to lvmCallback.
                LvmAbnormalDialog.newInstance(lvmCallback)
                        .show(activity.getSupportFragmentManager(), "dialog_lvm_abnormal");
                break;
            case INIT_NONE:
            case INIT_RUNNING:
                // user_is_admin must be the string "1"; null or any other value counts as not
                // admin, for both INIT_NONE and INIT_RUNNING.
                if (!"1".equals(device.user_is_admin)) {
                    UiUtil.showShortToast("私有云尚未初始化，请等待管理员完成初始化");
                    if (pcsListCallback != null) {
                        pcsListCallback.onCallback();
                    } else {
                        launchPcsList(activity);
                    }
                } else if (code == INIT_RUNNING) {
                    if (initCallback != null) {
                        // The callback gets the mode as the raw string, while the intent below
                        // parses it to an int, so "1" becomes 1 for RAID1.
                        initCallback.onMode(initinfo.getMode());
                    } else {
                        Intent intent = new Intent(activity, InitializeDeviceActivity.class);
                        intent.putExtra("mode", Integer.parseInt(initinfo.getMode()));
                        // NEW_TASK with CLEAR_TASK drops the login screens from the back stack, so
                        // pressing back on the next screen does not return to them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                } else {
                    if (initCallback != null) {
                        initCallback.onDone();
                    } else {
                        Intent intent = new Intent(activity, InitializePCSActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                }
                break;
            default:
                if (doneCallback != null) {
                    doneCallback.onDone();
                } else {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Makes the box the current one: its id (AccountPreferences), its device record and session
     * (BackupPreferences) and its DDNS address (pcs_ddns, and the pipe). With switching, what
     * belongs to the box used before (running transfers, its database) is let go first; a new login
     * to the same box passes false.
     */
    public static void saveSession(ArsCloudSessionBean session, DeviceBean.Device device, boolean switching) {
        // The release runs before the new id is stored, while the old box is still the current
        // one.
        if (switching) {
            releaseCurrentPcs();
        }
        AccountPreferences.getInstance().setPcsId(device.id);
        BackupPreferences preferences = BackupPreferences.getInstance();
        preferences.setDeviceInfoJson(JsonUtils.toJson(device));
        preferences.setSessionBeanJson(JsonUtils.toJson(session));

        ArsCloudSessionBean.DDNSInfo ddnsInfo = session.getDdnsinfo();
        // DDNS is written only when a domain is present. Otherwise neither the store nor the pipe
        // is touched, and the port is kept as text.
        if (ddnsInfo != null && !TextUtils.isEmpty(ddnsInfo.getDdns())) {
            DDNSBean ddns = new DDNSBean(device.hardware_id, ddnsInfo.getDdns(), String.valueOf(ddnsInfo.getPort()));
            DdnsStore.saveDdns(ddns);
            ArsPipeClient.getInstance().setDdns(ddns.getPcsId(), ddns.getPcs_ddns_domain(), ddns.getPcs_ddns_port());
        }
    }

    /**
     * Leaves the current box: stops its transfers and backups, closes its database and forgets
     * it as the current box. With clearData (the box was unbound, reset, or the user removed from
     * it) the box's settings on this phone (BackupPreferences) are deleted as well.
     */
    public static void logout(boolean clearData) {
        // With no current box there is nothing to stop, so a second logout returns here.
        if (!AccountPreferences.getInstance().hasPcsId()) {
            return;
        }
        Context context = ArsCloudApplication.getInstance();
        // The backup services are stopped first, before their box's transfers and database are
        // released.
        context.stopService(new Intent(context, BackupAudioService.class));
        context.stopService(new Intent(context, BackupAlbumService.class));
        context.stopService(new Intent(context, BackupFileService.class));
        releaseCurrentPcs();
        if (clearData) {
            BackupPreferences.getInstance().clear(context);
        }
        // This is cleared last because releaseCurrentPcs checks hasPcsId to decide whether to
        // close the database.
        AccountPreferences.getInstance().setPcsId(null);
    }

    private static void releaseCurrentPcs() {
        // peekInstance can return null, in which case there is no Transmitter to destroy.
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null) {
            transmitter.destroy();
        }
        if (AccountPreferences.getInstance().hasPcsId()) {
            CloudDatabase.getInstance().clearInstance();
        }
    }

    /** Opens the box list (LoginPCSActivity) as a new task. */
    public static void launchPcsList(Context context) {
        launchPcsList(context, 0, null);
    }

    /** Opens the box list telling it why, by the MQTT message type that ended the box session. */
    public static void launchPcsList(Context context, int mqttType) {
        launchPcsList(context, mqttType, null);
    }

    public static void launchPcsList(Context context, int mqttType, Bundle extras) {
        Intent intent = new Intent(context, LoginPCSActivity.class);
        // A type of 0 means no reason, and the box list then gets no mqtt extra.
        if (mqttType != 0) {
            intent.putExtra("mqtt", mqttType);
        }
        if (extras != null) {
            // The extras are added after mqtt, so a key named mqtt in them replaces it.
            intent.putExtras(extras);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
