/*
 * Download job that, when run, hands itself to its downloader only if a Transmitter instance
 * exists and either forced is set or canSyncOnMobile() is true.
 */
package com.wellelia.cloud.transfer.task;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.download.worker.BaseDownloader;

/**
 * 远程文件下载基础类型任务
 */

public class BaseTask implements Runnable {
    private final BaseDownloader scheduler;
    private final DownloadHandle info;
    private final boolean forced;

    public BaseTask(BaseDownloader scheduler, DownloadHandle info) {
        this(scheduler, info, false);
    }

    // forced == true，即使不允许流量下载也开始下载
    public BaseTask(BaseDownloader scheduler, DownloadHandle info, boolean forced) {
        this.scheduler = scheduler;
        this.info = info;
        this.forced = forced;
    }

    public DownloadHandle getInfo() {
        return info;
    }

    @Override
    public void run() {
        Transmitter transfer = Transmitter.peekInstance();
        if (transfer != null) {
            // Without a Transmitter, or when canSyncOnMobile() is false and the task is not
            // forced, the task just ends and nothing is downloaded.
            if (forced || transfer.canSyncOnMobile()) {
                scheduler.download(this);
            }
        }
    }
}
