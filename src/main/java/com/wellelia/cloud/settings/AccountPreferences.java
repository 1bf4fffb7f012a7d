/*
 * Holds per-user settings and session data for the logged-in account in a SharedPrefs store whose
 * name is built from the uid that AppPreferences reports when the instance is created. One lazily
 * created instance serves all callers until reset() drops it, which also drops the
 * BackupPreferences instance that depends on this uid and on the pcs id. The user, session and pcs
 * id are kept in volatile fields: setters fill them before persisting, and getters fill them from
 * the store on first read. The password is stored encrypted by AesCrypto and decrypted on read.
 * Other values are read straight from the store with fixed defaults.
 */
package com.wellelia.cloud.settings;

import android.text.TextUtils;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.SharedPrefs;

public class AccountPreferences extends SharedPrefs {

    /**
     * Built on the first getInstance() call and set back to null by reset(), so the next call
     * rebuilds it for whatever uid is current then.
     */
    private static AccountPreferences instance;

    private final String passwordKey = "password";
    private final String userKey = "user";
    private final String arsSessionKey = "ars_session";
    private final String pcsIdKey = "pcs_id";

    // AppLock
    private final String appLockEnabledKey = "app_lock_enabled";
    private final String appLockPasswordKey = "app_lock_password";
    private final String appLockTimeoutKey = "app_lock_timeout";
    private final String appLockTimeoutTextKey = "app_lock_timeout_text";

    // Transfer & backup
    private final String transWithoutWifiKey = "trans_without_wifi";
    private final String backupWithoutWifiKey = "backup_without_wifi";

    private final String shareCircleTokenKey = "share_circle_token";
    private final String shareCircleShowTypeKey = "share_circle_show_type";
    private final String fileShowByKey = "file_show_by";
    private final String fileSortByKey = "file_sort_by";
    private final String pathDownloadKey = "path_download";


    /**
     * Caches for stored values, where null means not loaded yet. A key that is absent from the
     * store is therefore looked up again on every get.
     */
    private volatile String pcsIdCache;

    private volatile String arsSessionCache;

    /**
     * saveUser puts the very object it was given here, not one re-read from the JSON it writes.
     */
    private volatile DeviceBean.User userCache;

    /**
     * The store name is "user_" plus the uid, for example uid 42 gives "user_42", so each uid
     * reads and writes under its own name.
     */
    private AccountPreferences(String uid) {
        super("user_" + uid);
    }

    public static synchronized AccountPreferences getInstance() {

        if (instance == null) {

            // Read only when no instance exists. A later uid change has no effect until reset()
            // runs, which AppPreferences.setLastArsUid does.
            String uid = AppPreferences
                    .getInstance()
                    .getLastArsUid();

            // A null or empty uid means no login has been recorded, so this fails fast with
            // IllegalStateException instead of building a store named "user_null" or "user_".
            if (TextUtils.isEmpty(uid)) {
                throw new IllegalStateException("Cannot use Account SharePreference, Please login before.");
            }

            instance = new AccountPreferences(uid);
        }
        return instance;
    }


    public static synchronized void reset() {
        instance = null;

        // BackupPreferences names its store from this uid and the pcs id read through this class,
        // so its instance is dropped as well.
        BackupPreferences.reset();
    }

    public void setAppLockTimeout(int appLockTimeout) {
        putInt(ArsCloudApplication.getInstance(), appLockTimeoutKey, appLockTimeout);
    }


    public void saveUser(DeviceBean.User user) {
        userCache = user;
        putString(ArsCloudApplication.getInstance(), userKey, JsonUtils.toJson(user));
    }

    public void setPassword(String password) {
        // Stored only in encrypted form; getPassword applies the matching decrypt.
        password = AesCrypto.encrypt(password, null, null);
        putString(ArsCloudApplication.getInstance(), passwordKey, password);
    }


    public void setAppLockEnabled(boolean appLockEnabled) {
        putBoolean(ArsCloudApplication.getInstance(), appLockEnabledKey, appLockEnabled);
    }

    public void setShareCircleShowType(int shareCircleShowType) {
        putInt(ArsCloudApplication.getInstance(), shareCircleShowTypeKey, shareCircleShowType);
    }

    public void setArsSession(String arsSession) {
        arsSessionCache = arsSession;
        putString(ArsCloudApplication.getInstance(), arsSessionKey, arsSession);
    }

    public void setTransWithoutWifi(boolean withoutWifi) {
        putBoolean(ArsCloudApplication.getInstance(), transWithoutWifiKey, withoutWifi);
    }

