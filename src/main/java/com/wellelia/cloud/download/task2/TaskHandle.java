/*
 * Pairs a task's data with its in-flight OkHttp call so the download can be stopped: cancel()
 * raises the flag read through isCancelled and aborts the current call.
 */
package com.wellelia.cloud.download.task2;

import okhttp3.Call;

public class TaskHandle {

    private final TaskInfo taskInfo;

    private Call call;

    private boolean cancelled = false;

    public TaskHandle(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
