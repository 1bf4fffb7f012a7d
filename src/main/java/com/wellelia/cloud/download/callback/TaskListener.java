/*
 * Lifecycle events for a download task; creation hands over the cancellable TaskHandle, while the
 * later events carry only the TaskInfo data.
 */
package com.wellelia.cloud.download.callback;

import com.wellelia.cloud.download.task2.TaskHandle;
import com.wellelia.cloud.download.task2.TaskInfo;

public interface TaskListener {

    void onTaskCreated(TaskHandle task);

    void onTaskStarted(TaskInfo task);

    void onTaskFailed(TaskInfo task, String message);

    void onTaskPaused(TaskInfo task);

    void onTaskCancelled(TaskInfo task);

    void onTaskFinished(TaskInfo task);
}
