package com.wellelia.cloud.listener;

/**
 * 下载任务监听者
 */
public interface TaskEventListener {

    /**
     * 完成
     * @param pipeId
     */
    public void onCompleted(int pipeId);

    /**
     * 进度更新
     * @param pipeId
     * @param transferredSize
     * @param completedSize
     * @param totalSize
     */
    public void onProgress(int pipeId, long transferredSize, long completedSize, long totalSize);

    /**
     * 错误
     * @param pipeId
     * @param message
     */
    public void onError(int pipeId, String message);

    /**
     * 暂停
     * @param pipeId
     */
    public void onPaused(int pipeId);

    /**
     * 失败
     * @param pipeId
     * @param message
     */
    public void onFailed(int pipeId, String message);

    /**
     * 继续
     * @param pipeId
     * @param message
     */
    public void onResumed(int pipeId, String message);
}
