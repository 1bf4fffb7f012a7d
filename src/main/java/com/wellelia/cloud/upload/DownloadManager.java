/*
 * Process-wide coordinator for upload tasks run by a PipeUploadController: public commands are
 * queued through the inherited execute, and most end in taskStore.refresh() or stopAll(). The
 * controller reports back through taskListener, which writes the outcome to the upload DAO,
 * removes the task from the controller and posts an event on TaskEventBus. progressListener
 * records a pipe id for a changed item and announces it. Whether transfers may run depends on
 * login, the paused flag and the Wi-Fi setting, all checked in canDownload.
 */
package com.wellelia.cloud.upload;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer2.AsyncExecutor;
import com.wellelia.cloud.listener.ItemChangeListener;
import com.wellelia.cloud.transfer.callback.UploadCallback;
import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.log.MimeTypeUtils;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.upload.cache.UploadDbManager;
import com.wellelia.cloud.upload.pipe.PipeUploadController;

import java.util.List;

public class DownloadManager extends AsyncExecutor<MediaItem> {

    private static DownloadManager instance;

    /**
     * Read by isPaused and canDownload; while it is true, canDownload returns false.
     */
    private boolean paused = false;

    // 用户ID
    private String userId;

    // 上传控制器
    private PipeUploadController taskStore;

    /**
     * Callbacks from the controller, keyed by its int task id; error and failure always remove the
     * task from the controller, completion only when the item is still found.
     */
    private final UploadCallback taskListener = new UploadCallback() {

        @Override
        public void onCompleted(int taskId) {
            MediaItem item = taskStore.findById(taskId);
            if (item != null) {
                String mimeType = MimeTypeUtils.getMimeType(item.getFile());
                // Only image and video files go to the Transmitter state holder; the target is the
                // directory and display name joined with no separator, so the directory must
                // already end with one.
                if (mimeType.startsWith("image") || mimeType.startsWith("video")) {
                    Transmitter.getInstance().getStateHolder().addTask(
                            item.getFile().getAbsolutePath(), item.getDirectory() + item.getDisplayName(),
                            item.getAlbum(), 5, getDownloadDir());
                }
                // 保存数据库
                long now = System.currentTimeMillis();
                // One timestamp serves both the item and the completion event, so listeners get
                // the same value that was set on the item.
                item.setTransferred(now);
                UploadDbManager.getInstance().getUploadDao().markFinished(item.getId());
                taskStore.removeById(taskId);
                TaskEventBus.getInstance().notifyCompleted(taskId, now, item, null);
            }
        }

        @Override
        public void onProgress(int taskId, long progress, long total, long speed) {
            TaskEventBus.getInstance().notifyProgress(taskId, progress, total, speed);
        }

        @Override
        public void onError(int taskId, String message) {
            // Errors and failures share finishTask and differ only in the stored state: -1 here,
            // -99 for onFailed.
            finishTask(taskId, message, -1);
        }

        @Override
        public void onPaused(int taskId) {
            // Pausing removes the task without touching the DAO and reports the task id through
            // notifyStateChanged.
            taskStore.removeById(taskId);
            TaskEventBus.getInstance().notifyStateChanged(taskId);
        }

        @Override
        public void onFailed(int taskId, String message) {
            finishTask(taskId, message, -99);
        }

        // The DAO row is updated only when the item is still known, but the pipe task is cancelled
        // and removed and the error is posted in every case.
        private void finishTask(int taskId, String message, int state) {
            MediaItem item = taskStore.findById(taskId);
            if (item != null) {
                UploadDbManager.getInstance().getUploadDao().updateStatus(item.getId(), state,
                        item.getTotalSize(), message);
            }
            taskStore.cancelPipeTask(taskId);
            taskStore.removeById(taskId);
            TaskEventBus.getInstance().notifyError(taskId, state, message);
        }

        @Override
        public void onResumed(int id, String path) {
            // When updateTargetName returns a name, that name is mapped to path in the Transmitter
            // task store; the bus event is posted either way.
            String name = taskStore.updateTargetName(id, path);
            if (name != null) {
                Transmitter.peekInstance().getTaskStore().setStringValue(name, path);
            }
            TaskEventBus.getInstance().notifyFailed(id, path);
        }
    };

    private ItemChangeListener progressListener = new ItemChangeListener() {
        @Override
        public void onItemChanged(LocalFileItem item) {
            // The pipe id write is queued while the event is posted at once, so listeners may hear
            // of the item before its row is updated.
            execute(new Runnable() {
                @Override
                public void run() {
                    UploadDbManager.getInstance().getUploadDao().setPipeId(item.getId(), item.getKind());
                }
            });
            TaskEventBus.getInstance().notifyFileReady(item.getId(), item.getKind());
        }
    };