    public String getUserId() {
        // Needs a saved user, because the field is read directly from whatever getUser() returns.
        return getUser().id;
    }


    public void setFileSortBy(int fileSortBy) {
        putInt(ArsCloudApplication.getInstance(), fileSortByKey, fileSortBy);
    }

    public void setPcsId(String pcsId) {
        // The cache is set first, and the same value is then persisted.
        pcsIdCache = pcsId;
        putString(ArsCloudApplication.getInstance(), pcsIdKey, pcsIdCache);
        // The BackupPreferences store name contains the pcs id, so that instance is dropped and
        // rebuilt with the new id on its next getInstance().
        BackupPreferences.reset();
    }

    public void setFileShowBy(int fileShowBy) {
        putInt(ArsCloudApplication.getInstance(), fileShowByKey, fileShowBy);
    }


    public void setAppLockPassword(String password) {
        putString(ArsCloudApplication.getInstance(), appLockPasswordKey, password);
    }

    public boolean hasPcsId() {
        // True only for a non-null, non-empty id, whether it comes from the cache or from the
        // store.
        return !TextUtils.isEmpty(getPcsId());
    }

    public String getUsername() {
        return getUser().username;
    }

    public void setAppLockTimeoutText(String appLockTimeoutText) {
        putString(ArsCloudApplication.getInstance(), appLockTimeoutTextKey, appLockTimeoutText);
    }


    public String getPassword() {

        // An absent key gives null, which is returned as is without decrypting.
        String password = getStringOrNull(ArsCloudApplication.getInstance(), passwordKey);

        if (password == null) return null;

        return AesCrypto.decrypt(password, null, null);
    }


    public void setShareCircleToken(String shareCircleToken) {
        putString(ArsCloudApplication.getInstance(), shareCircleTokenKey, shareCircleToken);
    }

    public DeviceBean.User getUser() {
        if (userCache == null) {
            // Parsed once and then kept. If the parse yields null, the cache stays null and the
            // next call parses again.
            userCache = JsonUtils.fromJson(getStringOrNull(ArsCloudApplication.getInstance(), userKey), DeviceBean.User.class);
        }
        return userCache;
    }

    public String getArsSession() {
        if (arsSessionCache == null)
            arsSessionCache = getStringOrNull(ArsCloudApplication.getInstance(), arsSessionKey);
        return arsSessionCache;
    }

    public String getPcsId() {
        if (pcsIdCache == null)
            pcsIdCache = getStringOrNull(ArsCloudApplication.getInstance(), pcsIdKey);
        return pcsIdCache;
    }

    public String getAppLockPassword() {
        return getStringOrNull(ArsCloudApplication.getInstance(), appLockPasswordKey);
    }

    public boolean isAppLockEnabled() {
        return getBoolean(ArsCloudApplication.getInstance(), appLockEnabledKey, false);
    }

    public int getAppLockTimeout() {
        return getInt(ArsCloudApplication.getInstance(), appLockTimeoutKey, 0);
    }

    public String getAppLockTimeoutText() {
        return getString(ArsCloudApplication.getInstance(), appLockTimeoutTextKey, "");
    }

    public boolean isTransWithoutWifi() {
        return getBoolean(ArsCloudApplication.getInstance(), transWithoutWifiKey, false);
    }

    public boolean isBackupWithoutWifi() {
        return getBoolean(ArsCloudApplication.getInstance(), backupWithoutWifiKey, false);
    }

    public String getNickname() {
        return getUser().nickname;
    }


    public int getShareCircleShowType() {
        // With nothing stored this returns 16387; a stored value replaces it completely.
        return getInt(ArsCloudApplication.getInstance(), shareCircleShowTypeKey, 16384 + 3);
    }

    public int getFileSortBy() {
        return getInt(ArsCloudApplication.getInstance(), fileSortByKey, 12288 + 1);
    }

    public int getFileShowBy() {
        return getInt(ArsCloudApplication.getInstance(), fileShowByKey, 16384 + 1);
    }

    public String getPathDownload() {
        // The default from PathUtils.getCurrentUserDir() is computed on every call, even when a
        // path is stored, because it is evaluated as an argument before getString runs.
        return getString(ArsCloudApplication.getInstance(), pathDownloadKey, PathUtils.getCurrentUserDir());
    }

    public String getShareCircleToken() {
        // Null when no token has been stored.
        return getString(ArsCloudApplication.getInstance(), shareCircleTokenKey, null);
    }

}
