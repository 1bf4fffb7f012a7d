/*
 * Keeps a bounded list of running tasks and refills it from a source that the subclass provides.
 * tryNext fetches new work that excludes ids already running, then adds and launches each item.
 * The pool is marked started on the first fetch that returns items and stopped once the list
 * empties. Subclasses supply fetching, launching, the run condition and what delete and stop do to
 * a live task. Every change to tasks happens under the tasks monitor. Because that monitor is
 * reentrant, delete and stop can call tryNext while holding it.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer2.AsyncExecutor;
import com.wellelia.cloud.transfer.model.BaseFileItem;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskPool<T extends BaseFileItem> {

    /**
     * Holds only launched tasks. Subclasses lock this list as well.
     */
    protected final ArrayList<T> tasks = new ArrayList<T>();

    private final AsyncExecutor<T> host;
    private final int maxTasks;
    private boolean started = false;

    public TaskPool(AsyncExecutor<T> host, int maxTasks) {
        this.host = host;
        this.maxTasks = maxTasks;
    }

    protected abstract List<T> fetchTasks(String[] excludeIds, int count);

    protected abstract void onTaskDelete(T task);

    protected abstract void onTaskStop(T task);

    protected abstract boolean canRun();

    protected abstract void launchTask(T task);

    /**
     * The subclass callback runs while the task is still in the list. The break after removal
     * avoids advancing the for-each iterator. An unknown id does nothing.
     */
    public void deleteTask(String id) {
        synchronized (tasks) {
            for (T task : tasks) {
                if (id.equals(task.getId())) {
                    onTaskDelete(task);

                    tasks.remove(task);

                    Logger2.info("TransTaskPool", "删除一个任务" + task.toString() + "，现在已有" + tasks.toString() + "个任务");

                    tryNext();
                    break;
                }
            }
        }
    }

    public void stopTask(String id) {
        synchronized (tasks) {
            for (T task : tasks) {
                if (id.equals(task.getId())) {
                    onTaskStop(task);

                    tasks.remove(task);

                    Logger2.info("tryNext", "停止一个任务" + task.toString() + "，现在已有" + tasks.toString() + "个任务");
                    tryNext();
                    break;
                }
            }
        }
    }

    /**
     * Unlike deleteTask, this does not call tryNext, so nothing is refilled. onPoolStop runs even
     * when the list was already empty.
     */
    public void deleteAll() {
        synchronized (tasks) {
            for (T task : tasks) {
                onTaskDelete(task);
            }

            tasks.clear();
            onPoolStop();

            Logger2.info("TransTaskPool", "停止所有任务并删除");
        }
    }

    public void stopAll() {
        synchronized (tasks) {
            for (T task : tasks) {
                onTaskStop(task);
            }

            tasks.clear();
            onPoolStop();

            Logger2.info("TransTaskPool", "停止所有任务");
        }
    }

    protected void onPoolStart() {
        started = true;
    }

    /**
     * Listeners are reached through getTaskHost, which subclasses override.
     */
    protected void onPoolStop() {
        started = false;

        getTaskHost().notifyListeners();
    }

    public AsyncExecutor<T> getTaskHost() {
        return host;
    }

    public int getMaxTasks() {
        return maxTasks;
    }

    public boolean isStarted() {
        return started;
    }

    public int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    public void refresh() {
        tryNext();
    }

    /**
     * When canRun is false, every running task is stopped and no work is fetched. Example: with
     * maxTasks 3 and one task running, ids holds that one id and fetchTasks is asked for
     * getMaxTasks, which is 3, not the 2 free slots.
     */
    protected void tryNext() {
        synchronized (tasks) {
            if (!canRun()) {
                stopAll();
                return;
            }

            if (tasks.size() < getMaxTasks()) {

                //查库时候要排除当前未完成任务
                String[] ids = new String[tasks.size()];
                for (int i = 0; i < tasks.size(); ++i) {
                    ids[i] = tasks.get(i).getId();
                }

                List<T> dbTasks = fetchTasks(ids, getMaxTasks());
                // onPoolStart runs before the first launch, so started is already true while the
                // new tasks start.
                if (!dbTasks.isEmpty() && !started) {
                    onPoolStart();
                }

                for (T task : dbTasks) {
                    Logger2.info("上传下载tryNext", "已有" + tasks.size() + "个任务，启动任务" + task.toString());

                    tasks.add(task);
                    launchTask(task);
                }
            }

            // Also runs after a refill that found nothing, so an emptied pool reports its stop
            // here.
            if (started && tasks.isEmpty()) {
                onPoolStop();
            }
        }
    }
}
