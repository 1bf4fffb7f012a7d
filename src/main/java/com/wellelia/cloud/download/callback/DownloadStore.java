/*
 * Persistence contract for download tasks: saving a batch keyed by task id, deleting a task,
 * renaming its final file, and recording errors, progress and segment splits.
 */
package com.wellelia.cloud.download.callback;

import com.wellelia.cloud.download.task2.SpeedInfo;
import com.wellelia.cloud.download.task2.TaskInfo;

import java.util.HashMap;

public interface DownloadStore {

    void saveTasks(HashMap<String, SpeedInfo> list);

    void deleteTask(String taskId);

    void renameFile(String taskId, String finalFileName);

    void updateError(String taskId, int state, String error);

    void updateProgress(String taskId, long downloaded);

    void saveSegment(String taskId, long start, TaskInfo oldPart, TaskInfo newPart);
}
