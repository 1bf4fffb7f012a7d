/*
 * A Runnable that holds one FileInfo and, when run, passes itself to the Uploader given at
 * construction, which does the work. The loader, its callback and its Transmitter are not stored
 * here; each accessor reads them again through the TaskRunner's host on every call.
 */
package com.wellelia.cloud.download.task;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.range.Uploader;
import com.wellelia.cloud.transfer2.ItemLoader;
import com.wellelia.cloud.transfer.model.FileInfo;
import com.wellelia.cloud.download.queue.TaskRunner;

import okhttp3.Call;

public class DownloadTask implements Runnable {

    private Uploader dispatcher;
    private FileInfo source;
    private TaskRunner provider;
    private Call call;

    public DownloadTask(TaskRunner provider, Uploader dispatcher, FileInfo source) {
        this.provider = provider;
        this.dispatcher = dispatcher;
        this.source = source;
    }

    public Transmitter getResult() {
        return getRequest().getHost();
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public ItemLoader getRequest() {
        return provider.getHost();
    }

    public ItemLoader.ItemCallback getOptions() {
        return getRequest().getCallback();
    }

    public FileInfo getSource() {
        return source;
    }

    @Override
    public void run() {
        // All work happens in the dispatcher on the thread that runs this task.
        dispatcher.upload(this);
    }


}
