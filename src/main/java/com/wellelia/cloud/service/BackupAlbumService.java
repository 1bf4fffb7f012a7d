/*
 * Uploads new album photos and videos for each photo backup folder of the logged-in private cloud.
 * onHandleIntent takes the hardware id from the intent and goes on only when it equals the stored
 * id and both cloud logins are present; it then loads the photo backup records keyed by folder,
 * starts a FileWatcher on each folder and runs backupAlbum. For each folder backupAlbum finds the
 * last backup time, stored or fetched from the server while the worker blocks, scans for newer
 * images and videos, checks the hardware id again, queues the files with the Transmitter task
 * manager and saves the newest modification time. Both auto-backup switches must be on.
 */
package com.wellelia.cloud.service;

import android.content.Intent;
import android.text.TextUtils;

import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.domain.backup.BackupFileTime;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.observer.FileWatcher;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.BackupFileTimeGetRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.BackupItem;
import com.wellelia.cloud.util.Logger2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Scans the backed-up album folders for new photos and videos and queues them for upload.
 */
public class BackupAlbumService extends ArsIntentService {

    /**
     * Taken from the current intent; compared with the stored id before loading and again before
     * each folder is queued.
     */
    String hardwareId;

    /**
     * Newest modification time from the last scanNewMediaFiles call, or that call's backupTime
     * when nothing newer was found; backupAlbum saves it right after the scan.
     */
    private long lastBackupTime;

    private BackupRepository backupManager;

    /**
     * Photo backup records keyed by absolute folder path, filled by loadBackupBeans.
     */
    private Map<String, BackupBean> backupBeans = new HashMap<>();

    public BackupAlbumService() {
        super("BackupAlbumService");
    }

    public BackupAlbumService(String name) {
        super(name);
    }

