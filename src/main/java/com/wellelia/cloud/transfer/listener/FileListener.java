/*
 * Callback that receives the local File a download produced.
 */
package com.wellelia.cloud.transfer.listener;

import java.io.File;

/**
 * [描述]	文件下载监听接口
 */
public interface FileListener {
    void onFile(File target);
}
