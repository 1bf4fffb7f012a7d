/*
 * Listener contract for a pipe upload: resume, progress, pause, completion, failure and errors,
 * each call carrying the task id, so one listener can serve several tasks.
 */
package com.wellelia.cloud.transfer.callback;

/**
 * Events of a pipe upload task, keyed by the pipe's int task id.
 */
public interface UploadCallback {

    void onResumed(int id, String path);

    void onProgress(int id, long progress, long size, long speed);

    void onPaused(int id);

    void onCompleted(int id);

    // 上传失败，任务结束
    void onFailed(int id, String message);

    // 出错
    void onError(int id, String message);
}
