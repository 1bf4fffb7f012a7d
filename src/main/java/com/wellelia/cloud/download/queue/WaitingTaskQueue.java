/*
 * Same buffered selection as PendingTaskQueue, but for local items. It refills up to 200 records
 * from the transmitter's task store when fewer are buffered than slots are free. It then polls
 * from the front, dropping ids already running, until enough are picked. All three methods hold
 * the write lock of its ReentrantReadWriteLock.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.LocalFileItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WaitingTaskQueue {
    private int maxSize = 200;
    private ReentrantReadWriteLock lock;
    private LinkedList<LocalFileItem> tasks;

    public WaitingTaskQueue() {
        lock = new ReentrantReadWriteLock();
        tasks = new LinkedList<LocalFileItem>();
    }

    public List<LocalFileItem> selectTasks(String[] runningTasksIds, int maxTasks) {
        getLock().writeLock().lock();
        try {
        int maxTasksNeedRun = (maxTasks - runningTasksIds.length);
        // A refill happens only when the buffer is short. For example, with maxTasks 5 and 4
        // running, one buffered item is enough and the store is not queried.
        if (tasks.size() < maxTasksNeedRun) {
            tasks.clear();
            tasks.addAll(Transmitter.getInstance().getTaskStore().listRecords(maxSize));
        }
        // 找出不在正在下载里的任务
        List<LocalFileItem> newTasks = new ArrayList<LocalFileItem>();
        // Running items are polled and discarded, so the buffer shrinks even when nothing is
        // picked.
        while (newTasks.size() < maxTasksNeedRun && !tasks.isEmpty()) {
            LocalFileItem task = tasks.poll();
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
        return newTasks;
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public void removeTask(String taskId) {
        getLock().writeLock().lock();
        for (LocalFileItem task : tasks) {
            // The break right after the remove keeps the for-each from throwing
            // ConcurrentModificationException.
            if (taskId.equals(task.getId())) {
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
