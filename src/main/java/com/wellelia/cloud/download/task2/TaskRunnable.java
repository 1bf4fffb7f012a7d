/*
 * Adapts a download to a Runnable: whichever thread runs it calls the worker's downloadUntilDone
 * for the held task handle.
 */
package com.wellelia.cloud.download.task2;

import com.wellelia.cloud.download.worker2.DownloadWorker;

public class TaskRunnable implements Runnable {

    private DownloadWorker uploader;

    private TaskHandle handle;

    public TaskRunnable(DownloadWorker uploader, TaskHandle handle) {
        this.uploader = uploader;
        this.handle = handle;
    }

    @Override
    public void run() {
        uploader.downloadUntilDone(handle);
    }
}