    /**
     * Login is checked only here: when logged out, userId and taskStore stay null, and the methods
     * that use taskStore need an instance built while logged in.
     */
    public DownloadManager() {
        if (AppPreferences.getInstance().isLoggedIn()) {
            this.userId = AccountPreferences.getInstance().getUserId();
            this.taskStore = new PipeUploadController(this, 5);
        }
    }

    /**
     * Lazily creates the single instance, so the login state at the first call decides whether it
     * gets a controller.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Skips the refresh for an item that is paused and of kind 0, or that has state 1; anything
     * else, such as a paused kind-1 item, triggers a refresh. The local paused hides the field.
     */
    private void handleTask(MediaItem item) {
        int kind = item.getKind();
        boolean upload = (kind == 0);
        boolean paused = item.isPaused() && upload;
        boolean error = (item.getState() == 1);
        if (paused || error) {
            return;
        }
        taskStore.refresh();
    }

    public void addListener(TaskEventListener listener) {
        TaskEventBus.getInstance().addListener(listener);
    }

    public void onTaskDeleted(MediaItem item) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Removes the row first, then refreshes only when canDownload allows, unlike
                // onTaskProgress, which refreshes unconditionally.
                UploadDbManager.getInstance().getUploadDao().deleteByKey(item.getId());
                if (canDownload()) {
                    taskStore.refresh();
                }
            }
        });
    }

    public void onTasksLoaded(List<MediaItem> items) {
        execute(new Runnable() {
            @Override
            public void run() {
                // One queued job walks the whole list, and each qualifying item calls refresh, so
                // n runnable items cause n refreshes.
                for (MediaItem item : items) {
                    handleTask(item);
                }
            }
        });
    }

    public void onTaskProgress(String taskId, long progress) {
        execute(new Runnable() {
            @Override
            public void run() {
                UploadDbManager.getInstance().getUploadDao().updateProgress(taskId, progress);
                taskStore.refresh();
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Does nothing; listeners of this class are reached only through TaskEventBus.
     */
    @Override
    public void notifyListeners() {

    }

    public void removeListener(TaskEventListener listener) {
        TaskEventBus.getInstance().removeListener(listener);
    }

    /**
     * When logged in, this is the account's share circle token, which taskListener passes as the
     * last argument when handing off media; when logged out it is an empty string.
     */
    public String getDownloadDir() {
        if (AppPreferences.getInstance().isLoggedIn()) {
            return AccountPreferences.getInstance().getShareCircleToken();
        }
        return "";
    }

    /**
     * True only when logged in, not paused, and either on Wi-Fi or allowed to transfer without it.
     */
    public boolean canDownload() {
        if (AppPreferences.getInstance().isLoggedIn() && !isPaused()) {
            return NetworkUtils.isWifiConnected(ArsCloudApplication.getInstance())
                    || AccountPreferences.getInstance().isTransWithoutWifi();
        }
        return false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Refreshes with no canDownload check, unlike resumeIfAllowed and resumeAll.
     */
    public void startAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager.this.taskStore.refresh();
            }
        });
    }

    /**
     * Does the same as resumeAll.
     */
    public void resumeIfAllowed() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (canDownload()) {
                    DownloadManager.this.taskStore.refresh();
                }
            }
        });
    }

    /**
     * pauseAll and stopAll both only call taskStore.stopAll; neither sets the paused flag, so
     * canDownload is unaffected.
     */
    public void pauseAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager.this.taskStore.stopAll();
            }
        });
    }

    /**
     * Fills the pool again, when canDownload allows it at the moment the executor runs this.
     */
    public void resumeAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (canDownload()) {
                    DownloadManager.this.taskStore.refresh();
                }
            }
        });
    }

    public void stopAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager.this.taskStore.stopAll();
            }
        });
    }

    /**
     * Marks these items paused, then stops the running uploads among them.
     */
    public void pauseTasks(final List<MediaItem> items) {
        execute(new Runnable() {
            @Override
            public void run() {
                for (MediaItem item : items) {
                    // Stored first, so the freed slot does not start the same upload again.
                    UploadDbManager.getInstance().getUploadDao().setPaused(item.getId(), true);
                    DownloadManager.this.taskStore.stopTask(item.getId());
                }
            }
        });
    }

    public UploadCallback getTaskListener() {
        return taskListener;
    }

    public ItemChangeListener getProgressListener() {
        return progressListener;
    }
}