    /**
     * A nonzero stored time is returned as is; otherwise the server is asked for this path and
     * type and the call blocks until a callback answers. Each callback releases the semaphore
     * once, and an empty list, failure or error leaves the result at 0, so the scan then takes
     * every media file.
     */
    private long fetchLastBackupTime(final String path, long backupTime, String fileType) {
        if (backupTime != 0) {
            return backupTime;
        }
        // One-element array so the anonymous callback can write the result.
        final long[] backupPicTime = {0};
        final Semaphore semaphore = new Semaphore(0);
        List<Map<String, String>> paths = new ArrayList<>();
        Map<String, String> tmp = new HashMap<>();
        tmp.put("type", fileType);
        tmp.put("path", path);
        paths.add(tmp);

        RetrofitClient.getLocalSecure().execute(null, new BackupFileTimeGetRequest(paths), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                BackupFileTime data = (BackupFileTime) response.getData();
                if (data != null) {
                    String eventName, eventMsg;
                    if (data.getList() == null || data.getList().isEmpty()) {
                        Logger2.info("获取备份时间为空");
                        Logger2.info("获取备份时间路径" + path);
                        eventName = "backup 获取备份时间为空：";
                        eventMsg = "";
                    } else {
                        // Only the first entry's time is used, parsed as a long.
                        backupPicTime[0] = Long.parseLong(data.getList().get(0).getTime());
                        Logger2.info("获取备份时间成功" + backupPicTime[0]);
                        Logger2.info("获取备份时间路径" + path);
                        eventName = "backup 获取备份时间成功：";
                        eventMsg = "" + backupPicTime[0];
                    }
                    Logger2.log(eventName, eventMsg);
                    Logger2.log("backup 获取备份时间路径：", path);
                }
                semaphore.release();
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                Logger2.log("backup 获取备份时间失败：", "code:" + code + " msg:" + msg);
                Logger2.log("backup 获取备份时间路径：", path);
                semaphore.release();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Logger2.log("backup 获取备份时间错误：", e.getMessage());
                Logger2.log("backup 获取备份时间路径：", path);
                semaphore.release();
            }
        });
        // An interrupt ends the wait early and returns whatever was set so far, 0 unless the
        // callback already wrote.
        try {
            semaphore.acquire();
            Logger2.info("获取备份时间结束");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return backupPicTime[0];
    }

    /**
     * True when the user has left the public cloud or has no private cloud id; the reason is
     * logged.
     */
    private boolean shouldStopBackup() {
        String reason = null;
        if (!AppPreferences.getInstance().isLoggedIn()) {
            reason = "已退出公有云";
        } else if (!AccountPreferences.getInstance().hasPcsId()) {
            reason = "已退出私有云";
        }
        if (!TextUtils.isEmpty(reason)) {
            Logger2.log("backup " + reason + "：", "停止备份");
            return true;
        }
        return false;
    }

    private void backupAlbum() {
        Logger2.log("BackupService backupAlbum start backupTime:" + lastBackupTime);
        Logger2.log("backup 相册扫描时间：", "" + lastBackupTime);

        boolean backup = BackupPreferences.getInstance().isAutoBackup();
        boolean backup_pic = BackupPreferences.getInstance().isAutoBackupAlbum();

        Logger2.log("backup 检测自动备份开关状态：", "" + backup);
        Logger2.log("backup 检测相册自动备份开关状态：", "" + backup_pic);

        if (!backup || !backup_pic) {
            return;
        }

        // A hardware id mismatch ends the whole run, so later folders are not queued either.
        for(Map.Entry<String, BackupBean> entry : this.backupBeans.entrySet()) {
            long picBackTime = fetchLastBackupTime(entry.getKey(), entry.getValue().getPhoto_update(), "pic");
            Logger2.log("backup 获取上次文件备份时间的目录：", entry.getKey());
            Logger2.log("backup 获取上次文件备份时间：", "" + picBackTime);

            List<BackupItem> items = scanNewMediaFiles(entry.getKey(), entry.getValue().getBucket_id(), picBackTime);

            // Checked after the scan, which may have waited on the network, so files are not
            // queued once the device has switched or logged out.
            if(!hardwareIdMatches()) {
                Logger2.logWarning("backup", "当前登录的私有云hardwareId 不匹配");
                return;
            }

            Transmitter.getInstance().getTaskManager().addTasks(items);
            // Saves this folder's scan result, so the next run only picks files modified later.
            this.backupManager.updateBackup(lastBackupTime, entry.getValue(), BackupRepository.BackupType.photo);
        }
    }

    private String currentHardwareId() {
        if (shouldStopBackup()) {
            return null;
        }
        return BackupPreferences.getInstance().getHardwareId();
    }

    /**
     * False when no id was given or when shouldStopBackup makes currentHardwareId return null.
     */
    private boolean hardwareIdMatches() {
        return (this.hardwareId != null && hardwareId.equals(currentHardwareId()));
    }

    /**
     * A record pointing at a file is filed under its parent, e.g. /sdcard/DCIM/Camera/a.jpg maps
     * to /sdcard/DCIM/Camera. Records that resolve to the same folder overwrite each other, the
     * last one kept.
     */
    private void loadBackupBeans() {
        BackupRepository repository = new BackupRepository();
        List<BackupBean> list = repository.getBackups(BackupRepository.BackupType.photo);
        for(BackupBean item : list) {
            File tmp = new File(item.getBucket_path());
            if(tmp.isDirectory()){
                backupBeans.put(tmp.getAbsolutePath(), item);
            } else {
                backupBeans.put(tmp.getParentFile().getAbsolutePath(), item);
            }
        }
    }

    /**
     * Looks only at direct children of roodDirs and keeps images and videos modified strictly
     * after backupTime. With backupTime 100 and a.jpg at 150, b.mp4 at 200 and c.jpg at 90, it
     * returns a.jpg and b.mp4 and sets lastBackupTime to 200; with no newer file lastBackupTime
     * falls back to 100.
     */
    public List<BackupItem> scanNewMediaFiles(String roodDirs,String bucket_id,final long backupTime) {
        this.lastBackupTime = 0 ;
        final List<BackupItem> mediaItems = new ArrayList<BackupItem>();
        // The filter does all the work and always returns false, so the array from listFiles is
        // empty and dropped.
        new File(roodDirs).listFiles( new FileFilter() {

            public boolean accept(File file) {
                if(!file.isDirectory()) {
                    if (file.lastModified() > backupTime) {

                        if ((MediaTypes.getMediaType(file.getAbsolutePath()) == MediaTypes.MediaType
                                .image || MediaTypes
                                .getMediaType(file.getAbsolutePath()) ==
                                MediaTypes.MediaType.video)
                                ) {
                            lastBackupTime = file.lastModified() > lastBackupTime ? file
                                    .lastModified() : lastBackupTime;
                            Logger2.log("backup" + file.getAbsolutePath(), file.lastModified() + "");
                            mediaItems.add(new BackupItem(0, file.getAbsolutePath(), bucket_id));

                        }
                    }
                }
                return false;
            }
        });



        this.lastBackupTime = this.lastBackupTime != 0 ? this.lastBackupTime : backupTime ;

        return mediaItems;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent keeps the id from the previous intent.
        if (intent != null) {
            hardwareId = intent.getStringExtra("extra_hardware_id");
        }
        if (TextUtils.isEmpty(hardwareId)) {
            Logger2.log("backup", "hardwareId is null");
            return;
        }

        if (!hardwareIdMatches()) {
            return;
        }

        // 备份相册
        this.backupManager = new BackupRepository();
        this.loadBackupBeans();
        for (String dir : backupBeans.keySet()) {
            FileWatcher.getInstance().startWatching(dir, false);
        }
        backupAlbum();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.log("backup Album Service onDestroy");
    }

}
