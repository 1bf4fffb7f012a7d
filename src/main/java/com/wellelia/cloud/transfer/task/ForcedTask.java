/*
 * Download task built with forced set, so it runs whenever a Transmitter exists, whatever
 * canSyncOnMobile() returns.
 */
package com.wellelia.cloud.transfer.task;

import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.download.worker.BaseDownloader;

/**
 * 远程文件下载强制类型任务，即使不允许流量下载，也能成功开启。
 */

public class ForcedTask extends BaseTask {

    public ForcedTask(BaseDownloader manager, DownloadHandle info) {
        super(manager, info, true);
    }
}
