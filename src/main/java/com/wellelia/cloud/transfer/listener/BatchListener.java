package com.wellelia.cloud.transfer.listener;

import java.util.List;

/**
 * [描述]	批量文件传输回调接口
 */
public interface BatchListener {

    // 批量传输开始
    void onStart();

    // 文件路径列表通知
    void onList(List<String> paths);

    // 进度回调
    void onProgress(long progress, long totalBytes);
}
