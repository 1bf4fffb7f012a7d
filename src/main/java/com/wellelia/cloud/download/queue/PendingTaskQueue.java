/*
 * Buffers up to 200 remote items so that scheduling does not query the store on every call.
 * selectTasks refills the buffer when it holds fewer items than there are free slots. It then
 * polls items off the front, skipping ids already running, until enough are picked or the buffer
 * runs dry, and logs the running, picked and remaining ids. All three methods hold the write lock
 * of one ReentrantReadWriteLock; no method here takes the read lock.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PendingTaskQueue {
    /**
     * Page size asked of the local store on each refill.
     */
    private int maxSize = 200;
    private ReentrantReadWriteLock lock;
    private LinkedList<RemoteFileItem> tasks;

    public PendingTaskQueue() {
        lock = new ReentrantReadWriteLock();
        tasks = new LinkedList<RemoteFileItem>();
    }

    public List<RemoteFileItem> selectTasks(String[] runningTasksIds, int maxTasks) {
        getLock().writeLock().lock();
        try {
        // For example, with maxTasks 5 and 2 running ids, 3 items are wanted.
        int maxTasksNeedRun = (maxTasks - runningTasksIds.length);
        if (tasks.size() < maxTasksNeedRun) {
            // Clearing before the refill keeps leftover buffered items from being listed twice.
            tasks.clear();
            tasks.addAll(Transmitter.getInstance().getLocalStore().listPage(maxSize));
            String infoString = "查询到" + tasks.size() + "个";
            // At most the first five ids are logged, to keep the line short.
            for (int i = 0; i < Math.min(tasks.size(), 5); i++) {
                infoString = infoString + ((i == 0) ? "，其中" : ",") + tasks.get(i).getId();
            }
            Logger2.log("tryNext Queue", infoString);
        }
        // 找出不在正在下载里的任务
        List<RemoteFileItem> newTasks = new ArrayList<RemoteFileItem>();
        // Items that are already running are polled and dropped, not put back. With 3 wanted and a
        // buffer of A, B (running), C, D, the call returns A, C, D and leaves the buffer empty.
        while (newTasks.size() < maxTasksNeedRun && !tasks.isEmpty()) {
            RemoteFileItem task = tasks.poll();
            String currentTaskId = task.getId();
            boolean isExecuteing = false;
            for (String id : runningTasksIds) {
                if (id.equals(currentTaskId)) {
                    isExecuteing = true;
                    break;
                }
            }
            if (!isExecuteing) {
                newTasks.add(task);
            }
        }

        {
            String infoString = "正在运行" + runningTasksIds.length + "个";
            for (int i = 0; i < runningTasksIds.length; i++) {
                infoString = infoString + ((i == 0) ? "，其中" : ",") + runningTasksIds[i];
            }
            Logger2.log("tryNext Queue", infoString);
        }
        {
            String infoString = "需要启动" + newTasks.size() + "个任务";
            for (int i = 0; i < newTasks.size(); i++) {
                infoString = infoString + ((i == 0) ? "，其中" : ",") + newTasks.get(i).getId();
            }
            Logger2.log("tryNext Queue", infoString);
        }
        {
            String infoString = "剩余" + tasks.size() + "个任务";
            for (int i = 0; i < Math.min(tasks.size(), 5); i++) {
                infoString = infoString + ((i == 0) ? "，其中" : ",") + tasks.get(i).getId();
            }
            Logger2.log("tryNext Queue", infoString);
        }
        return newTasks;
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * Exposes the same lock, so callers can hold it across several calls.
     */
    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public void removeTask(String taskId) {
        getLock().writeLock().lock();
        for (RemoteFileItem task : tasks) {
            if (taskId.equals(task.getId())) {
                // Safe only because the loop breaks at once; continuing after the remove would
                // throw ConcurrentModificationException.
                tasks.remove(task);
                break;
            }
        }
        getLock().writeLock().unlock();
    }

    public void clear() {
        getLock().writeLock().lock();
        tasks.clear();
        getLock().writeLock().unlock();
    }
}
