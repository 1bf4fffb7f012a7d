/*
 * Backs up audio files from locally registered directories. On each intent it checks the hardware
 * id passed in the extras against the stored one, loads the audio backup records into a map keyed
 * by directory, starts a watcher on each directory and then runs one pass over them. For each
 * directory the pass takes the last backup time from the record, or asks the server for it and
 * blocks until the answer arrives. It then lists the audio files changed after that time, hands
 * them to the transfer task manager and saves the newest modification time back to the repository.
 * listAudioFiles and runAudioBackup share the latestModifiedTime field, so each listing must be
 * followed by its own update before the next directory is listed.
 */
package com.wellelia.cloud.service;

import android.content.Intent;
import android.text.TextUtils;

import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.observer.FileWatcher;
import com.wellelia.cloud.domain.backup.BackupFileTime;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.media.MediaTypes.MediaType;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.BackupFileTimeGetRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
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
 * 备份服务，文件备份到共有云
 */

public class BackupAudioService extends ArsIntentService {
    private List<BackupBean> pendingBackups = new ArrayList<>();
    /**
     * Maps a directory's absolute path to its audio backup record and is filled by loadBackupDirs;
     * when two records resolve to the same directory, only the one loaded last is kept.
     */
    private Map<String, BackupBean> audioDirBackups = new HashMap<>();
    private Map<String, BackupBean> unusedBackups = new HashMap<>();
    private Map<String, Long> lastBackupTimes = new HashMap<>();
    /**
     * Created in onHandleIntent before runAudioBackup uses it to save each directory's new backup
     * time.
     */
    private BackupRepository backupStore;
    public static boolean isRunning = false;  //是否在备份
    /**
     * Newest lastModified seen by the latest listAudioFiles call, or that call's lastTime when
     * nothing newer was found; runAudioBackup reads it right after each listing.
     */
    private long latestModifiedTime;
    /**
     * Hardware id taken from the intent extra; backup only proceeds while it equals the one stored
     * in BackupPreferences.
     */
    private String hardwareId;

    public BackupAudioService() {
        super("BackupAudioService");
    }

    public BackupAudioService(String name) {
        super(name);
    }

