/*
 * Holds backup settings, device data and the PCS session for one pairing of uid and pcs id, in a
 * SharedPrefs store named from both. One lazily built instance serves callers until reset(), which
 * AccountPreferences triggers when the uid or the pcs id is replaced. The session bean and device
 * info are cached twice, as the raw JSON string and as the parsed object. Setters replace the
 * string and null the object, and getters parse the string again on next use. The three
 * backup-status setters persist the status and then post an event carrying it on RxBus.
 */
package com.wellelia.cloud.settings;

import android.text.TextUtils;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.HardDiskStatusBean;
import com.wellelia.cloud.event.Channel;
import com.wellelia.cloud.event.Mode;
import com.wellelia.cloud.event.Priority;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.SharedPrefs;

public class BackupPreferences extends SharedPrefs {

    /**
     * Null until getInstance(); reset() clears it so the next call picks up the current uid and
     * pcs id.
     */
    private static BackupPreferences instance;

    private final String deviceInfoKey = "device_info";

    private final String sessionBeanKey = "session_bean";

    private final String devInitTimeKey = "key_dev_init_time";

    private final String deskItemJsonKey = "key_desk_item_json";

    private final String hardDiskStatusKey = "key_hard_disk_status_bean";

    private final String backupPhotoCountKey = "key_backup_count_photo";
    private final String backupMusicCountKey = "key_backup_count_music";
    private final String backupFileCountKey = "key_backup_count_file";

    private final String autoBackupDialogKey = "auto_backup_dialog";

    private final String autoBackupKey = "auto_backup";

    private final String autoBackupAlbumKey = "auto_backup_album";

    private final String autoBackupMusicKey = "auto_backup_music";

    private final String autoBackupFileKey = "auto_backup_file";

    private final String autoBackupContactKey = "auto_backup_contact";

    private final String autoBackupSmsKey = "auto_backup_sms";

    private final String autoBackupCallKey = "auto_backup_call";

    private final String backupTimeKey = "backup_time";

    private final String backupAlbumTimeKey = "backup_album_time";

    private final String backupFileTimeKey = "backup_file_time";

    private final String backupMusicTimeKey = "backup_music_time";


    private final String contactBackupStatusKey = "contact_backup_status";

    private final String smsBackupStatusKey = "sms_backup_status";

    private final String callBackupStatusKey = "call_backup_status";


    private final String backupNotificationEnableKey = "backup_notification_enable";

    /**
     * Parsed objects built from deviceInfoJson and sessionBeanJson on demand; null means parse
     * again.
     */
    private DeviceBean.Device device;

    private ArsCloudSessionBean sessionBean;

    /**
     * Raw JSON as stored, where null means not read yet. A key absent from the store is therefore
     * read again on each call.
     */
    private String sessionBeanJson;

    private String deviceInfoJson;

    /**
     * Reads the store only while the cached string is null, and otherwise returns the cached
     * string.
     */
    private String loadSessionBeanJson() {
        if (sessionBeanJson == null) {
            sessionBeanJson = getStringOrNull(ArsCloudApplication.getInstance(), sessionBeanKey);
        }
        return sessionBeanJson;
    }

    private String loadDeviceInfoJson() {
        if (deviceInfoJson == null) {
            deviceInfoJson = getStringOrNull(ArsCloudApplication.getInstance(), deviceInfoKey);
        }
        return deviceInfoJson;
    }

    /**
     * The store name joins both ids, for example uid 7 and pcs id abc give "pcs_7_abc", so each
     * pairing has its own values.
     */
    private BackupPreferences(String uid, String pcsId) {
        super("pcs_" + uid + "_" + pcsId);
    }

    public static synchronized BackupPreferences getInstance() {
        if (instance == null) {
            // AccountPreferences.getInstance() throws first if no uid is recorded, so the uid
            // passed to the constructor below is non-empty.
            String pcsId = AccountPreferences.getInstance().getPcsId();

            // No pcs id means no PCS login, so this fails with IllegalStateException rather than
            // building a store for an empty id.
            if (TextUtils.isEmpty(pcsId)) {
                throw new IllegalStateException("Cannot use PCS SharePreference, PcsId is null, Please login PCS before");
            }

            instance = new BackupPreferences(AppPreferences.getInstance().getLastArsUid(), pcsId);

        }
        return instance;
    }


    public static synchronized void reset() {
        // Called from AccountPreferences.reset() and setPcsId(); the next getInstance() reads both
        // ids again.
        instance = null;
    }

    /**
     * 存入联系人备份状态
     */
    public void setContactBackupStatus(int contactBackupStatus) {
        putInt(ArsCloudApplication.getInstance(), contactBackupStatusKey, contactBackupStatus);

        // The status is written before the Priority event carrying the same int is posted, so the
        // store already holds the new value when subscribers are notified.
        RxBus.getInstance().post(new Priority(contactBackupStatus));
    }

