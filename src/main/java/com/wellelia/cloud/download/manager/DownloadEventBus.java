/*
 * Delivers download events to every registered DownloadStore on the Android main thread. Each
 * notify method can be called from any thread. It posts a Runnable to a Handler bound to the main
 * Looper, and that Runnable walks a copy of the listener list under the list's monitor, calling
 * one DownloadStore method per event. Listeners get events in the order they were posted. The copy
 * is taken when the Runnable runs, so a listener added after a post but before it runs still gets
 * that event.
 */
package com.wellelia.cloud.download.manager;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.download.callback.DownloadStore;
import com.wellelia.cloud.download.task2.SpeedInfo;
import com.wellelia.cloud.download.task2.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;

// 事件总线
public class DownloadEventBus {
    /**
     * Created on the first getInstance call. DownloadManager and DownloadTaskListener both reach
     * listeners through this shared bus.
     */
    private static DownloadEventBus instance;
    private final Handler handler;
    /**
     * The list is also the monitor that add, remove and every dispatch share.
     */
    private final ArrayList<DownloadStore> listeners;

    public DownloadEventBus() {
        handler = new Handler(Looper.getMainLooper()); // 切回主线程
        listeners = new ArrayList<DownloadStore>();
    }

    public static DownloadEventBus getInstance() {
        if (instance == null) {
            instance = new DownloadEventBus();
        }
        return instance;
    }

    public void addListener(DownloadStore listener) {
        // add and remove may come from any thread. Dispatch takes the same monitor, so the list
        // cannot change while it is being walked from another thread, and walks a copy, so a
        // listener may add or remove listeners inside its callback.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Each listener gets deleteTask with the id.
     */
    public void notifyStopped(String taskId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadStore l : new ArrayList<DownloadStore>(listeners)) {
                        l.deleteTask(taskId);
                    }
                }
            }
        });
    }

    public void notifyFailed(String taskId, int taskState, String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadStore l : new ArrayList<DownloadStore>(listeners)) {
                        l.updateError(taskId, taskState, errorMsg);
                    }
                }
            }
        });
    }

    public void notifyProgress(String taskId, long progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadStore l : new ArrayList<DownloadStore>(listeners)) {
                        l.updateProgress(taskId, progress);
                    }
                }
            }
        });
    }

    /**
     * loadTime, task and lastTask reach saveSegment unchanged. DownloadTaskListener passes the
     * current time in milliseconds and a null lastTask.
     */
    public void notifyFinished(String taskId, long loadTime, TaskInfo task, TaskInfo lastTask) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadStore l : new ArrayList<DownloadStore>(listeners)) {
                        l.saveSegment(taskId, loadTime, task, lastTask);
                    }
                }
            }
        });
    }

    public void notifyRenamed(String taskId, String customName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadStore l : new ArrayList<DownloadStore>(listeners)) {
                        l.renameFile(taskId, customName);
                    }
                }
            }
        });
    }

    /**
     * Every listener gets the same map instance through saveTasks. snapshotSpeeds builds a fresh
     * map on each call and keeps no reference to it.
     */
    public void notifySpeeds(HashMap<String, SpeedInfo> taskSpeeds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadStore l : new ArrayList<DownloadStore>(listeners)) {
                        l.saveTasks(taskSpeeds);
                    }
                }
            }
        });
    }

    /**
     * Removes the first equal entry and does nothing if the listener is absent. An event posted
     * earlier but not yet run no longer reaches a removed listener, because the copy is taken when
     * the Runnable runs.
     */
    public void removeListener(DownloadStore listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
