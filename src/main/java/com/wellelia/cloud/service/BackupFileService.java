/*
 * Backs up files of any type from locally registered directories and all their subdirectories. An
 * intent carrying a hardware id that matches the stored one triggers loading the file backup
 * records into a map keyed by directory, starting a watcher on each directory and running one
 * pass. For each directory the pass uses the record's stored time or blocks on a server query for
 * it. It then walks the directory tree collecting files modified after that time, queues them on
 * the transfer task manager and saves the newest modification time. listFiles leaves its result
 * time in latestModifiedTime, which runFileBackup reads right after each call.
 */
package com.wellelia.cloud.service;

import android.content.Intent;
import android.text.TextUtils;

import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.observer.FileWatcher;
import com.wellelia.cloud.domain.backup.BackupFileTime;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.BackupFileTimeGetRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.BackupItem;
import com.wellelia.cloud.transfer.model.FileBackupItem;
import com.wellelia.cloud.util.Logger2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * 文件备份到共有云
 */

public class BackupFileService extends ArsIntentService {
    /**
     * Created in onHandleIntent just before runFileBackup, which saves each directory's time
     * through it.
     */
    private BackupRepository backupStore;
    /**
     * Package-private id from the intent extra; it is compared with the stored id before starting
     * and again for each directory.
     */
    String hardwareId;
    /**
     * Newest lastModified found by the latest listFiles call across the whole tree, or its
     * lastTime if none is newer.
     */
    private long latestModifiedTime;
    /**
     * Maps a directory's absolute path to its file backup record; a later record resolving to the
     * same directory replaces an earlier one.
     */
    private Map<String, BackupBean> fileDirBackups = new HashMap<>();

    public BackupFileService() {
        super("BackupFileService");
    }

    public BackupFileService(String name) {
        super(name);
    }