    public void setBackupTime(long time) {
        putLong(ArsCloudApplication.getInstance(), backupTimeKey, time);
    }

    /**
     * 存入磁盘容量
     */
    public void saveHardDiskStatus(HardDiskStatusBean hardDiskStatusBean) {
        String json = JsonUtils.toJson(hardDiskStatusBean);
        putString(ArsCloudApplication.getInstance(), hardDiskStatusKey, json);
    }

    /**
     * 存入设备初始化时间
     */
    public void setDevInitTime(Long time) {
        // time is unboxed for putLong, so it must be non-null.
        putLong(ArsCloudApplication.getInstance(), devInitTimeKey, time);
    }

    /**
     * 将桌面项的Json字符串 存入SharePreference
     */
    public void setDeskItemJson(String deskItemJson) {
        putString(ArsCloudApplication.getInstance(), deskItemJsonKey, deskItemJson);
    }


    /**
     * 设置自动备份标志
     */
    public void setAutoBackup(boolean isBackup) {
        // This general flag is stored apart from the per-type flags below, and no method here ties
        // their values together.
        putBoolean(ArsCloudApplication.getInstance(), autoBackupKey, isBackup);
    }

    /**
     * 存入短信备份状态
     */
    public void setSmsBackupStatus(int smsBackupStatus) {
        putInt(ArsCloudApplication.getInstance(), smsBackupStatusKey, smsBackupStatus);

        // Same order as the contact status: persist first, then post a Channel event with the
        // value.
        RxBus.getInstance().post(new Channel(smsBackupStatus));
    }

    public void setBackupAlbumTime(long time) {
        putLong(ArsCloudApplication.getInstance(), backupAlbumTimeKey, time);
    }

    /**
     * 存入ArsCloudSessionBean的Json字符串
     */
    public void setSessionBeanJson(String sessionBeanJson) {
        Logger2.debug("putSessionBeanJson");
        // The parsed bean is dropped so that getSessionBean() parses this new JSON on its next
        // call instead of returning the old bean.
        this.sessionBeanJson = sessionBeanJson;
        this.sessionBean = null;
        putString(ArsCloudApplication.getInstance(), sessionBeanKey, this.sessionBeanJson);
    }

