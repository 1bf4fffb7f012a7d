package com.wellelia.cloud.transfer.listener;

/**
 * [描述]	传输/同步状态监听器
 */
public interface StateListener {
    // 1. 开始同步
    void onStart();
    // 2. 传输结果通知
    void onResult(boolean paused, int error);
    // 3. 文件总数改动通知
    void onSize(int done, int total);
    // 4. 暂停同步通知
    void onPause();
    // 5. 继续同步通知
    void onResume();
    // 6. 取消同步通知
    void onCancel();
}
