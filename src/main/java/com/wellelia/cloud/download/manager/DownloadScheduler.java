/*
 * Keeps at most maxConcurrent downloads running. activeTasks holds a TaskHandle per running task,
 * and each read or change of it happens under that list's monitor. scheduleNext hops onto a cached
 * thread pool and calls doNext. doNext asks the DAO for enough tasks to fill the free slots,
 * excluding ids already running, and starts a TaskRunnable for each on the same pool. When the
 * listener's onTaskCreated fires, removeTask drops that handle and refills slots at once. If
 * nothing is left, it clears started and calls onFailure; the first start after idle calls
 * onSuccess.
 */
package com.wellelia.cloud.download.manager;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.download.cache.DownloadCacheManager;
import com.wellelia.cloud.download.callback.DownloadCallback;
import com.wellelia.cloud.download.task2.SpeedInfo;
import com.wellelia.cloud.download.task2.TaskHandle;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.download.task2.TaskRunnable;
import com.wellelia.cloud.download.worker2.DownloadWorker;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DownloadScheduler {
    /**
     * Runs both the doNext hops and the download runnables. How many downloads run at once is set
     * by maxConcurrent, not by this pool.
     */
    private final ExecutorService executor;

    private final List<TaskHandle> activeTasks;
    private final int maxConcurrent;
    private final DownloadCallback callback;
    private final DownloadWorker dispatcher;
    /**
     * Read and written only while holding the activeTasks monitor.
     */
    private boolean started = false;

    public DownloadScheduler(int maxConcurrent, DownloadCallback callback) {
        this.executor = Executors.newCachedThreadPool();
        this.activeTasks = new ArrayList<>();
        this.maxConcurrent = maxConcurrent;
        this.callback = callback;

        // 初始化任务监听器和调度器
        this.dispatcher = new DownloadWorker(new DownloadTaskListener(this));
    }

    /**
     * removeTask calls this while already holding the monitor, which works because Java monitors
     * are reentrant.
     */
    private void doNext() {
        synchronized (activeTasks) {
            if (isNetworkAllowed()) {
                String[] runningTasksIds = new String[activeTasks.size()];
                for (int i = 0; i < activeTasks.size(); i++) {
                    runningTasksIds[i] = activeTasks.get(i).getTaskInfo().getId();
                }
                // For example, with 5 allowed and 3 running, the DAO is asked for 2 tasks whose
                // ids are not among those 3.
                if (runningTasksIds.length < maxConcurrent) {
                    List<TaskInfo> tasks = DownloadCacheManager.getInstance().getTaskDao()
                            .queryTasksExcluding(runningTasksIds, maxConcurrent - runningTasksIds.length);
                    for (TaskInfo task : tasks) {
                        TaskHandle handle = new TaskHandle(task);
                        // The handle is added before the runnable starts. A removeTask from that
                        // task's thread waits for this monitor and then finds the handle in the
                        // list.
                        activeTasks.add(handle);
                        executor.execute(new TaskRunnable(dispatcher, handle));

                        // 关键逻辑：如果之前是停止状态，现在启动了，通知 APP 开始
                        if (!started) {
                            started = true;
                            callback.onSuccess();
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloaded bytes per task id from the previous call, guarded by the activeTasks monitor.
     */
    private HashMap<String, Long> lastSnapshot;

    /**
     * 计算下载速度, 单位 b/s
     */
    public HashMap<String, SpeedInfo> snapshotSpeeds(int interval) {
        HashMap<String, SpeedInfo> speeds = new HashMap<String, SpeedInfo>();
        synchronized (activeTasks) {
            HashMap<String, Long> current = new HashMap<String, Long>();

            for (TaskHandle handle : activeTasks) {
                TaskInfo task = handle.getTaskInfo();
                String taskId = task.getId();
                long downloaded = task.getDownloaded();
                // getProgress is passed as SpeedInfo's size argument, the same value
                // onTaskCancelled stores as the total size.
                long fileSize = task.getProgress();
                current.put(taskId, downloaded);

                // A task first seen in this call has no earlier value, so it gets no speed entry
                // until the next call.
                if (lastSnapshot != null && lastSnapshot.containsKey(taskId)) {
                    // 速度 = (当前字节 - 上次字节) / 时间
                    long increaseLength = (current.get(taskId) > lastSnapshot.get(taskId))
                            ? (current.get(taskId) - lastSnapshot.get(taskId))
                            : 0;
                    // For example, bytes rising from 2000000 to 2500000 give 500000 bytes per
                    // second with an interval of 1000, and 1000000 with 500. The interval must be
                    // positive.
                    long speed = increaseLength * 1000 / interval; // 单位 byte/s

                    speeds.put(taskId, new SpeedInfo(speed, downloaded, fileSize));
                }
            }
            // Replaced as a whole, so tasks that left activeTasks drop out of the next comparison.
            lastSnapshot = current;
        }

        return speeds;
    }

    /**
     * 暂停所有任务
     */
    public void pauseAll() {
        // Handles stay in activeTasks. Only removeTask takes them out.
        synchronized (activeTasks) {
            for (TaskHandle handle : activeTasks) {
                handle.cancel();
            }
        }
    }

    /**
     * 暂停某个任务
     */
    public void pauseTask(String taskId) {
        // Cancels only the first handle with that id; an unknown id changes nothing.
        synchronized (activeTasks) {
            for (TaskHandle handle : activeTasks) {
                TaskInfo task = handle.getTaskInfo();
                String id = task.getId();

                if (taskId.equals(id)) {
                    handle.cancel();
                    break;
                }
            }
        }
    }

    /**
     * 在线程池中调度下一批任务
     */
    public void scheduleNext() {
        // Returns at once; doNext runs later on a pool thread.
        executor.execute(() -> {
            doNext();
        });
    }

    public void removeTask(String taskId) {
        synchronized (activeTasks) {
            for (TaskHandle handle : activeTasks) {
                TaskInfo task = handle.getTaskInfo();
                String id = task.getId();

                if (taskId.equals(id)) {
                    // 移除任务引用并启动下一个待下载任务
                    activeTasks.remove(handle);
                    // The slots are refilled before the empty check, so if a new task starts,
                    // started stays true and onFailure is not called.
                    doNext();
                    if (activeTasks.isEmpty()) {
                        started = false;
                        callback.onFailure();
                    }
                    break;
                }
            }
        }
    }

    public boolean isNetworkAllowed() {
        return AppPreferences.getInstance().isLoggedIn()
                && (NetworkUtils.isWifiConnected(ArsCloudApplication.getInstance())
                || AccountPreferences.getInstance().isTransWithoutWifi());
    }

}
