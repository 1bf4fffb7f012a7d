/*
 * Holds the transfer services of the logged-in account as a process-wide singleton. Construction
 * builds a DatabaseManager from the config's username and access token, then the two stores over
 * it, then the task, upload and preview managers, each of which receives this instance back. start
 * queues a TransferRestorer on a main-looper Handler. initialize wires two listeners: a file
 * listener that passes each reported file path to MediaScannerService, and a percent listener
 * that, for the values 0, 1 and 2 (pic, music and other), reports backup folder times and backup
 * totals to the server on an RxJava io thread. destroy stops the managers and clears the static
 * reference, so the next getInstance builds a fresh instance.
 */
package com.wellelia.cloud.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.domain.backup.BackupFileCount;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.backup.BackupFileCountGetRequest;
import com.wellelia.cloud.retrofit.backup.BackupFileCountSetRequest;
import com.wellelia.cloud.retrofit.backup.BackupFileTimeSetRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.db.BackupDbHelper;
import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.listener.FileListener;
import com.wellelia.cloud.transfer.listener.PercentListener;
import com.wellelia.cloud.transfer2.DownloadFacade;
import com.wellelia.cloud.transfer2.ItemLoader;
import com.wellelia.cloud.transfer2.PreviewUploader;
import com.wellelia.cloud.transfer2.Previewer;
import com.wellelia.cloud.transfer2.SingleThreadDownloader;
import com.wellelia.cloud.transfer2.TaskManager;
import com.wellelia.cloud.transfer2.TaskManager2;
import com.wellelia.cloud.transfer2.UploadManager;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class Transmitter {
    private TransferRestorer  checkRunnable;

    private Handler handler;
    /**
     * Replaced by initialize and set to null by destroy; peekInstance reads it without creating
     * anything.
     */
    private static Transmitter instance;
    private BaseConfig config;
    private DatabaseManager dataStore;
    private TransferRecordStore localStore;
    private TaskStore taskStore;
    private TaskManager2 syncController;
    private UploadManager uploadManager;
    private Previewer scanner;
    private SingleThreadDownloader uploader;
    private TaskManager taskManager;
    private ItemLoader listener;
    private DownloadFacade stateHolder;
    private PreviewUploader dispatcher;

    /**
     * Set only by destroy. getInstance treats a destroyed instance the same as a missing one.
     */
    private boolean destroyed = false;

    /**
     * dataStore is built first because both stores wrap it. The managers are created next, and the
     * two listeners are attached only after the managers that hold them exist.
     */
    private Transmitter(BaseConfig config, FileListener fileListener, PercentListener percentListener) {
        Logger2.info("Transmitter", "构造");
        this.config = config;
        // The database is keyed by username and access token, the same pair clearDatabase uses to
        // find the database file name through DbUtils.
        dataStore = new DatabaseManager(getContext(), config.getUsername(), config.getAccessToken());
        localStore = new TransferRecordStore(dataStore);
        taskStore = new TaskStore(dataStore);
        syncController = new TaskManager2(this);
        taskManager = new TaskManager(this);
        taskManager.setQueueListener(percentListener);
        stateHolder = new DownloadFacade();
        listener = new ItemLoader(this);
        uploadManager = new UploadManager(this);
        scanner = new Previewer(this);
        // Bound to the main looper, so everything posted through post, start or startDelayed runs
        // on the main thread, whichever thread calls them.
        handler = new Handler(Looper.getMainLooper());
        checkRunnable = new TransferRestorer(this);
        uploadManager.setTaskListener(fileListener);
    }

    /**
     * Always builds a new instance and starts it, whether or not one already exists; the previous
     * instance is not destroyed here.
     */
    public static void initialize() {
        instance = new Transmitter(new ServerUrls(), new FileListener() {
            @Override
            public void onFile(File file) {
                // Each file the UploadManager reports to this listener is handed to
                // MediaScannerService as an absolute path in the "path" extra.
                Intent service = new Intent(ArsCloudApplication.getInstance(), MediaScannerService.class);
                service.putExtra("path", file.getAbsolutePath());
                ArsCloudApplication.getInstance().startService(service);
            }
        }, new PercentListener() {
            @Override
            public void onPercent(int percent) {
                // Only 0, 1 and 2 trigger a report. In both builders they select photos ("pic"),
                // music ("music") and other files ("other"); any other value is ignored.
                switch (percent) {
                    case 0:
                    case 1:
                    case 2:
                        // The work runs on Schedulers.io because buildFileCounts can block on a
                        // network round trip in queryBackupCount and also reads the database. Run
                        // on the calling thread, which may be the main thread, it would stall that
                        // thread.
                        io.reactivex.Flowable
                                .just(percent)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer percent) throws Exception {
                                        // Both reports run one after the other on the same io
                                        // thread: the folder times are sent first, then the
                                        // totals.
                                        Transmitter.submitBackupPaths(percent);
                                        Transmitter.reportFileCounts(percent);
                                    }
                                }, new io.reactivex.functions.Consumer<Throwable>() {
                                    // Passing an error consumer keeps an exception thrown by
                                    // either report from reaching RxJava's global error handler.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // errors are ignored
                                    }
                                });
                        break;
                }
            }
        });

        instance.start();
    }

    static void submitBackupPaths(int percent) {
        buildBackupPaths(percent);
    }

    /**
     * Fire-and-forget: only onSuccess is overridden, and it only logs the payload.
     */
    private static void sendBackupTime(final List<Map<String, Object>> backupTime) {
        RetrofitClient.getDefault().execute(null, new BackupFileTimeSetRequest(backupTime), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Logger2.log("设置备份时间:" + JsonUtils.toJson(backupTime));
                Logger2.info("backup 设置备份时间:", JsonUtils.toJson(backupTime));
            }
        });
    }

    /**
     * Static, so a database can be cleared by account without creating or starting a Transmitter.
     */
    public static boolean clearDatabase(String username, String accessToken) {
        return DbUtils.clearDatabase(DbUtils.getTransDbFileName(username, accessToken));
    }

    /**
     * Lazily recreates the singleton when it is null or destroyed. Going through initialize also
     * queues the TransferRestorer again.
     */
    public static Transmitter getInstance() {
        if (instance == null || instance.isDestroyed()) {
            Transmitter.initialize();
        }
        return instance;
    }

    static void reportFileCounts(int percent) {
        buildFileCounts(percent);
    }

    private static void sendBackupCounts(final List<Map<String, Object>> backupCount) {
        RetrofitClient.getDefault().execute(null, new BackupFileCountSetRequest(backupCount), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Logger2.log("设置备份总数:" + JsonUtils.toJson(backupCount));
                Logger2.info("backup 设置备份总数:", JsonUtils.toJson(backupCount));
            }
        });
    }

    /**
     * Turns the asynchronous count request into a blocking call. The result is the cnt of the
     * first list entry on success, 0 when the data or the list is null or empty, and -1 on
     * failure, on error, or if the wait is interrupted before success.
     */
    private static int queryBackupCount(final List<Map<String, Object>> backupInquiry) {
        // A one-element array because the anonymous callback can only capture effectively final
        // locals. It starts at -1 so that any path without a success returns -1.
        final int[] recordCount = {-1};
        // Zero permits, so acquire below waits until one of the three callbacks releases.
        final Semaphore semaphore = new Semaphore(0);
        RetrofitClient.getDefault().execute(null, new BackupFileCountGetRequest(backupInquiry), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Logger2.log("获取备份总数" + ":" + JsonUtils.toJson(backupInquiry));
                BackupFileCount backupCounts = (BackupFileCount) response.getData();
                if (backupCounts != null) {
                    if (backupCounts.getList() != null && !backupCounts.getList().isEmpty())
                        recordCount[0] = backupCounts.getList().get(0).getCnt();
                    else
                        recordCount[0] = 0;
                } else
                    recordCount[0] = 0;
                semaphore.release();
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                semaphore.release();
                Logger2.log("获取备份总数失败" + ":" + JsonUtils.toJson(backupInquiry));
            }

            @Override
            public void onError(Throwable e) {
                semaphore.release();
                Logger2.log("获取备份总数失败" + ":" + JsonUtils.toJson(backupInquiry));
            }
        });
        // blocks until the request has finished
        try {
            // The release in a callback happens-before this acquire returns, so the value written
            // in onSuccess is visible when it is read below.
            semaphore.acquire();
        } catch (InterruptedException e) {
            // After an interrupt, the method returns whatever recordCount holds at that moment,
            // normally -1.
            ThrowableExtension.printStackTrace(e);
        }
        return recordCount[0];
    }

    /**
     * Returns the current singleton without creating one, so the result is null before initialize
     * or after destroy.
     */
    public static Transmitter peekInstance() {
        return instance;
    }

    /**
     * For the chosen type, the server total is taken from BackupPreferences, where -1 means not
     * yet known. In that case it is fetched once and stored. The reported cnt is the local
     * completed count plus that server total, sent as a string. For example, a stored 120 plus 5
     * completed local rows gives "125".
     */
    private static void buildFileCounts(int percent) {
        List<Map<String, Object>> backupCount;
        Map<String, Object> backupCountItem;
        switch (percent) {
            case 0:
                backupCount = new ArrayList<>();
                backupCountItem = new HashMap<>();
                int backupPhotoCount = BackupPreferences.getInstance().getBackupPhotoCount();
                // Goes through getInstance, which recreates the singleton if it was destroyed.
                long photoCount = getInstance().getDataStore().getAlbumDao().countCompleted();
                if (backupPhotoCount == -1) {
                    List<Map<String, Object>> backupInquiry = new ArrayList<>();
                    Map<String, Object> backupInquiryItem = new HashMap<>();
                    backupInquiryItem.put("type", "pic");
                    backupInquiry.add(backupInquiryItem);
                    backupPhotoCount = queryBackupCount(backupInquiry);
                    // A failed query stores -1 again, so the next call asks the server again
                    // instead of trusting a cached value.
                    BackupPreferences.getInstance().setBackupPhotoCount(backupPhotoCount);
                    if (backupPhotoCount != -1) {
                        backupCountItem.put("type", "pic");
                        backupCountItem.put("cnt", (photoCount + backupPhotoCount) + "");
                        backupCount.add(backupCountItem);
                    }
                } else {
                    backupCountItem.put("type", "pic");
                    backupCountItem.put("cnt", (photoCount + backupPhotoCount) + "");
                    backupCount.add(backupCountItem);
                }
                // The list is empty only when the server query failed; nothing is sent then.
                if (backupCount.isEmpty()) return;
                break;
            case 1:
                backupCount = new ArrayList<>();
                backupCountItem = new HashMap<>();
                int backupMusicCount = BackupPreferences.getInstance().getBackupMusicCount();
                long musicCount = getInstance().getDataStore().getMusicDao().countCompleted();
                if (backupMusicCount == -1) {
                    List<Map<String, Object>> backupInquiry = new ArrayList<>();
                    Map<String, Object> backupInquiryItem = new HashMap<>();
                    backupInquiryItem.put("type", "music");
                    backupInquiry.add(backupInquiryItem);
                    backupMusicCount = queryBackupCount(backupInquiry);
                    BackupPreferences.getInstance().setBackupMusicCount(backupMusicCount);
                    if (backupMusicCount != -1) {
                        backupCountItem.put("type", "music");
                        backupCountItem.put("cnt", (musicCount + backupMusicCount) + "");
                        backupCount.add(backupCountItem);
                    }
                } else {
                    backupCountItem.put("type", "music");
                    backupCountItem.put("cnt", (musicCount + backupMusicCount) + "");
                    backupCount.add(backupCountItem);
                }
                if (backupCount.isEmpty()) return;
                break;
            case 2:
                backupCount = new ArrayList<>();
                backupCountItem = new HashMap<>();
                int backupFileCount = BackupPreferences.getInstance().getBackupFileCount();
                long fileCount = getInstance().getDataStore().getFileDao().countCompleted();
                if (backupFileCount == -1) {
                    List<Map<String, Object>> backupInquiry = new ArrayList<>();
                    Map<String, Object> backupInquiryItem = new HashMap<>();
                    backupInquiryItem.put("type", "other");
                    backupInquiry.add(backupInquiryItem);
                    backupFileCount = queryBackupCount(backupInquiry);
                    BackupPreferences.getInstance().setBackupFileCount(backupFileCount);
                    if (backupFileCount != -1) {
                        backupCountItem.put("type", "other");
                        backupCountItem.put("cnt", (fileCount + backupFileCount) + "");
                        backupCount.add(backupCountItem);
                    }
                } else {
                    backupCountItem.put("type", "other");
                    backupCountItem.put("cnt", (fileCount + backupFileCount) + "");
                    backupCount.add(backupCountItem);
                }
                if (backupCount.isEmpty()) return;
                break;
            default:
                return;
        }
        sendBackupCounts(backupCount);
    }

    /**
     * Builds one path/time entry per backup of the chosen type and sends the whole list, even when
     * it is empty. Photo entries always use the parent directory of the bucket path.
     */
    private static void buildBackupPaths(int percent) {
        List<Map<String, Object>> backupTime;
        Map<String, Object> backupTimeItem;
        switch (percent) {
            case 0:
                backupTime = new ArrayList<>();
                for (BackupBean bean : new BackupRepository().getBackups(BackupRepository.BackupType.photo)) {
                    backupTimeItem = new HashMap<>();
                    backupTimeItem.put("type", "pic");
                    backupTimeItem.put("path", new File(bean.getBucket_path()).getParentFile().getAbsolutePath());
                    backupTimeItem.put("time", String.valueOf(bean.getPhoto_update()));
                    backupTime.add(backupTimeItem);
                }
                break;
            case 1:
                backupTime = new ArrayList<>();
                List<BackupBean> musicBackups = new BackupRepository().getBackups(BackupRepository.BackupType.audio);
                Map<String, BackupBean> cache = new HashMap<>();
                for (BackupBean bean : musicBackups) {
                    // A bucket path that is a directory is used as is; any other path, including
                    // one that does not exist, is replaced by its parent directory.
                    File file = new File(bean.getBucket_path());
                    if (!file.isDirectory()) {
                        file = file.getParentFile();
                    }
                    // Keyed by directory, so backups that share a folder collapse into one entry,
                    // and the last one in list order supplies the time. For example, /a/x and /a/y
                    // both become /a. HashMap gives no order to the resulting entries.
                    cache.put(file.getAbsolutePath(), bean);
                }
                Set<Map.Entry<String, BackupBean>> entries = cache.entrySet();
                for (Map.Entry<String, BackupBean> entry : entries) {
                    backupTimeItem = new HashMap<>();
                    backupTimeItem.put("type", "music");
                    backupTimeItem.put("path", entry.getKey());
                    backupTimeItem.put("time", String.valueOf(entry.getValue().getAudio_update()));
                    backupTime.add(backupTimeItem);
                }
                break;
            case 2:
                backupTime = new ArrayList<>();
                List<BackupBean> fileBackups = new BackupRepository().getBackups(BackupRepository.BackupType.file);
                Map<String, BackupBean> fileCache = new HashMap<>();
                for (BackupBean bean : fileBackups) {
                    File file = new File(bean.getBucket_path());
                    if (!file.isDirectory()) {
                        file = file.getParentFile();
                    }
                    fileCache.put(file.getAbsolutePath(), bean);
                }
                Set<Map.Entry<String, BackupBean>> fileEntries = fileCache.entrySet();
                for (Map.Entry<String, BackupBean> entry : fileEntries) {
                    backupTimeItem = new HashMap<>();
                    backupTimeItem.put("type", "other");
                    backupTimeItem.put("path", entry.getKey());
                    backupTimeItem.put("time", String.valueOf(entry.getValue().getFile_update()));
                    backupTime.add(backupTimeItem);
                }
                break;
            default:
                return;
        }
        // Sent even when there are no backups, unlike buildFileCounts, which returns before
        // sending an empty list.
        sendBackupTime(backupTime);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public Context getContext() {
        return ArsCloudApplication.getInstance();
    }

    /**
     * Only the upload manager and the sync controller are checked; taskManager and stateHolder do
     * not count here.
     */
    public boolean isTransferring() {
        return uploadManager.isRunning()
                || syncController.isRunning();
    }

    public BaseConfig getConfig() {
        return config;
    }

    public DatabaseManager getDataStore() {
        return dataStore;
    }

    public TransferRecordStore getLocalStore() {
        return localStore;
    }

    public TaskStore getTaskStore() {
        return taskStore;
    }

    public BackupDbHelper getDataIndex() {
        return getDataStore().getDbHelper();
    }

    public TaskManager2 getSyncController() {
        return syncController;
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    public Previewer getScanner() {
        return scanner;
    }

    public SingleThreadDownloader getUploader() {
        // Created on first call and reused after that; this field and dispatcher are the only
        // members built lazily.
        if (uploader == null)
            uploader = new SingleThreadDownloader(this);
        return uploader;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public ItemLoader getListener() {
        return listener;
    }

    public DownloadFacade getStateHolder() {
        return stateHolder;
    }

    public PreviewUploader getDispatcher() {
        if (dispatcher == null)
            dispatcher = new PreviewUploader(config);
        return dispatcher;
    }

    public void start() {
        // Removing any pending copy first means repeated calls never queue the restorer more than
        // once.
        handler.removeCallbacks(checkRunnable);
        handler.post(checkRunnable);
    }

    public void startDelayed() {
        handler.removeCallbacks(checkRunnable);
        // The delay comes from the restorer itself.
        handler.postDelayed(checkRunnable, checkRunnable.getDelay());
    }

    /**
     * True only while logged in and not destroyed, and then only on Wi-Fi or when transfer
     * without wifi is allowed.
     */
    public boolean canSyncOnMobile() {
        return AppPreferences.getInstance().isLoggedIn() && !isDestroyed()
                && (NetworkUtils.isWifi(ArsCloudApplication.getInstance())
                || AccountPreferences.getInstance().isTransWithoutWifi());
    }

    /**
     * Same check as canSyncOnMobile, except the fallback is the backup-without-Wi-Fi preference
     * instead of the transfer-without-Wi-Fi one.
     */
    public boolean canSyncOnWifi() {
        return AppPreferences.getInstance().isLoggedIn() && !isDestroyed()
                && (NetworkUtils.isWifi(ArsCloudApplication.getInstance())
                || AccountPreferences.getInstance().isBackupWithoutWifi());
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        // The pending restorer is dropped and the destroyed flag is set before the managers are
        // stopped, so canSyncOnMobile and canSyncOnWifi already return false while they shut down.
        handler.removeCallbacks(checkRunnable);
        destroyed = true;
        uploadManager.stopAll();
        syncController.clearAll();
        taskManager.stopAll();
        stateHolder.cancel();
        // Clearing the static reference makes the next getInstance build and start a new instance,
        // and makes peekInstance return null.
        instance = null;
    }
}