    /**
     * 获取上次备份时间
     * 这里为什么要做同步而不在callback里，因为需要  fetchLastBackupTime(audioDir)  必须要返回时间
     * @param dir  文件或目录的绝对路径
     * @param audio_update  audio类型上次的更新时间
     * @param type  audio类型 = "music" , 文件类型 = "other" 两种
     * @return 上次备份时间，获取失败时为0
     */
    private long fetchLastBackupTime(String dir, long audio_update, String type) {

        // A non-zero time stored in the record is used as is, so the server is only asked when the
        // record has none.
        if (audio_update != 0) {
            return audio_update;
        }

        // One-element array so the anonymous callback can write the result; it stays 0 if the
        // server returns no data, an empty list, a failure or an error.
        final long[] time = {0};

        // Zero permits: the acquire below blocks until a callback releases, turning the
        // asynchronous request into a blocking call.
        Semaphore semaphore = new Semaphore(0);

        // The request carries a single entry of type and path, so only the first item of the
        // response list is read.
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
                        // The time comes back as a string and is parsed as a long, e.g. "1500"
                        // becomes 1500.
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
                // Released also when the data is null, so the waiting thread resumes on that path
                // too.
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

        // If the wait is interrupted, the stack trace is printed and whatever value was already
        // written (0 if none) is returned.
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
        // Checked first: a logged-out app stops backup regardless of the private cloud account
        // state.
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

    /**
     * Runs one backup pass over audioDirBackups; both the general auto-backup switch and the music
     * switch must be on, otherwise nothing is fetched or queued.
     */
    private void runAudioBackup() {
        boolean autoBackup = BackupPreferences.getInstance().isAutoBackup();
        boolean autoBackupMusic = BackupPreferences.getInstance().isAutoBackupMusic();
        Logger2.log("backup \u68c0\u6d4b\u81ea\u52a8\u5907\u4efd\u5f00\u5173\u72b6\u6001\uff1a", autoBackup + "");
        Logger2.log("backup \u68c0\u6d4b\u97f3\u4e50\u81ea\u52a8\u5907\u4efd\u5f00\u5173\u72b6\u6001\uff1a", autoBackupMusic + "");

        if (!autoBackup) {
            return;
        }

        if (!autoBackupMusic) {
            return;
        }

        for (Map.Entry<String, BackupBean> entry : audioDirBackups.entrySet()) {
            // Blocks per directory until the time is known; with a stored audio_update of 0 this
            // is a server round trip.
            long lastTime = fetchLastBackupTime(entry.getKey(), entry.getValue().getAudio_update(), "music"); //获取上次文件备份时间
            Logger2.log("backup \u83b7\u53d6\u4e0a\u6b21\u6587\u4ef6\u5907\u4efd\u65f6\u95f4\u7684\u76ee\u5f55\uff1a", entry.getKey());
            Logger2.log("backup \u83b7\u53d6\u4e0a\u6b21\u6587\u4ef6\u5907\u4efd\u65f6\u95f4\uff1a", lastTime + "");

            List<BackupItem> audios = listAudioFiles(entry.getKey(), entry.getValue().getBucket_id(), lastTime);

            // Checked after listing and before queuing, so a logout or hardware id change during
            // the slow steps stops the pass; returning here also skips every remaining directory
            // and leaves their stored times unchanged.
            if (!isHardwareIdMatching()) {
                Logger2.warn("backup", "\u5f53\u524d\u767b\u5f55\u7684\u79c1\u6709\u4e91hardwareId \u4e0d\u5339\u914d");
                return;
            }


            Transmitter transmitter = Transmitter.getInstance();
            transmitter.getTaskManager().addTasks(audios);
            // Must follow listAudioFiles for the same entry, since the next listing overwrites
            // latestModifiedTime; with no newer files it writes back lastTime unchanged.
            backupStore.updateBackup(latestModifiedTime, entry.getValue(), BackupRepository.BackupType.audio);
        }
    }

    /**
     * Returns null when backup must stop, which makes isHardwareIdMatching false.
     */
    private String currentHardwareId() {
        if (shouldStopBackup()) {
            return null;
        }

        return BackupPreferences.getInstance().getHardwareId();
    }

    private boolean isHardwareIdMatching() {

        // The stored field is the receiver of equals, so a null from currentHardwareId simply
        // gives false.
        return hardwareId != null && hardwareId.equals(currentHardwareId());
    }

    private void loadBackupDirs() {
        // Reads the audio records through a fresh repository instance rather than backupStore.
        for (BackupBean backupBean : new BackupRepository().getBackups(BackupRepository.BackupType.audio)) {
            File backupFile = new File(backupBean.getBucket_path());
            // A record path that is not an existing directory (a file, or a path that does not
            // exist) is keyed by its parent directory, so the whole parent is scanned.
            if (backupFile.isDirectory()) {
                audioDirBackups.put(backupFile.getAbsolutePath(), backupBean);  //添加到put
            } else {
                audioDirBackups.put(backupFile.getParentFile().getAbsolutePath(), backupBean);
            }
        }
    }

    /**
     * 列出文件夹下lastTime之后更新过的音频文件（不含子文件夹）
     *
     * @param dir 文件夹路径
     * @param bucketId 当前要备份的文件夹id
     * @param lastTime 上次备份时间
     * @return 要备份的音频文件
     */
    public List<BackupItem> listAudioFiles(String dir, final String bucketId, final long lastTime) {
        // Reset before listing so the value reflects this directory only.
        latestModifiedTime = 0;
        final List<BackupItem> audios = new ArrayList<BackupItem>();
        // The filter does the collecting itself and always returns false, so the returned array is
        // empty and only the side effects on audios and latestModifiedTime matter; subfolders are
        // not entered.
        File[] files = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Strictly newer than lastTime: a file modified exactly at the saved time is not
                // backed up again.
                if (!file.isDirectory() && file.lastModified() > lastTime) {  //只备份lastTime时间之后更新过的文件
                    if (MediaTypes.getMediaType(file.getAbsolutePath()) == MediaType.audio) {  //如果是音频格式文件
                        latestModifiedTime = file.lastModified() > latestModifiedTime ? file.lastModified()
                                : latestModifiedTime;
                        audios.add(new BackupItem(1, file.getAbsolutePath(), bucketId));  //备份当前这个文件
                    }
                }
                return false;
            }
        });

        // Example: lastTime 1000 and audio files modified at 900, 1500 and 1200 give two items and
        // 1500; with no newer audio file the result falls back to 1000.
        latestModifiedTime = (latestModifiedTime != 0) ? latestModifiedTime : lastTime;
        return audios;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves hardwareId at whatever value it already held.
        if (intent != null){
            hardwareId = intent.getStringExtra("extra_hardware_id");
        }

        // An empty or missing id ends the intent before any repository access or watching.
        if (TextUtils.isEmpty(hardwareId)){
            Logger2.log("backup", "hardwareId is null");
            return;
        }

        if (!isHardwareIdMatching()){
            return;
        }

        // Must be created before runAudioBackup, which writes each directory's new time through
        // it.
        backupStore = new BackupRepository();
        loadBackupDirs();
        for (String dir : audioDirBackups.keySet()) {
            // Watching starts for every loaded directory even if the switches checked in
            // runAudioBackup are off.
            FileWatcher.getInstance().startWatching(dir, false);
        }
        runAudioBackup();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
