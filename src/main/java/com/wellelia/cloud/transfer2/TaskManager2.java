/*
 * Connects an UploadPool with the host's task store and a set of TaskEventListeners. Public
 * commands such as resume, pause, clear and per-task updates are queued on the inherited single
 * worker thread, where they write the task store and then act on the pool. The pool reports back
 * through downloadCallback, and item changes arrive through progressCallback. Each handler updates
 * the store or pool on the calling thread, then posts a fan-out to every registered listener on
 * the main looper, iterating over a copy of the list taken under its lock.
 */
package com.wellelia.cloud.transfer2;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.listener.ItemChangeListener;
import com.wellelia.cloud.transfer.callback.UploadCallback;
import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.log.MimeTypeUtils;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.download.queue.UploadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskManager2 extends AsyncExecutor<LocalFileItem> {

    /**
     * Every read and write of this list holds the list's own monitor: add, remove and each
     * notification copy.
     */
    private final ArrayList<TaskEventListener> listeners;
    private final Handler mainHandler;

    private final UploadPool scheduler;

    private Transmitter host;

    public TaskManager2(Transmitter host) {
        this.listeners = new ArrayList<TaskEventListener>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.host = host;
        this.scheduler = new UploadPool(this, 5);
    }

    // 未就绪的任务从调度中移除
    private void enqueueIfReady(LocalFileItem item) {
        int kind = item.getKind();
        boolean paused = item.isPaused();
        int state = item.getState();
        // Examples: a paused item of kind 0 is ready whatever its state; a paused item of kind 2
        // with state 0 is not ready and is removed from the pool; any item with state 1 is ready.
        boolean ready = (paused && kind == 0) || state == 1;
        if (!ready) {
            // Ready items are left as they are; this method never adds anything to the pool.
            scheduler.deleteTask(item.getId());
        }
    }

    public Transmitter getHost() {
        return host;
    }

    public void addListener(TaskEventListener l) {
        // Notifications iterate over a copy taken under this same lock on the main thread, so a
        // listener may add or remove itself from inside a callback.
        synchronized(listeners) {
            listeners.add(l);
        }
    }

    public void resumeTask(final LocalFileItem item) {
        execute(new Runnable() {
            @Override
            public void run() {
                // 设置文件状态
                getHost().getTaskStore().setBooleanValue(item.getId(), false);
                // The pool is refreshed only when canSyncOnMobile holds; otherwise only the stored
                // flag changes.
                if (getHost().canSyncOnMobile()) {
                    scheduler.refresh();
                }
            }
        });
    }

    public void updateTask(final String path, final long create) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The flag is saved before stopTask, so the store already marks the path by the
                // time the pool stops it.
                getHost().getTaskStore().saveBoolean(path, true, create);
                scheduler.stopTask(path);
            }
        });
    }

    public void deleteTasks(final List<LocalFileItem> items) {
        execute(new Runnable() {
            @Override
            public void run() {
                for (LocalFileItem item : items) {
                    // This runs on the worker thread, after any command queued earlier.
                    enqueueIfReady(item);
                }
            }
        });
    }

    public void removeListener(TaskEventListener l) {
        synchronized(listeners) {
            listeners.remove(l);
        }
    }

    public boolean isRunning() {
        // Reads the pool on the caller's thread, so commands still waiting on the worker are not
        // yet reflected.
        return scheduler.isStarted();
    }

    public int getActiveCount() {
        // Like isRunning, this reads the pool directly and not through the worker queue.
        return scheduler.getTaskCount();
    }

    public void clearAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                // clearAll uses stopAll, while pauseAll uses deleteAll.
                scheduler.stopAll();
            }
        });
    }

    public void resumeAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (getHost().canSyncOnMobile()) {
                    scheduler.refresh();
                }
            }
        });
    }

    public void pauseAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                scheduler.deleteAll();
            }
        });
    }

    /**
     * Pool events are handled on whatever thread the pool calls from; store and pool updates
     * happen there, and only the listener calls are moved to the main thread.
     */
    private final UploadCallback downloadCallback = new UploadCallback() {

        // The item is looked up before removeById so its total size is available for the record.
        // If the pool has no item for the id, nothing is saved, but the pipe cancel, the removal
        // and the listener notice still run.
        private void handleFailure(final int id, final String message, final int code) {
            LocalFileItem item = scheduler.getTaskById(id);
            if (item != null) {
                // 标记任务为失败状态
                getHost().getTaskStore().saveRecord(item.getId(), code, item.getTotalSize(), message, System.currentTimeMillis());
            }
            // 停留任务流
            scheduler.cancelPipeTask(id);
            // 删除调度任务
            scheduler.removeById(id);
            // 启动消息通知
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                        while (iterator.hasNext()) {
                            TaskEventListener listener = iterator.next();
                            listener.onError(id, code, message);
                        }
                    }
                }
            });
        }

        @Override
        public void onFailed(int id, String message) {
            // onFailed reports code -99 and onError reports -1, so listeners receive distinct
            // codes for the two paths.
            handleFailure(id, message, -99);
        }

        @Override
        public void onError(int id, String message) {
            handleFailure(id, message, -1);
        }

        @Override
        public void onResumed(final int id, final String path) {
            // When renameTask returns a value, the store entry keyed by it is pointed at the new
            // path; on null the store is left alone, but listeners are still sent the path.
            String prev = scheduler.renameTask(id, path);
            if (prev != null) {
                getHost().getTaskStore().setStringValue(prev, path);
            }
            // 启动消息通知
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                        while (iterator.hasNext()) {
                            TaskEventListener listener = iterator.next();
                            listener.onMessage(id, path);
                        }
                    }
                }
            });
        }

        // A pause only removes the id from the pool; nothing is written to the store before
        // listeners get onStatus.
        @Override
        public void onPaused(final int id) {
            // 删除调度任务
            scheduler.removeById(id);
            // 启动消息通知
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                        while (iterator.hasNext()) {
                            TaskEventListener listener = iterator.next();
                            listener.onStatus(id);
                        }
                    }
                }
            });
        }

        // When the pool holds no item for the id, nothing is stored, removed or announced.
        @Override
        public void onCompleted(final int id) {
            // 上传任务完成
            final LocalFileItem item = scheduler.getTaskById(id);
            if (item != null) {
                String name = MimeTypeUtils.getMimeType(item.getFile());
                // Only MIME types beginning with image or video are passed to the state holder,
                // with type 2 and the configured app id and secret. The remote name joins
                // directory and display name directly, so "/pics/" and "a.jpg" give "/pics/a.jpg".
                if (name.startsWith("image") || name.startsWith("video")) {
                    getHost().getStateHolder().addTask(item.getFile().getAbsolutePath(), item.getDirectory() + item.getDisplayName(), getHost().getConfig().getAppId(), 2, getHost().getConfig().getSecret());
                }
                // 设置任务完成
                final long now = System.currentTimeMillis();
                // The same timestamp is set as the item's transferred value, passed to
                // markFinished and sent to listeners.
                item.setTransferred(now);
                // Whatever markFinished returns goes to listeners as the last argument of onRange,
                // next to the item.
                final LocalFileItem prev = getHost().getTaskStore().markFinished(item.getId(), now);
                // 删除调度任务
                scheduler.removeById(id);
                // 启动消息通知
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                            while (iterator.hasNext()) {
                                TaskEventListener listener = iterator.next();
                                listener.onRange(id, now, item, prev);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onProgress(final int id, final long progress, final long size, final long speed) {
            // Progress is not stored; each report is only forwarded, with one main-thread post per
            // event.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                        while (iterator.hasNext()) {
                            TaskEventListener listener = iterator.next();
                            listener.onProgress(id, progress, size, speed);
                        }
                    }
                }
            });
        }

    };

    private ItemChangeListener progressCallback = new ItemChangeListener() {

        @Override
        public void onItemChanged(final LocalFileItem item) {
            // The store write is queued on the worker thread and the notice is posted to the main
            // thread, so neither is ordered against the other and listeners may hear the new kind
            // before it is saved.
            execute(new Runnable() {
                @Override
                public void run() {
                    // 设置状态
                    getHost().getTaskStore().setIntValue(item.getId(), item.getKind());
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                        while (iterator.hasNext()) {
                            TaskEventListener listener = iterator.next();
                            listener.onSuccess(item.getId(), item.getKind());
                        }
                    }
                }
            });
        }

    };

    public UploadCallback getDownloadCallback() {
        return downloadCallback;
    }

    public ItemChangeListener getProgressCallback() {
        return progressCallback;
    }

    @Override
    public void notifyListeners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    Iterator<TaskEventListener> iterator = new ArrayList<TaskEventListener>(listeners).iterator();
                    while (iterator.hasNext()) {
                        TaskEventListener listener = iterator.next();
                        listener.onStart();
                    }
                }
            }
        });
    }
}
