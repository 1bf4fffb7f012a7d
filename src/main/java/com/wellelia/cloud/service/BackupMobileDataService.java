/*
 * Runs one backup per start on the intent service's worker thread, with every network call made
 * blocking there. Each kind asks its server for the last backup time, reads the phone records
 * newer than that, and uploads them as JSON batches, stopping at the first failed batch. The gates
 * run in order: a matching hardware id, then the one-key switch, then the kind's own switch. Any
 * closed gate ends the start with no upload.
 */
package com.wellelia.cloud.service;

import android.content.Intent;

import com.wellelia.cloud.domain.CallLogBean;
import com.wellelia.cloud.domain.ContactBean;
import com.wellelia.cloud.domain.SmsBean;
import com.wellelia.cloud.domain.backup.BackupTimeBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.BackupTimeRequest;
import com.wellelia.cloud.retrofit.backup.CallRecordBackupRequest;
import com.wellelia.cloud.retrofit.backup.ContacterUploadRequest;
import com.wellelia.cloud.retrofit.backup.SmsBackupRequest;
import com.wellelia.cloud.retrofit.request.BaseRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.CallLogUtils;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动备份短信、通话记录、联系人
 * <p>
 * Each start names one kind in its action (BACKUP_SMS, BACKUP_CALLLOG, BACKUP_CONTACT). When the
 * one-key backup and the kind's own switch are on, the records changed since the last backup time
 * the server keeps are uploaded in batches of 200, one batch after the other: SMS and contacts to
 * the PCS, the call log to the cloud, as the backup screens do.
 */
public class BackupMobileDataService extends ArsIntentService {

    public static final String ACTION_BACKUP_SMS = "com.wellelia.cloud.action.BACKUP_SMS";
    public static final String ACTION_BACKUP_CALLLOG = "com.wellelia.cloud.action.BACKUP_CALLLOG";
    public static final String ACTION_BACKUP_CONTACT = "com.wellelia.cloud.action.BACKUP_CONTACT";

    /**
     * The upper bound on records per upload request; the last batch holds whatever is left.
     */
    private static final int BATCH_SIZE = 200;

    public BackupMobileDataService() {
        super("BackupMobileDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String hardwareId = intent.getStringExtra("extra_hardware_id");
        // Checked before the switches, so a start queued for another PCS, or after sign-out,
        // uploads nothing.
        if (!isHardwareIdMatching(hardwareId)) {
            Logger2.warn("backup", "当前登录的私有云hardwareId 不匹配");
            return;
        }
        if (!BackupPreferences.getInstance().isAutoBackup()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_BACKUP_SMS:
                if (BackupPreferences.getInstance().isAutoBackupSms()) {
                    backupSms();
                }
                break;
            case ACTION_BACKUP_CALLLOG:
                if (BackupPreferences.getInstance().isAutoBackupCall()) {
                    backupCallLogs();
                }
                break;
            case ACTION_BACKUP_CONTACT:
                if (BackupPreferences.getInstance().isAutoBackupContact()) {
                    backupContacts();
                }
                break;
            default:
                break;
        }
    }

    /**
     * False once either cloud was left or another PCS is in use.
     */
    private boolean isHardwareIdMatching(String hardwareId) {
        if (!AppPreferences.getInstance().isLoggedIn() || !AccountPreferences.getInstance().hasPcsId()) {
            return false;
        }
        // A null extra never matches, even when the saved hardware id is also null.
        return hardwareId != null && hardwareId.equals(BackupPreferences.getInstance().getHardwareId());
    }

    private void backupSms() {
        // SMS go through the local secure client to the PCS, and the backup time is read from the
        // same client.
        RetrofitClient client = RetrofitClient.getLocalSecure();
        long time = fetchBackupTime(client, BackupTimeRequest.smsType);
        if (time < 0) {
            return;
        }
        List<SmsBean> list = CallLogUtils.querySms(time);
        List<SmsBean> batch = new ArrayList<>();
        // A batch is sent when it reaches 200 records or at the last record. For example, 450
        // records are sent at i = 199, 399 and 449, with 200, 200 and 50 records. An empty list
        // sends nothing and still logs a count of 0.
        for (int i = 0; i < list.size(); i++) {
            batch.add(list.get(i));
            if (batch.size() == BATCH_SIZE || i == list.size() - 1) {
                // A failed batch ends the backup. Batches already sent stay on the server, and the
                // completion line is not logged.
                if (!send(client, new SmsBackupRequest(JsonUtils.toJson(batch)), "sms_backup")) {
                    return;
                }
                // Cleared only after a successful send, so the same list is reused for the next
                // batch.
                batch.clear();
            }
        }
        Logger2.log("backup", "短信自动备份完成：" + list.size());
    }

    private void backupContacts() {
        RetrofitClient client = RetrofitClient.getLocalSecure();
        long time = fetchBackupTime(client, BackupTimeRequest.contacterType);
        if (time < 0) {
            return;
        }
        List<ContactBean> list = CallLogUtils.queryContactsSince(time);
        List<ContactBean> batch = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            batch.add(list.get(i));
            if (batch.size() == BATCH_SIZE || i == list.size() - 1) {
                if (!send(client, new ContacterUploadRequest(JsonUtils.toJson(batch)), "contacter_up")) {
                    return;
                }
                batch.clear();
            }
        }
        Logger2.log("backup", "联系人自动备份完成：" + list.size());
    }

