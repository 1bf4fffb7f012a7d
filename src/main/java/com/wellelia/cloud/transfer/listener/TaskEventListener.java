package com.wellelia.cloud.transfer.listener;

import com.wellelia.cloud.transfer.model.LocalFileItem;

/**
 * [描述] 远程文件传输事件监听器
 */

public interface TaskEventListener {

    // 开始传输
    void onStart();

    // 传输成功完成
    void onSuccess(String remotePath, int code);

    // 传输状态通知
    void onStatus(int code);

    // 传输过程中杂项通知
    void onMessage(int code, String message);

    // 传输失败
    void onError(int index, int subCode, String message);

    // 传输片段通知
    void onRange(int seek, long bytes, LocalFileItem item, LocalFileItem fileAppend);

    // 传输进度回调
    void onProgress(int progress, long uploaded, long todoBytes, long speed);
}
