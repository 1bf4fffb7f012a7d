/*
 * Downloads the items of a TransferQueue one after another on a single worker thread, reporting
 * the queue's progress and, after the last item, its list of paths. submit takes the first item,
 * cancels any running handle, stores the queue, its listener and the new handle under the instance
 * lock, starts a ProgressTask ticker and runs a ForcedTask. Each release reported through
 * taskListener advances to request.next() when the released handle is current, and otherwise
 * re-runs the current handle. A failure calls cancel, which clears the queue, so later releases
 * only stop the ticker.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.task.ForcedTask;
import com.wellelia.cloud.download.listener.DownloadListener;
import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.download.worker.DefaultDownloader;
import com.wellelia.cloud.transfer.listener.BatchListener;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.transfer.model.TransferQueue;
import com.wellelia.cloud.timer.task.ProgressTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadDownloader {

    private final ExecutorService executor;
    private final DefaultDownloader poolRunner;

    private final Transmitter host;

    private TransferQueue request;
    private DownloadHandle currentTask;
    private BatchListener listener;
    private ProgressTask progressTask;

    public SingleThreadDownloader(Transmitter host) {
        this.executor = Executors.newSingleThreadExecutor();
        this.host = host;
        this.poolRunner = new DefaultDownloader(host.getConfig(), taskListener);
    }

    private DownloadListener taskListener = new DownloadListener() {

        @Override
        public void onHandleReleased(DownloadHandle handle) {
            Logger2.log("SingleThreadDownloader", "onTaskDone");
            // 任务结束
            if (request == null) {
                // After cancel the queue is null, so a release only stops the ticker and schedules
                // nothing more.
                stopProgressTask();
                return;
            }

            if (currentTask == handle) {
                // A null from next() ends the run. With three items, submit took the first, the
                // first and second releases fetch items two and three, and the third release finds
                // none and stops the ticker.
                RemoteFileItem nextItem = request.next();
                if (nextItem == null) {
                    stopProgressTask();
                    return;
                }

                currentTask = new DownloadHandle(nextItem);
                ForcedTask task = new ForcedTask(poolRunner, currentTask);
                executor.execute(task);
            } else {
                Logger2.log("SingleThreadDownloader", "retry");
                // The job is built from the current handle, not from the released one.
                ForcedTask task = new ForcedTask(poolRunner, currentTask);
                executor.execute(task);
            }
        }

        @Override
        public void onError(RemoteFileItem file, String cause) {
            Logger2.log("SingleThreadDownloader", "onRequestFailedWithoutRetry");
            // 任务失败
            if (listener != null) {
                listener.onStart();
            }
            // The listener has been told of the failure: the rest of the queue is not fetched
            // and its paths are not handed on.
            cancel();
        }

        @Override
        public void onRenamed(RemoteFileItem file) {}

        @Override
        public void onStarted(RemoteFileItem file) {}

        @Override
        public void onFinished(RemoteFileItem item) {
            // 任务完成
            Logger2.log("SingleThreadDownloader", "onRequestSuccess");
            // completeCurrent runs before isLast, so the check already counts this item as done.
            request.completeCurrent();
            if (request.isLast()) {
                if (listener != null) {
                    // The paths are passed on only when isLast holds right after an item
                    // completes.
                    listener.onList(request.getPaths());
                }
            }
        }
    };

    private void notifyProgress() {
        synchronized (this) {
            // request is null before submit and after cancel, so ticks posted before the ticker
            // stopped report nothing.
            if (request == null) {
                return;
            }
            if (listener != null) {
                // The figures come from the TransferQueue rather than from currentTask.
                listener.onProgress(request.getProgress(), request.getTotalBytes());
            }
        }
    }

    // 启动 & 定时<更新进度>
    private void startProgressTask() {
        Logger2.log("SingleThreadDownloader", "onPoolStart");
        // A live ticker is reused, so submitting a new queue while one runs keeps a single ticker.
        if (progressTask == null || progressTask.isCancelled()) {
            // 初始化进度任务
            progressTask = new ProgressTask("P2PDownloaderProgressTask") {
                @Override
                public void run() {
                    // 更新进度
                    Logger2.log("SingleThreadDownloader", "更新进度" + " & isCanceled = " + isCancelled());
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
            Logger2.log("SingleThreadDownloader", "checkDownloadProgressTask.schedule()");
        }
    }

    // 停止<定时任务>
    private void stopProgressTask() {
        Logger2.log("SingleThreadDownloader", "onPoolStop");
        if (progressTask != null) {
            // 取消定时执行的任务
            progressTask.cancel();
            // Clearing the field lets the next startProgressTask create a new ticker.
            progressTask = null;
            Logger2.log("SingleThreadDownloader", "checkDownloadProgressTask.cancel()");

        }
    }

    public void cancel() {
        synchronized (this) {
            Logger2.log("SingleThreadDownloader", "cancel");
            if (currentTask != null) {
                currentTask.cancel();
            }
            // With request cleared, a later onHandleReleased stops the ticker and returns instead
            // of advancing.
            request = null;
            currentTask = null;
            listener = null;
            stopProgressTask();
        }
    }

    public void submit(TransferQueue request) {
        // next() is called outside the lock; an empty queue returns here and leaves any running
        // download, its queue and its listener untouched.
        RemoteFileItem nextItem = request.next();
        if (nextItem == null) {
            return;
        }
        DownloadHandle task = new DownloadHandle(nextItem);
        synchronized (this) {
            Logger2.log("SingleThreadDownloader", "submit");
            if (currentTask != null) {
                currentTask.cancel();
            }
            this.request = request;
            this.currentTask = task;
            this.listener = request.getListener();
            startProgressTask();
        }
        ForcedTask job = new ForcedTask(poolRunner, task);
        // On the single-thread executor this job runs only after any job already there has
        // finished.
        executor.execute(job);
    }

}
