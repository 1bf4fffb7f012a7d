/*
 * Keeps app-wide settings in a single SharedPrefs store named "ars_cloud", whatever account is
 * logged in. It records the last logged-in uid, which AccountPreferences uses to choose its
 * per-user store, and setting a new uid resets that instance. isLoggedIn and logout combine this
 * uid with data read through AccountPreferences. It also keeps a most-recent-first account list as
 * JSON, which addAccount cuts to at most five entries. Version, port, notification and audio
 * values are read with fixed defaults.
 */
package com.wellelia.cloud.settings;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.database.CloudDataStore;
import com.wellelia.cloud.domain.PreferenceAccount;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.SharedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences extends SharedPrefs {

    /**
     * Created on the first getInstance() call; nothing in this class sets it back to null.
     */
    private static AppPreferences instance;

    /**
     * Cached last uid, where null means not read yet. A missing stored value is therefore read
     * from the store again on each call.
     */
    private volatile String uid;

    // System
    private final String lastVersionKey = "last_version";
    private final String lastArsUidKey = "last_ars_uid";
    private final String pipePortKey = "pipe_port";
    private final String cloudVersionKey = "key_cloud_version";

    // Notifications
    private final String msgNotifySoundKey = "msg_notify_sound";
    private final String msgNotifyVibrateKey = "msg_notify_vibrate";

    // Music
    private final String audioPlayLoopModeKey = "audio_play_loop_mode";

    // Accounts
    private final String accountListKey = "accountList";


    private AppPreferences() {
        super("ars_cloud");
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            // On first creation in each process, entries under two keys are removed from the
            // store; this class reads neither key anywhere else.
            instance = new AppPreferences();
            instance.remove(ArsCloudApplication.getInstance(), "last_ars_account");
            instance.remove(ArsCloudApplication.getInstance(), "latest_ars_account");
        }

        return instance;
    }

    public void setCloudVersion(int cloudVersion) {
        putInt(ArsCloudApplication.getInstance(), cloudVersionKey, cloudVersion);
    }


    public void addAccount(PreferenceAccount account) {
        // The list is rebuilt from JSON on each call, so the account is moved by removing any
        // equal entry and inserting it at the front. For example, [A,B,C,D,E] plus C gives
        // [C,A,B,D,E]. Adding a new F gives six entries, which are cut to [F,A,B,C,D], dropping E.
        List<PreferenceAccount> accounts = getAccountList();
        // Matching uses PreferenceAccount's equals; with no match nothing is removed.
        accounts.remove(account);
        accounts.add(0, account);
        if (accounts.size() > 5) {
            accounts = accounts.subList(0, 5);
        }
        putString(ArsCloudApplication.getInstance(), accountListKey, JsonUtils.toJson(accounts));
    }

    public void setLastArsUid(String uid) {
        // The cache is updated before the store. AccountPreferences, and through it
        // BackupPreferences, is then reset so that their next getInstance() builds stores for the
        // new uid.
        this.uid = uid;
        putString(ArsCloudApplication.getInstance(), lastArsUidKey, this.uid);
        AccountPreferences.reset();
    }

    public void removeAccount(PreferenceAccount account) {
        List<PreferenceAccount> accounts = getAccountList();
        // When no entry is equal, the unchanged list is still written back.
        accounts.remove(account);
        putString(ArsCloudApplication.getInstance(), accountListKey, JsonUtils.toJson(accounts));
    }


    public void updateAccountAvatar(String account, String avatar) {
        List<PreferenceAccount> accounts = getAccountList();
        // Only the first account whose name equals the argument is changed and the list saved;
        // with no match nothing is written. Each entry's account field must be non-null, since
        // equals is called on it.
        for (PreferenceAccount acc : accounts) {
            if (acc.account.equals(account)) {
                acc.avatar = avatar;
                putString(ArsCloudApplication.getInstance(), accountListKey, JsonUtils.toJson(accounts));
                break;
            }
        }
    }


    public void setNotifySound(boolean state) {
        putBoolean(ArsCloudApplication.getInstance(), msgNotifySoundKey, state);
    }

    public void setNotifyVibrate(boolean state) {
        putBoolean(ArsCloudApplication.getInstance(), msgNotifyVibrateKey, state);
    }


    public int getAppVersionCode() {
        // Stays 0 when the package lookup throws NameNotFoundException.
        int version = 0;
        try {
            version = ArsCloudApplication.getInstance()
                    .getPackageManager()
                    .getPackageInfo(ArsCloudApplication.getInstance()
                            .getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public String getAppVersionName() {
        // Stays null when the package lookup throws.
        String version = null;
        try {
            version = ArsCloudApplication.getInstance().getPackageManager().getPackageInfo(ArsCloudApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public void setPipePort(int port) {
        // RetrofitClient is re-initialised with the new port before the port is saved, so the
        // client and the stored value agree.
        RetrofitClient.init(port);
        putInt(ArsCloudApplication.getInstance(), pipePortKey, port);
    }

    public void setAudioPlayLoopMode(int audioPlayLoopMode) {
        putInt(ArsCloudApplication.getInstance(), audioPlayLoopModeKey, audioPlayLoopMode);
    }

    public long getLastVersion() {
        return getLong(ArsCloudApplication.getInstance(), lastVersionKey, 0L);
    }

    public List<PreferenceAccount> getAccountsLimited(int max) {
        // Reads the same JSON as getAccountList but copies at most max entries, for example max 2
        // over [A,B,C] gives [A,B]. The size check comes after the add, so a max of 0 or less
        // still returns the first account when any exist.
        PreferenceAccount[] array = JsonUtils.fromJson(getStringOrNull(ArsCloudApplication.getInstance(), accountListKey), PreferenceAccount[].class);
        List<PreferenceAccount> list = new ArrayList<>();
        if (array != null) {
            for (PreferenceAccount account : array) {
                list.add(account);
                if (list.size() >= max) {
                    break;
                }
            }
        }

        return list;
    }

    public void saveLastVersion() {
        // Stores the current version code widened to long. If the lookup fails this is 0, which is
        // also the default of getLastVersion.
        putLong(ArsCloudApplication.getInstance(), lastVersionKey, getAppVersionCode());
    }

    public int getPipePort() {
        // 5499 is returned until setPipePort stores a value.
        return getInt(ArsCloudApplication.getInstance(), pipePortKey, 5499);
    }

    public int getCloudVersion() {
        return getInt(ArsCloudApplication.getInstance(), cloudVersionKey, 0);
    }

    public boolean isLoggedIn() {
        // The && chain stops at an empty uid before AccountPreferences.getInstance() is reached,
        // which would otherwise throw IllegalStateException. The username comes from the stored
        // user, and the password is the decrypted one.
        return !TextUtils.isEmpty(AppPreferences.getInstance().getLastArsUid())
                && !TextUtils.isEmpty(AccountPreferences.getInstance().getUsername())
                && !TextUtils.isEmpty(AccountPreferences.getInstance().getPassword());
    }

    public void logout() {
        // Steps that need the user's data run only while logged in. First, the three topic filters
        // built from the device id, the user id and multicastUserAllTopic() are unsubscribed
        // together. Then PCS logout runs when a pcs id exists, and last the password is
        // overwritten.
        if (AppPreferences.getInstance().isLoggedIn()) {
            List<String> list = new ArrayList<>();
            list.add(ArsMQTTClient.unicastClientWildcard(DeviceUtils.getDeviceId()));
            list.add(ArsMQTTClient.multicastUserWildcard(AccountPreferences.getInstance().getUserId()));
            list.add(ArsMQTTClient.multicastUserAllTopic());
            ArsMQTTClient.getInstance().unsubscribeAll(list);
            if (AccountPreferences.getInstance().hasPcsId()) {
                PcsLoginNavigator.logout(false);
            }
            // The uid and the saved user are left in place. What isLoggedIn returns after this
            // depends on what getPassword yields for the value stored here.
            AccountPreferences.getInstance().setPassword(null);
        }
        // Runs whether or not a login was found.
        CloudDataStore.clearInstance();
    }

    public String getLastArsUid() {
        if (uid == null) {
            uid = getStringOrNull(ArsCloudApplication.getInstance(), lastArsUidKey);
        }
        return uid;
    }

    public List<PreferenceAccount> getAccountList() {
        // Always returns a new mutable ArrayList, empty when nothing is stored or parsing yields
        // null. Callers such as addAccount can therefore edit it before writing it back.
        PreferenceAccount[] array = JsonUtils.fromJson(getStringOrNull(ArsCloudApplication.getInstance(), accountListKey), PreferenceAccount[].class);
        List<PreferenceAccount> list = new ArrayList<>();
        if (array != null) list.addAll(Arrays.asList(array));

        return list;
    }

    public boolean isNotifySound() {
        // Sound defaults to on and vibration to off.
        return getBoolean(ArsCloudApplication.getInstance(), msgNotifySoundKey, true);
    }

    public boolean isNotifyVibrate() {
        return getBoolean(ArsCloudApplication.getInstance(), msgNotifyVibrateKey, false);
    }

    public int getAudioPlayLoopMode() {
        // 3 is returned until a loop mode is stored.
        return getInt(ArsCloudApplication.getInstance(), audioPlayLoopModeKey, 3);
    }
}
