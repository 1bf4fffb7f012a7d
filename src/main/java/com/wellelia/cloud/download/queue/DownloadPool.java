/*
 * Downloads the remote items that TaskPool chooses. Each launched item is wrapped in a
 * DownloadHandle and run as a BaseTask on a cached thread pool, and every live handle is kept in
 * activeTasks. Pending work comes from a PendingTaskQueue. Delete, stop and the bulk operations
 * remove the affected ids from it before the base class pulls more. While the pool is started, a
 * ProgressTask asks the host to recompute speed; it is created on pool start and cancelled on pool
 * stop. onDownloadDone closes the loop by dropping the finished item and calling tryNext.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.transfer.task.BaseTask;
import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.download.worker.DefaultDownloader;
import com.wellelia.cloud.transfer.listener.FileListener;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer2.AsyncExecutor;
import com.wellelia.cloud.transfer2.UploadManager;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.timer.task.ProgressTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPool extends TaskPool<RemoteFileItem> {

    /**
     * One downloader is shared by every BaseTask, so the callback set in submit applies to all
     * downloads, including those already running.
     */
    private final DefaultDownloader transferPipe;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Guarded by its own monitor. Code that holds both locks takes tasks first.
     */
    private final ArrayList<DownloadHandle> activeTasks = new ArrayList<DownloadHandle>();
    private ProgressTask progressTask;
    private PendingTaskQueue helper = new PendingTaskQueue();

    public DownloadPool(UploadManager host, int maxTasks) {
        super(host, maxTasks);

        transferPipe = new DefaultDownloader(host.getHost().getConfig(), host.getUploadListener());
    }

    public UploadManager getHost() {
        return (UploadManager) super.getTaskHost();
    }

    @Override
    protected List<RemoteFileItem> fetchTasks(String[] excludeIds, int count) {
        return helper.selectTasks(excludeIds, count);
    }

    @Override
    protected boolean canRun() {
        return getHost().getHost().canSyncOnMobile();
    }

    @Override
    protected void onPoolStart() {
        super.onPoolStart();
        Logger2.info("下载DownloadPool", "onPoolStart");
        // A new timer is created only when none exists or the old one was cancelled, so repeated
        // pool starts never run two progress timers.
        if (progressTask == null || progressTask.isCancelled()) {
            progressTask = new ProgressTask("DownloadProgressTask") {
                @Override
                public void run() {
                    Logger2.debug("DownloadProgressTask", "更新进度 & isCanceled = " + isCancelled());
                    DownloadPool.this.getHost().computeSpeed(getInterval());
                }
            };
            progressTask.start();

            Logger2.info("下载DownloadPool", "checkDownloadProgressTask.schedule()");
        }
    }

    @Override
    protected void onPoolStop() {
        super.onPoolStop();
        Logger2.info("下载DownloadPool", "onPoolStop");
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
            Logger2.info("下载DownloadPool", "checkDownloadProgressTask.cancel()");
        }
    }

    /**
     * Adds no work. It only replaces the file callback on the shared downloader.
     */
    public void submit(FileListener fileListener) {
        transferPipe.setFileCallback(fileListener);
    }

    protected void startDownload(RemoteFileItem task) {
        DownloadHandle handle = new DownloadHandle(task);
        BaseTask thread = new BaseTask(transferPipe, handle);
        executor.execute(thread);

        synchronized (activeTasks) {
            activeTasks.add(handle);
        }
    }

    public void onDownloadDone(DownloadHandle handle) {
        // Lock order is tasks, then activeTasks, the same order as tryNext, deleteTask and
        // stopTask reaching startDownload, removeDownload and cancelDownload.
        synchronized (tasks) {
            synchronized (activeTasks) {
                Logger2.info("下载DownloadPool", "onTaskDone & remove request");
                activeTasks.remove(handle);
            }

            // The loop breaks right after tasks.remove, because advancing a for-each iterator
            // after a structural change throws ConcurrentModificationException.
            boolean found = false;
            for (RemoteFileItem item : tasks) {//find in queue
                if (handle.getInfo().getId().equals(item.getId())) {
                    tasks.remove(item);
                    found = true;
                    break;
                }
            }

            // The pool refills only when the item was still in tasks. A handle whose item was
            // already deleted or stopped starts nothing.
            if (found) {
                tryNext();
            } else {
                Logger2.info("下载DownloadPool", "onTaskDone & doingTasks没有找到对应的进行中任务");
            }
        }
    }

    @Override
    protected void onTaskDelete(RemoteFileItem task) {//pool线程
        removeDownload(task);
    }

    @Override
    public void deleteTask(String id) {
        // The id leaves the pending queue first, because super.deleteTask calls tryNext, which
        // fetches from that queue and no longer excludes the id once it has left tasks.
        helper.removeTask(id);

        super.deleteTask(id);
    }

    /**
     * Calls remove on the matching handle and drops it from activeTasks. An id with no live handle
     * does nothing.
     */
    protected void removeDownload(RemoteFileItem task) {
        synchronized (activeTasks) {
            for (DownloadHandle h : activeTasks) {
                if (task.getId().equals(h.getInfo().getId())) {
                    h.remove();

                    activeTasks.remove(h);
                    break;
                }
            }
        }
    }

    @Override
    protected void onTaskStop(RemoteFileItem task) {
        cancelDownload(task);
    }

    @Override
    public void stopTask(String id) {
        helper.removeTask(id);
        super.stopTask(id);
    }

    /**
     * Same as removeDownload, but calls cancel on the handle instead of remove.
     */
    protected void cancelDownload(RemoteFileItem task) {
        synchronized (activeTasks) {
            for (DownloadHandle h : activeTasks) {
                if (task.getId().equals(h.getInfo().getId())) {
                    h.cancel();

                    activeTasks.remove(h);
                    break;
                }
            }
        }
    }

    @Override
    protected void launchTask(RemoteFileItem task) {
        startDownload(task);
    }

    /**
     * 用于进度汇总
     */
    public HashMap<String, Long> getProgressMap() {
        // Builds a new map from each active download's id to its total size, taken under the lock
        // as a snapshot.
        synchronized (activeTasks) {
            HashMap<String, Long> map = new HashMap<String, Long>();
            for (DownloadHandle handle : activeTasks) {
                RemoteFileItem info = handle.getInfo();
                map.put(info.getId(), info.getTotalSize());
            }
            return map;
        }
    }

    @Override
    public void deleteAll() {
        helper.clear();

        super.deleteAll();
    }

    @Override
    public void stopAll() {
        helper.clear();

        super.stopAll();
    }

    /**
     * getHost reads super.getTaskHost, so this override does not call itself.
     */
    @Override
    public AsyncExecutor<RemoteFileItem> getTaskHost() {
        return getHost();
    }
}