    /**
     * 设置自动备份相册标志
     */
    public void setAutoBackupAlbum(boolean isBackupAlbum) {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupAlbumKey, isBackupAlbum);
    }

    public String getUserId() {
        // Needs a stored session, because getSessionBean() and its userinfo are dereferenced
        // without a null check.
        return getSessionBean().getUserinfo().getId();
    }

    /**
     * 存入通话备份状态
     */
    public void setCallBackupStatus(int callBackupStatus) {
        putInt(ArsCloudApplication.getInstance(), callBackupStatusKey, callBackupStatus);

        // The call status is saved and then posted as a Mode event.
        RxBus.getInstance().post(new Mode(callBackupStatus));
    }

    public void setBackupFileTime(long time) {
        putLong(ArsCloudApplication.getInstance(), backupFileTimeKey, time);
    }

    /**
     * 设置设备相关信息
     */
    public void setDeviceInfoJson(String deviceInfoJson) {
        // Same two-level reset as setSessionBeanJson: the new string replaces the cached one and
        // the parsed device is cleared.
        this.deviceInfoJson = deviceInfoJson;
        this.device = null;
        putString(ArsCloudApplication.getInstance(), deviceInfoKey, this.deviceInfoJson);
    }

    /**
     * 设置自动备份音乐标志
     */
    public void setAutoBackupMusic(boolean isBackupMusic) {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupMusicKey, isBackupMusic);
    }

    /**
     * 获取设备初始化时间
     */
    public long getDevInitTime() {
        // 0 when no init time has been stored.
        return getLong(ArsCloudApplication.getInstance(), devInitTimeKey, 0L);
    }

    public void setBackupPhotoCount(int backupPhotoCount) {
        putInt(ArsCloudApplication.getInstance(), backupPhotoCountKey, backupPhotoCount);
    }

    public void setBackupMusicTime(long time) {
        putLong(ArsCloudApplication.getInstance(), backupMusicTimeKey, time);
    }


    /**
     * 设置用户自定义设备名
     */
    public void setUserDeviceName(String userDeviceName) {
        // Edits the cached device and writes it back as JSON. setDeviceInfoJson then nulls the
        // cache, so the next getDevice() parses the saved string. Nothing happens when no device
        // info is stored or it does not parse.
        DeviceBean.Device device = getDevice();
        if (device != null) {
            device.user_device_name = userDeviceName;
            setDeviceInfoJson(JsonUtils.toJson(device));
        }
    }

    /**
     * 设置自动备份文件标志
     */
    public void setAutoBackupFile(boolean isBackupFile) {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupFileKey, isBackupFile);
    }

    public String getDeskItemJson() {
        // Returns an empty string, not null, when nothing is stored.
        return getString(ArsCloudApplication.getInstance(), deskItemJsonKey, "");
    }


    public void setBackupMusicCount(int backupMusicCount) {
        putInt(ArsCloudApplication.getInstance(), backupMusicCountKey, backupMusicCount);
    }


    /**
     * 设置自动备份联系人标志
     */
    public void setAutoBackupContact(boolean isBackupContact) {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupContactKey, isBackupContact);
    }

    /**
     * 获取设备的硬件ID
     */
    public String getHardwareId() {
        // Returns an empty string when no device is available. The second getDevice() call hits
        // the cache filled by the first.
        return getDevice() == null ? "" : getDevice().hardware_id;
    }


    public void setBackupFileCount(int backupFileCount) {
        putInt(ArsCloudApplication.getInstance(), backupFileCountKey, backupFileCount);
    }


    /**
     * 设置自动备份短信标志
     */
    public void setAutoBackupSms(boolean isBackupSms) {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupSmsKey, isBackupSms);
    }

    public String getUserSession() {
        // Like getUserId, this requires a stored session bean.
        return getSessionBean().getUser_session();
    }

    /**
     * 设置自动备份通话记录标志
     */
    public void setAutoBackupCall(boolean isBackupCall) {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupCallKey, isBackupCall);
    }

    /**
     * 获取完整的ArsCloudSessionBean
     */
    public ArsCloudSessionBean getSessionBean() {
        // Parsed once from the cached JSON; if parsing yields null, the next call tries again.
        if (sessionBean == null) {
            Logger2.debug("getSessionBeanJson");
            sessionBean = JsonUtils.fromJson(
                    loadSessionBeanJson(), ArsCloudSessionBean.class);
        }
        return sessionBean;
    }

    /**
     * 获取设备相关信息
     */
    public DeviceBean.Device getDevice() {
        if (device == null) {
            // Same lazy parse as getSessionBean, using the device info JSON.
            device = JsonUtils.fromJson(
                    loadDeviceInfoJson(), DeviceBean.Device.class);
        }
        return device;
    }

    /**
     * 获取磁盘容量信息
     *
     * @see HardDiskStatusBean
     */
    public HardDiskStatusBean getHardDiskStatus() {
        // Not cached: each call reads and parses the JSON again, and returns null when nothing is
        // stored.
        String json = getString(ArsCloudApplication.getInstance(), hardDiskStatusKey, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            return JsonUtils.fromJson(json, HardDiskStatusBean.class);
        }
    }

    public void disableAutoBackupDialog() {
        putBoolean(ArsCloudApplication.getInstance(), autoBackupDialogKey, false);
    }

    public boolean isAutoBackupDialog() {
        // True until disableAutoBackupDialog() writes false; no method here writes true back.
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupDialogKey, true);
    }

    public boolean isAutoBackup() {
        // Every auto-backup flag defaults to off.
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupKey, false);
    }

    public boolean isAutoBackupAlbum() {
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupAlbumKey, false);
    }

    public boolean isAutoBackupMusic() {
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupMusicKey, false);
    }

    public boolean isAutoBackupFile() {
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupFileKey, false);
    }

    public boolean isAutoBackupContact() {
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupContactKey, false);
    }

    public boolean isAutoBackupSms() {
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupSmsKey, false);
    }

    public boolean isAutoBackupCall() {
        return getBoolean(ArsCloudApplication.getInstance(), autoBackupCallKey, false);
    }

    public long getBackupTime() {
        // Backup times default to 0 when never set.
        return getLong(ArsCloudApplication.getInstance(), backupTimeKey, 0);
    }

    public long getBackupAlbumTime() {
        return getLong(ArsCloudApplication.getInstance(), backupAlbumTimeKey, 0L);
    }

    public long getBackupFileTime() {
        return getLong(ArsCloudApplication.getInstance(), backupFileTimeKey, 0L);
    }

    public long getBackupMusicTime() {
        return getLong(ArsCloudApplication.getInstance(), backupMusicTimeKey, 0L);
    }

    public int getBackupPhotoCount() {
        // Counts default to -1, so a count that was never stored reads differently from a stored
        // 0.
        return getInt(ArsCloudApplication.getInstance(), backupPhotoCountKey, -1);
    }

    public int getBackupMusicCount() {
        return getInt(ArsCloudApplication.getInstance(), backupMusicCountKey, -1);
    }

    public int getBackupFileCount() {
        return getInt(ArsCloudApplication.getInstance(), backupFileCountKey, -1);
    }

}
