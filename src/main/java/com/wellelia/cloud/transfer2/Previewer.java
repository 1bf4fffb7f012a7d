/*
 * Runs one preview download at a time. submit cancels any handle in progress, makes the new handle
 * current, stores its listener, starts a repeating ProgressTask whose ticks route notifyProgress
 * through host.post, and then runs the download on a cached thread pool. The DefaultDownloader
 * reports back through taskListener: releasing the current handle tears everything down via
 * cancel, while a released handle that is neither current nor cancelled is started again on the
 * pool. currentTask and listener are read and written under the instance lock in submit, cancel
 * and notifyProgress.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.task.BaseTask;
import com.wellelia.cloud.download.listener.DownloadListener;
import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.download.worker.DefaultDownloader;
import com.wellelia.cloud.transfer.listener.ProgressListener;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.timer.task.ProgressTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Previewer {

    private final ExecutorService executor;
    private final DefaultDownloader poolRunner;

    private final Transmitter host;

    private DownloadHandle currentTask;
    private ProgressListener listener;
    private ProgressTask progressTask;

    public Previewer(Transmitter host) {
        this.executor = Executors.newCachedThreadPool();
        this.host = host;
        // taskListener is an instance field whose initializer runs before the constructor body, so
        // it is already non-null when passed here even though it is declared below.
        this.poolRunner = new DefaultDownloader(host.getConfig(), taskListener);
    }

    private DownloadListener taskListener = new DownloadListener() {

        @Override
        public void onHandleReleased(DownloadHandle task) {
            Logger2.log("Previewer", "onTaskDone");
            // 任务结束; a cancelled handle (replaced or stopped) is dropped
            if (currentTask == task) {
                // When the current download is released, cancel clears the handle and listener and
                // stops the ticker, so no further progress reaches the caller.
                cancel();
            } else if (!task.isCancelled()) {
                Logger2.log("Previewer", "retry");

                // The retry builds a fresh BaseTask around the same handle, so it works on the
                // same RemoteFileItem.
                BaseTask job = new BaseTask(poolRunner, task);

                executor.execute(job);
            }
        }

        @Override
        public void onError(RemoteFileItem item, String cause) {
            Logger2.log("Previewer", "onRequestFailedWithoutRetry");
            // 任务失败
            if (listener != null) {
                listener.onFinish();
            }
        }

        @Override
        public void onRenamed(RemoteFileItem file) {}

        @Override
        public void onStarted(RemoteFileItem file) {}

        @Override
        public void onFinished(RemoteFileItem file) {
            // 任务完成
            if (listener != null) {
                listener.onStart();
            }
        }
    };

    private void notifyProgress() {
        synchronized (this) {
            // currentTask is null before the first submit and after cancel, so ticks that were
            // already posted before the ticker stopped do nothing.
            if (currentTask == null) {
                return;
            }
            RemoteFileItem item = currentTask.getInfo();
            if (listener != null) {
                // Reports bytes transferred against the current item's total size, for example 512
                // of 2048.
                listener.onProgress(item.getTransferred(), item.getSize());
            }
        }
    }

    // 启动 & 定时<更新进度>
    private void startProgressTask() {
        Logger2.log("PreviewPool", "onPoolStart");
        // A live ticker is reused, so repeated submits share one ticker instead of starting
        // another.
        if (progressTask == null || progressTask.isCancelled()) {
            // 初始化进度任务
            progressTask = new ProgressTask("PreviewProgressTask") {
                @Override
                public void run() {
                    // 更新进度
                    Logger2.log("PreviewProgressTask", "更新进度" + " & isCanceled = " + isCancelled());
                    // The tick does not call notifyProgress on the ticker thread; it hands the
                    // call to host.post.
                    host.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyProgress();
                        }
                    });
                }
            };
            // 启动进度任务
            progressTask.start();
            Logger2.log("PreviewPool", "checkDownloadProgressTask.schedule()");
        }
    }

    // 停止<定时任务>
    private void stopProgressTask() {
        Logger2.log("PreviewPool", "onPoolStop");
        if (progressTask != null) {
            // 取消定时执行的任务
            progressTask.cancel();
            // Nulling the field lets the next startProgressTask create a new ticker.
            progressTask = null;
            Logger2.log("PreviewPool", "checkDownloadProgressTask.cancel()");

        }
    }

    public void cancel() {
        synchronized (this) {
            Logger2.log("Previewer", "cancel");

            if (currentTask != null) {
                currentTask.cancel();
            }

            currentTask = null;

            listener = null;

            stopProgressTask();
        }
    }

    public void submit(RemoteFileItem item, ProgressListener listener) {
        // The handle is built outside the lock; only swapping the fields needs it.
        DownloadHandle task = new DownloadHandle(item);
        synchronized (this) {
            Logger2.log("Previewer", "submit");

            if (currentTask != null) {
                // The old handle is cancelled before it is replaced, so when its release arrives
                // it is neither current nor active and taskListener drops it.
                currentTask.cancel();
            }

            currentTask = task;
            this.listener = listener;
            startProgressTask();
        }

        BaseTask job = new BaseTask(poolRunner, task);

        // The job is queued after the lock is released; the cached pool gives it its own thread if
        // none is idle.
        executor.execute(job);
    }

}
