/*
 * Front door of the download system. Each public request is queued on one background thread, where
 * it updates the task DAO and then asks the DownloadScheduler to cancel handles or fill free
 * slots. Because a single-thread executor runs every request, requests run one at a time in the
 * order they were submitted. A pause stored by pauseTask is therefore in the DAO before any later
 * resume or scheduling request runs. The scheduler is limited to five concurrent downloads. Its
 * callback starts a periodic ProgressTask when the first download begins and cancels it when none
 * remain; while it runs, that task publishes per-task speeds through DownloadEventBus.
 */
package com.wellelia.cloud.download.manager;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.download.cache.DownloadCacheManager;
import com.wellelia.cloud.download.callback.DownloadCallback;
import com.wellelia.cloud.download.callback.DownloadStore;
import com.wellelia.cloud.download.progress.ProgressTask;
import com.wellelia.cloud.download.task2.SpeedInfo;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.transfer.model.PagedResult;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static DownloadManager instance;

    private final ExecutorService executor;

    /**
     * 5 becomes the scheduler's maxConcurrent. The scheduler calls onSuccess when its started flag
     * turns on and onFailure when its active list empties.
     */
    private DownloadScheduler scheduler = new DownloadScheduler(5, new DownloadCallback() {
        // Volatile because onProgress reads it on the progress task's thread without the monitor,
        // while start and stop write it under synchronized.
        private volatile ProgressTask progressTask;

        private void onProgress() {
            Logger2.log(DownloadManager.class.getSimpleName(), "onProgress");
            // A local copy, so an onFailure that nulls the field after the check cannot cause a
            // NullPointerException here.
            ProgressTask task = progressTask;
            if (task == null) {
                return;
            }
            // snapshotSpeeds treats the interval as milliseconds: 500000 new bytes over an
            // interval of 1000 give 500000 bytes per second.
            HashMap<String, SpeedInfo> taskSpeeds = scheduler.snapshotSpeeds(task.getInterval());
            DownloadEventBus.getInstance().notifySpeeds(taskSpeeds);
        }

        @Override
        public synchronized void onSuccess() {
            Logger2.log(DownloadManager.class.getSimpleName(), "onStart");
            // 有任务启动才运行进度 Task
            if (progressTask == null) {
                progressTask = new ProgressTask(getClass().getSimpleName()) {
                    @Override
                    public void run() {
                        onProgress();
                    }
                };
                progressTask.start();
            }
        }

        @Override
        public synchronized void onFailure() {
            Logger2.log(DownloadManager.class.getSimpleName(), "onStop");
            // 没有任务运行就停止进度 Task
            if (progressTask != null) {
                progressTask.cancel();
                // Clearing the field lets the next onSuccess start a fresh task.
                progressTask = null;
            }
        }

    });

    private DownloadManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * maxPages goes straight to the DAO's unfinished-page query.
     */
    public PagedResult<TaskInfo> queryTasks(int maxPages) {
        return DownloadCacheManager.getInstance().getTaskDao().queryUnfinishedPage(maxPages);
    }

    public PagedResult<TaskInfo> queryFinishedTasks(int maxPages) {
        return DownloadCacheManager.getInstance().getTaskDao().queryFinishedPage(maxPages);
    }

    /**
     * Same login-and-network test the scheduler applies in isNetworkAllowed, plus the isPaused
     * term.
     */
    public boolean canDownload() {
        // 允许前提检查: 登录，(没暂停，连接 WiFi 或开启流量下载)
        return AppPreferences.getInstance().isLoggedIn() && !isPaused()
                && (NetworkUtils.isWifiConnected(ArsCloudApplication.getInstance())
                || AccountPreferences.getInstance().isTransWithoutWifi());
    }

    private boolean isPaused() {
        return false;
    }

    /**
     * The check runs on the executor thread. doNext later repeats the network test on the
     * scheduler's pool before it starts anything.
     */
    public void resumeIfAllowed() {
        executor.execute(() -> {
            if (canDownload()) {
                scheduler.scheduleNext();
            }
        });
    }

    /**
     * Only cancels the running handles. Unlike pauseTask, no pause is written to the DAO here.
     */
    public void pauseAll() {
        executor.execute(() -> {
            scheduler.pauseAll();
        });
    }

    public void pauseTasks(List<TaskInfo> tasks) {
        executor.execute(() -> {
            for (TaskInfo task : tasks) {
                // As in pauseTask, the pause is stored before the handle is cancelled, so the freed
                // slot does not start the same task again.
                DownloadCacheManager.getInstance().getTaskDao().pauseWithProgress(task.getId(), task.getDownloaded());
                scheduler.pauseTask(task.getId());
            }
        });
    }

    /**
     * A freed slot is refilled only when the DAO reports that the delete succeeded.
     */
    public void deleteTasks(List<TaskInfo> tasks) {
        executor.execute(() -> {
                    if (DownloadCacheManager.getInstance().getTaskDao().deleteTasks(tasks)) {
                        scheduler.scheduleNext();
                    }
                });
    }

    public void addTasks(List<TaskInfo> tasks) {
        executor.execute(() -> {
            // The next batch is scheduled only when the DAO reports that the insert succeeded.
            if (DownloadCacheManager.getInstance().getTaskDao().insertAll(tasks)) {
                scheduler.scheduleNext();
            }
        });
    }

    public void pauseTask(String taskId, long downloaded) {
        executor.execute(() -> {
            // The pause and the downloaded bytes are stored before the running handle is cancelled.
            DownloadCacheManager.getInstance().getTaskDao().pauseWithProgress(taskId, downloaded);
            scheduler.pauseTask(taskId);
        });
    }

    public void resumeTask(String taskId) {
        executor.execute(() -> {
            // The row's start button: the task is no longer paused, and the next ones are scheduled.
            DownloadCacheManager.getInstance().getTaskDao().resume(taskId);
            scheduler.scheduleNext();
        });
    }

    /**
     * Callbacks registered here always arrive on the main thread.
     */
    public void addListener(DownloadStore listener) {
        DownloadEventBus.getInstance().addListener(listener);
    }

    public void removeListener(DownloadStore listener) {
        DownloadEventBus.getInstance().removeListener(listener);
    }
}
