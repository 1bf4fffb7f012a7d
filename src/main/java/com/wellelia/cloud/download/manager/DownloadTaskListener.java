/*
 * Turns worker callbacks into DAO writes and main-thread events. Most callbacks first store the
 * change for the task id through the task DAO, then post the matching DownloadEventBus
 * notification; onTaskPaused only posts. onTaskCreated alone goes back to the scheduler to free
 * the task's slot.
 */
package com.wellelia.cloud.download.manager;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.download.cache.DownloadCacheManager;
import com.wellelia.cloud.download.callback.TaskListener;
import com.wellelia.cloud.download.task2.TaskHandle;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.log.MediaStoreInserter;
import com.wellelia.cloud.media.MediaTypes;

// 任务监听
class DownloadTaskListener implements TaskListener {
    /**
     * The scheduler that created this listener through its DownloadWorker.
     */
    private DownloadScheduler owner;

    public DownloadTaskListener(DownloadScheduler delegate) {
        this.owner = delegate;
    }

    @Override
    public void onTaskCreated(TaskHandle handle) {
        // Frees the slot. The scheduler then starts waiting tasks and may report that it has gone
        // idle.
        owner.removeTask(handle.getTaskInfo().getId());
    }

    @Override
    public void onTaskStarted(TaskInfo task) {
        // The custom name is stored first, so listeners reacting to the rename see it already in
        // the DAO.
        DownloadCacheManager.getInstance().getTaskDao()
                .updateTargetName(task.getId(), task.getCustomName());
        DownloadEventBus.getInstance().notifyRenamed(task.getId(), task.getCustomName());
    }

    @Override
    public void onTaskFailed(TaskInfo task, String errorMsg) {
        DownloadCacheManager.getInstance().getTaskDao()
                .markFailed(task.getId(), errorMsg);
        DownloadEventBus.getInstance().notifyFailed(task.getId(), task.getState(), errorMsg);
    }

    @Override
    public void onTaskPaused(TaskInfo task) {
        // No DAO write here, because DownloadManager stores the pause before it cancels the
        // handle.
        DownloadEventBus.getInstance().notifyStopped(task.getId());
    }

    @Override
    public void onTaskCancelled(TaskInfo task) {
        // The worker calls this once it learns the file's length: it is stored as the total size.
        DownloadCacheManager.getInstance().getTaskDao()
                .updateTotalSize(task.getId(), task.getProgress());
        DownloadEventBus.getInstance().notifyProgress(task.getId(), task.getProgress());
    }

    @Override
    public void onTaskFinished(TaskInfo task) {
        String path = task.getFile().getAbsolutePath();
        // Only files whose extension maps to an image are added to the media store.
        if (MediaTypes.getMediaType(MediaTypes.getExtension(path)) == MediaTypes.MediaType.image) {
            MediaStoreInserter.insertIntoMediaStore(ArsCloudApplication.getInstance(), path);
        }
        DownloadCacheManager.getInstance().getTaskDao()
                .updateStatus(task.getId(), 1);
        // The finish time is taken when this callback runs, and no previous task is passed.
        DownloadEventBus.getInstance().notifyFinished(task.getId(), System.currentTimeMillis(), task, null);
    }
}