    /**
     * Returns the record's file_update when non-zero; otherwise sends one server request for this
     * path and type and blocks on a zero-permit semaphore until a callback releases it, returning
     * 0 if no time was received.
     */
    private long fetchLastBackupTime(String dir, long file_update, String type) {
        if (file_update != 0) {
            return file_update;
        }

        // Written from the callback through the array; stays 0 on null data, an empty list, a
        // failure or an error.
        final long[] time = {0};

        Semaphore semaphore = new Semaphore(0);

        List<Map<String, String>> pathList = new ArrayList<>();
        Map<String, String> ap = new HashMap<>();

        ap.put("type", type);
        ap.put("path", dir);
        pathList.add(ap);


        RetrofitClient.getLocalSecure().enqueue(null, new BackupFileTimeGetRequest(pathList), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                BackupFileTime backupFileTime = (BackupFileTime) response.getData();

                if (backupFileTime != null) {
                    if (backupFileTime.getList() != null && !backupFileTime.getList().isEmpty()) {
                        // Only the first list entry is read, matching the single path sent.
                        time[0] = Long.parseLong(backupFileTime.getList().get(0).getTime()); //获取上次文件备份时间
                        Logger2.log("\u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u6210\u529f" + time[0]);
                        Logger2.log("\u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u8def\u5f84" + dir);
                        Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u6210\u529f\uff1a", time[0] + "");
                    } else {
                        Logger2.log("\u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u4e3a\u7a7a");
                        Logger2.log("\u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u8def\u5f84" + dir);
                        Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u4e3a\u7a7a\uff1a", "");
                    }
                    Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u8def\u5f84\uff1a", dir);
                }
                // Released also when the data is null, so the blocked thread resumes.
                semaphore.release();
            }

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u5931\u8d25\uff1a", "code:" + code + " msg:" + msg);
                Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u8def\u5f84\uff1a", dir);
                semaphore.release();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u9519\u8bef\uff1a", e.getMessage());
                Logger2.log("backup \u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u8def\u5f84\uff1a", dir);
                semaphore.release();
            }
        });

        // On interruption, the stack trace is printed and whatever time is stored so far is
        // returned.
        try {
            semaphore.acquire();//挂起该线程
            Logger2.log("\u83b7\u53d6\u5907\u4efd\u65f6\u95f4\u7ed3\u675f");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        return time[0];
    }

    /**
     * 已退出公有云或私有云时返回true，停止备份
     */
    private boolean shouldStopBackup() {
        // Either a logged-out app or a missing private cloud id stops backup; both paths make
        // currentHardwareId return null.
        if (!AppPreferences.getInstance().isLoggedIn()) {
            Logger2.log("backup \u5df2\u9000\u51fa\u516c\u6709\u4e91\uff1a", "\u505c\u6b62\u5907\u4efd");
            return true;
        }

        //判断是否还在私有云空间
        if (!AccountPreferences.getInstance().hasPcsId()) {
            Logger2.log("backup \u5df2\u9000\u51fa\u79c1\u6709\u4e91\uff1a", "\u505c\u6b62\u5907\u4efd");
            return true;
        }

        return false;
    }

    private String currentHardwareId() {
        if (shouldStopBackup()) {
            return null;
        }

        return BackupPreferences.getInstance().getHardwareId();
    }

    /**
     * False when hardwareId is null, when backup must stop, or when the stored id differs.
     */
    private boolean isHardwareIdMatching() {

            return hardwareId != null && hardwareId.equals(currentHardwareId());
    }
    /**
     * Runs one pass only if both the general auto-backup switch and the file switch are on; the
     * directories are processed one after another in the map's iteration order.
     */
    private void runFileBackup() {
        boolean autoBackup = BackupPreferences.getInstance().isAutoBackup();
        boolean autoBackupFile = BackupPreferences.getInstance().isAutoBackupFile();
        Logger2.log("backup \u68c0\u6d4b\u81ea\u52a8\u5907\u4efd\u5f00\u5173\u72b6\u6001\uff1a", autoBackup + "");
        Logger2.log("backup \u68c0\u6d4b\u6587\u4ef6\u81ea\u52a8\u5907\u4efd\u5f00\u5173\u72b6\u6001\uff1a", autoBackupFile + "");

        if (!autoBackup) {
            return;
        }

        if (!autoBackupFile) {
            return;
        }

        for (Map.Entry<String, BackupBean> entry : fileDirBackups.entrySet()) {
            // Queried with type "other"; a non-zero stored file_update skips the query.
            long lastTime = fetchLastBackupTime(entry.getKey(), entry.getValue().getFile_update(), "other"); //获取上次文件备份时间
            Logger2.log("backup \u83b7\u53d6\u4e0a\u6b21\u6587\u4ef6\u5907\u4efd\u65f6\u95f4\u7684\u76ee\u5f55\uff1a", entry.getKey());
            Logger2.log("backup \u83b7\u53d6\u4e0a\u6b21\u6587\u4ef6\u5907\u4efd\u65f6\u95f4\uff1a", lastTime + "");

            List<BackupItem> files = listFiles(entry.getKey(), lastTime);


            // Checked after the possibly slow tree walk and before queuing; returning here drops
            // the listed files and skips all remaining directories.
            if (!isHardwareIdMatching()) {
                Logger2.warn("backup", "\u5f53\u524d\u767b\u5f55\u7684\u79c1\u6709\u4e91hardwareId \u4e0d\u5339\u914d");
                return;
            }


            Transmitter transmitter = Transmitter.getInstance();
            transmitter.getTaskManager().addTasks(files);
            // latestModifiedTime was set by the listFiles call for this entry and is overwritten
            // on the next pass. This write must stay after that listing.
            backupStore.updateBackup(latestModifiedTime, entry.getValue(), BackupRepository.BackupType.file);
        }
    }

    /**
     * Keys each record by its directory, or by the parent when the record path is not an existing
     * directory, so a file record scans its whole parent tree.
     */
    private void loadBackupDirs() {
        for (BackupBean backupBean : new BackupRepository().getBackups(BackupRepository.BackupType.file)) {
            File backupFile = new File(backupBean.getBucket_path());
            if (backupFile.isDirectory()) {
                    fileDirBackups.put(backupFile.getAbsolutePath(), backupBean);
            } else {
                    fileDirBackups.put(backupFile.getParentFile().getAbsolutePath(), backupBean);
            }
        }
    }

    /**
     * 递归列出文件夹及其子文件夹下lastTime之后更新过的文件
     */
    public List<BackupItem> listFiles(String dir, final long lastTime) {
        // Reset so the value reflects only this call's tree.
        latestModifiedTime = 0;
        final List<BackupItem> files = new ArrayList<>();
        final LinkedList<File> subDir = new LinkedList<>();
        // The filter returns true only for directories, so listFiles yields the direct subfolders
        // while newer files are added to the list as a side effect.
        File[] dirItems = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Directories are kept regardless of time so their contents are still examined.
                if (file.isDirectory())
                    return true;

                // Strictly greater: a file modified exactly at lastTime is skipped.
                if (file.lastModified() > lastTime) {
                    latestModifiedTime = file.lastModified() > latestModifiedTime ? file.lastModified()
                            : latestModifiedTime;
                    files.add(new FileBackupItem(file.getAbsolutePath()));
                }
                return false;
            }
        });

        // listFiles gives null when dir is not a readable directory; then only the empty list and
        // lastTime come back.
        if (dirItems != null && dirItems.length > 0)
            subDir.addAll(Arrays.asList(dirItems));
        // Breadth-first walk: removeFirst takes the oldest queued folder and its subfolders go to
        // the end, so nesting depth needs no recursion.
        while (!subDir.isEmpty()) {
            // Same value as lastTime, so every folder is filtered with the same rules as the top
            // level.
            final long currentTime = lastTime;
            File[] nextSubDirs = subDir.removeFirst().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory())
                        return true;
                    if (file.lastModified() > currentTime) {
                        latestModifiedTime = file.lastModified() > latestModifiedTime ? file.lastModified()
                                : latestModifiedTime;
                        files.add(new FileBackupItem(file.getAbsolutePath()));
                    }
                    return false;
                }
            });

            // A null result for an unreadable folder adds nothing, and the walk continues with the
            // rest.
            if (nextSubDirs != null && nextSubDirs.length > 0)
                subDir.addAll(Arrays.asList(nextSubDirs));
        }
        // Example: lastTime 1000, a root file at 1500 and a file two folders down at 1800 give two
        // items and 1800; if nothing is newer, 1000 is kept so the saved time does not drop to 0.
        latestModifiedTime = (latestModifiedTime != 0) ? latestModifiedTime : lastTime;
        return files;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A null intent keeps whatever hardwareId was set before.
            hardwareId = intent.getStringExtra("extra_hardware_id");
        }

        // Nothing is loaded or watched without an id.
        if (TextUtils.isEmpty(hardwareId)) {
            Logger2.log("backup", "hardwareId is null");
            return;
        }

        if (!isHardwareIdMatching()) {
            return;
        }

        // Must exist before runFileBackup saves times through it.
        backupStore = new BackupRepository();
        loadBackupDirs();
        for (String dir : fileDirBackups.keySet()) {
            // Watching starts for every loaded directory, with true passed here, before and
            // regardless of the backup switches.
            FileWatcher.getInstance().startWatching(dir, true);
        }
        runFileBackup();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
