/*
 * Process-wide fan-out of upload events to registered TaskEventListener objects. Every notify
 * method posts to the main looper, so callbacks run on the main thread, after the caller returns
 * and in posting order, while add and remove may run on any thread. Each notify maps to one
 * listener method: completed to onRange, failed to onMessage, file-ready to onSuccess and
 * state-changed to onStatus.
 */
package com.wellelia.cloud.upload;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.transfer.model.MediaItem;

import java.util.ArrayList;

public class TaskEventBus {

    private static TaskEventBus instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A list, not a set: adding the same listener twice delivers each event twice, and remove
     * drops one occurrence.
     */
    private final ArrayList<TaskEventListener> listeners = new ArrayList<>();

    /**
     * Lazy singleton; the Handler is bound to the main looper at creation, whichever thread calls
     * first.
     */
    public static TaskEventBus getInstance() {
        if (instance == null) {
            instance = new TaskEventBus();
        }
        return instance;
    }

    public void notifyStateChanged(int state) {
        // What counts is the set of listeners present when the posted job runs, not when notify is
        // called.
        mainHandler.post(() -> {
            // The lock guards iteration against add/remove from other threads. The loop runs over a
            // copy, so a listener may add or remove listeners inside a callback.
            synchronized (listeners) {
                for (TaskEventListener listener : new ArrayList<>(listeners)) {
                    listener.onStatus(state);
                }
            }
        });
    }

    public void notifyError(int id, int taskState, String message) {
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (TaskEventListener listener : new ArrayList<>(listeners)) {
                    listener.onError(id, taskState, message);
                }
            }
        });
    }

    public void notifyProgress(int id, long progress, long total, long speed) {
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (TaskEventListener listener : new ArrayList<>(listeners)) {
                    listener.onProgress(id, progress, total, speed);
                }
            }
        });
    }

    /**
     * elapsed is passed through unchanged; DownloadManager supplies the current wall-clock time in
     * milliseconds.
     */
    public void notifyCompleted(int id, long elapsed, MediaItem item, MediaItem old) {
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (TaskEventListener listener : new ArrayList<>(listeners)) {
                    listener.onRange(id, elapsed, item, old);
                }
            }
        });
    }

    public void notifyFailed(int id, String action) {
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (TaskEventListener listener : new ArrayList<>(listeners)) {
                    listener.onMessage(id, action);
                }
            }
        });
    }

    public void addListener(TaskEventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void notifyFileReady(String id, int kind) {
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (TaskEventListener listener : new ArrayList<>(listeners)) {
                    listener.onSuccess(id, kind);
                }
            }
        });
    }

    public void removeListener(TaskEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
