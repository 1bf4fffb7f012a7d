/*
 * Runs a DownloadTask for each submitted FileInfo, one at a time on a single worker thread in
 * submission order. Every task shares the one Uploader created with the runner.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.range.Uploader;
import com.wellelia.cloud.download.task.DownloadTask;
import com.wellelia.cloud.transfer2.ItemLoader;
import com.wellelia.cloud.transfer.model.FileInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {

    private ItemLoader host;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Uploader context;

    public TaskRunner(ItemLoader host) {
        this.host = host;
        context = new Uploader();
    }

    public ItemLoader getHost() {
        return host;
    }

    public void reset() {

    }

    /**
     * Submits are serialized on the runner. submitAll locks per item, so another caller's items
     * can fall between the items of one list.
     */
    public synchronized void submit(FileInfo fileInfo) {
        DownloadTask task = new DownloadTask(this, context, fileInfo);
        executor.execute(task);

    }

    public void submitAll(List<FileInfo> fileInfos) {
        for (FileInfo fileInfo : fileInfos) {
            submit(fileInfo);
        }
    }
}