    private void backupCallLogs() {
        // 通话记录备份到公有云
        RetrofitClient client = RetrofitClient.getDefault();
        // Read from the cloud client, not the PCS, so the call-log time is the one the cloud
        // holds.
        long time = fetchBackupTime(client, BackupTimeRequest.callRecordType);
        if (time < 0) {
            return;
        }
        List<CallLogBean> list = CallLogUtils.queryCallLogs(time);
        List<CallLogBean> batch = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            batch.add(list.get(i));
            if (batch.size() == BATCH_SIZE || i == list.size() - 1) {
                if (!send(client, new CallRecordBackupRequest(JsonUtils.toJson(batch)), "call_record_backup")) {
                    return;
                }
                batch.clear();
            }
        }
        Logger2.log("backup", "通话记录自动备份完成：" + list.size());
    }

    /**
     * The time of the last backup of this kind, 0 when there was none, -1 when it can't be read
     * (then nothing is uploaded).
     */
    private long fetchBackupTime(RetrofitClient client, String type) {
        BaseResponse response = call(client, new BackupTimeRequest(type), "backup_time");
        // -1 rather than 0, so a failed time lookup never turns into an upload from time 0.
        if (response == null) {
            return -1;
        }
        BackupTimeBean bean = (BackupTimeBean) response.getData();
        // A reply with no data counts as no earlier backup, so the query starts from time 0.
        return bean == null ? 0L : bean.time;
    }

    private boolean send(RetrofitClient client, BaseRequest request, String tag) {
        return call(client, request, tag) != null;
    }

    /**
     * Runs the request on this worker thread; null when it fails.
     */
    private BaseResponse call(RetrofitClient client, BaseRequest request, String tag) {
        try {
            // blockingFirst waits on this worker for the first reply. An error in the stream, such
            // as an ApiException from BaseRequest, is thrown here and caught below.
            BaseResponse response = client.request(request).blockingFirst();
            // Codes outside the login-error range arrive here as normal replies, so any non-zero
            // code is treated as a failure.
            if (response.getCode() != 0) {
                Logger2.log("backup", tag + " 失败：" + response.getCode() + " " + response.getDescription());
                return null;
            }
            return response;
        } catch (Exception e) {
            Logger2.log("backup", tag + " 出错：" + e.getMessage());
            return null;
        }
    }
}
