/*
 * Stores a batch of FileInfo items in ShareTable under the host's data index, then hands them to a
 * TaskRunner, and deletes each row by its path when the callback reports that item loaded. reload
 * resets the runner and resubmits whatever rows remain, so items never reported are picked up
 * again.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.db.dao.ShareTable;
import com.wellelia.cloud.transfer.model.FileInfo;
import com.wellelia.cloud.download.queue.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class ItemLoader {

    private Transmitter host;

    private TaskRunner worker;

    public ItemLoader(Transmitter host) {
        this.host = host;
        this.worker = new TaskRunner(this);
    }

    public Transmitter getHost() {
        return host;
    }

    /**
     * Rows are inserted before submission, so each item already has its row by the time the runner
     * starts it.
     */
    public void setItems(List<FileInfo> items) {
        // 保存数据
        ShareTable.insertAll(host.getDataIndex(), items);
        // 执行任务
        worker.submitAll(items);
    }

    private ItemCallback callback = new ItemCallback() {

        @Override
        public void onItemLoaded(FileInfo item) {
            ShareTable.deleteByKey(getHost().getDataIndex(), String.valueOf(item.path));
        }

    };

    public ItemCallback getCallback() {
        return callback;
    }

    public void reload() {
    	worker.reset();
        ArrayList<FileInfo> pending = ShareTable.queryAll(getHost().getDataIndex());
        worker.submitAll(pending);
    }

    /**
     * 数据载入通知
     */
    public interface ItemCallback {
        void onItemLoaded(FileInfo file);
    }
}
