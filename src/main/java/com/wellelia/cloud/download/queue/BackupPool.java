/*
 * Runs backup items one at a time through the pipe client. Items come from three FIFO queues in
 * strict priority order: primary, then secondary, then tertiary. Each enqueue call appends items
 * and then tries to start the next one. finishTask frees the single running slot and starts the
 * following item. When every queue is empty, resume reports the finish and resets activeType to
 * -1. The running array is the lock for the slot, activeType and paused, while each queue is
 * locked on itself. After an item starts, its kind holds the pipe id, and that id is how
 * getTaskById, finishTask and renameTask find it.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer2.TaskManager;
import com.wellelia.cloud.transfer.model.BackupItem;

import java.util.LinkedList;
import java.util.List;

public class BackupPool {

    /**
     * Holds the getType value of the item last started. A change of type is reported through
     * dispatchTaskEvent before this field is overwritten.
     */
    private int activeType = -1;//当前(最高Level)活动的类型，非活动时为-1
    private boolean paused = false;//输出队列的暂停标志

    private final LinkedList<BackupItem> primaryQueue = new LinkedList<BackupItem>();
    private final LinkedList<BackupItem> secondaryQueue = new LinkedList<BackupItem>();
    private final LinkedList<BackupItem> tertiaryQueue = new LinkedList<BackupItem>();
    /**
     * A one-element final array serves both as the running slot and as its monitor, so the lock
     * object never changes while the element is swapped.
     */
    private final BackupItem running[] = new BackupItem[1];

    private TaskManager host;

    public BackupPool(TaskManager host) {
        this.host = host;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getActiveType() {
        return activeType;
    }

    public BackupItem getRunningTask() {
        synchronized (running) {
            return running[0];
        }
    }

    /**
     * Only the running item can match. Queued items are never searched, so a pipe id from a
     * finished or cleared item returns null.
     */
    public BackupItem getTaskById(int pipeId) {
        synchronized (running) {
            if (running[0] != null) {
                if (running[0].getKind() == pipeId) {
                    return running[0];
                }
            }
            return null;
        }
    }

    /**
     * The slot is cleared and the next item started under the same lock, so no other caller can
     * start a second item in between. A non-matching id returns null and starts nothing.
     */
    public BackupItem finishTask(int pipeId) {
        synchronized (running) {
            if (running[0] != null) {
                if (pipeId == running[0].getKind()) {
                    BackupItem item = running[0];
                    running[0] = null;
                    startNext();
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Changes the running item's path in place. The pipe keeps running and the queues are
     * untouched.
     */
    public BackupItem renameTask(int pipeId, String path) {
        synchronized (running) {
            if (running[0] != null) {
                if (pipeId == running[0].getKind()) {
                    BackupItem item = running[0];
                    item.updatePath(path);//更新为重命名后的路径
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Uses cancelTask rather than closeTask and leaves the running slot as it is. The slot is
     * freed only by finishTask or a clear.
     */
    public void cancelPipe(int taskId) {//仅关管道任务
        ArsPipeClient.getInstance().cancelTask(taskId);
    }

    public void clearAll() {
        synchronized (primaryQueue) {
            primaryQueue.clear();
        }
        synchronized (secondaryQueue) {
            secondaryQueue.clear();
        }
        synchronized (tertiaryQueue) {
            tertiaryQueue.clear();
        }
        // resume is called here instead of startNext, so nothing is restarted. It reports
        // dispatchTaskFinished even when nothing ran, with type -1 in that case.
        synchronized (running) {
            stopRunning();

            resume();
        }
    }

    /**
     * The running item is stopped only when the active type is 0. For any other active type, that
     * item keeps running and only the pending primary items are dropped.
     */
    public void clearPrimary() {
        synchronized (primaryQueue) {
            primaryQueue.clear();
        }
        if (activeType == 0) {
            synchronized (running) {
                stopRunning();
                startNext();
            }
        }
    }

    public void clearSecondary() {
        synchronized (secondaryQueue) {
            secondaryQueue.clear();
        }
        if (activeType == 1) {
            synchronized (running) {
                stopRunning();
                startNext();
            }
        }
    }

    public void clearTertiary() {
        synchronized (tertiaryQueue) {
            tertiaryQueue.clear();
        }
        if (activeType == 2) {
            synchronized (running) {
                stopRunning();
                startNext();
            }
        }
    }

    /**
     * Counts the running item as well when its type is 0. For example, 2 queued plus a running
     * type-0 item gives 3.
     */
    public int getPrimaryCount() {
        synchronized (primaryQueue) {
            return activeType == 0 && running[0] != null ? primaryQueue.size() + 1 : primaryQueue.size();
        }
    }

    public int getSecondaryCount() {
        synchronized (secondaryQueue) {
            return activeType == 1 && running[0] != null ? secondaryQueue.size() + 1 : secondaryQueue.size();
        }
    }

    public int getTertiaryCount() {
        synchronized (tertiaryQueue) {
            return activeType == 2 && running[0] != null ? tertiaryQueue.size() + 1 : tertiaryQueue.size();
        }
    }

    public void enqueuePrimary(List<BackupItem> tasks) {
        synchronized (primaryQueue) {
            for (BackupItem bt : tasks) {
                primaryQueue.offer(bt);
            }
        }
        dispatch();//派发
    }

    public void enqueueSecondary(List<BackupItem> tasks) {
        synchronized (secondaryQueue) {
            for (BackupItem bt : tasks) {
                secondaryQueue.offer(bt);
            }
        }
        dispatch();//派发
    }

    public void enqueueTertiary(List<BackupItem> tasks) {
        synchronized (tertiaryQueue) {
            for (BackupItem bt : tasks) {
                tertiaryQueue.offer(bt);
            }
        }
        dispatch();//派发
    }

    /**
     * Reports the item's queue count to the dispatcher, starts its pipe, stores the pipe id in
     * kind and then persists that id. Because startNext sets running and activeType before calling
     * this, the reported count already includes this item.
     */
    private void startTask(final BackupItem item) {
        if (Transmitter.peekInstance() != null) {
            switch (item.getType()) {
                case 0:
                    host.getDispatcher().dispatchMessage(item.getLocalPath(), getPrimaryCount());
                    break;
                case 1:
                    host.getDispatcher().dispatchSecondMessage(item.getLocalPath(), getSecondaryCount());
                    break;
                case 2:
                    host.getDispatcher().dispatchThirdMessage(item.getLocalPath(), getTertiaryCount());
                    break;
            }
        }

        BaseConfig config = host.getHost().getConfig();
        String arsPipePath = config.getPipePath();
        String userId = config.getUserId();
        String cloudId = config.getCloudId();

        String sourcePath = item.getLocalPath();
        String destinationPath = item.getDirectory();
        // The last argument is true when the item's kind is still 0 at this point, before it is
        // overwritten with the new pipe id.
        int pipeId = ArsPipeClient.getInstance().startPipe(arsPipePath, userId, cloudId, sourcePath,
                destinationPath, item.getKind() == 0);

        // From here on, kind is the pipe id that every lookup by pipeId compares against.
        item.setKind(pipeId);

        // The pipe id is written through host.execute to the DAO that matches the item's type. A
        // type outside 0 to 2 writes nothing.
        host.execute(new Runnable() {
            @Override
            public void run() {
                switch (item.getType()) {
                    case 0:
                        host.getHost().getDataStore().getAlbumDao().updatePipeId(item.getId(), item.getKind());
                        return;
                    case 1:
                        host.getHost().getDataStore().getMusicDao().updatePipeId(item.getId(), item.getKind());
                        return;
                    case 2:
                        host.getHost().getDataStore().getFileDao().updatePipeId(item.getId(), item.getKind());
                        return;
                }
            }
        });
    }

    /**
     * 尝试启动队列中的下一项
     */
    private void dispatch() {
        startNext();
    }

    /**
     * 尝试启动下一项备份任务
     */
    private void startNext() {
        // Acts only when the slot is empty. It sets paused before polling. If no item is found,
        // resume clears paused and reports the finish, so an idle pool always ends with activeType
        // -1.
        synchronized (running) {

            //如果没有Running的任务, 尝试从队列中查找启动
            if (running[0] == null) {
                if (!paused) {
                    pause();
                }

                // Example: primary is empty, secondary holds A and tertiary holds B, so A starts,
                // and B waits until A is finished or cleared.
                BackupItem next = pollNext();
                if (next != null) {
                    Logger2.info("tryNext", "启动一个备份任务" + next.getName());

                    // dispatchTaskEvent gets the previous type first, which is -1 on the first
                    // start after idle, and only then is activeType updated.
                    if (activeType != next.getType()) {
                        if (Transmitter.peekInstance() != null) {
                            host.getDispatcher().dispatchTaskEvent(activeType, next.getType());
                        }

                        activeType = next.getType();
                    }

                    // The slot is filled before startTask, so a getTaskById from another thread
                    // already sees the item. Its kind becomes the pipe id only once startTask sets
                    // it.
                    running[0] = next;

                    startTask(next);
                } else {
                    resume();
                }
            }
        }
    }

    /**
     * Each queue is locked only while it is checked, and the first non-empty queue in priority
     * order supplies the head item. Returns null when all three are empty.
     */
    private BackupItem pollNext() {
        synchronized (primaryQueue) {
            if (!primaryQueue.isEmpty()) {
                return primaryQueue.poll();
            }
        }

        synchronized (secondaryQueue) {
            if (!secondaryQueue.isEmpty()) {
                return secondaryQueue.poll();
            }
        }

        synchronized (tertiaryQueue) {
            if (!tertiaryQueue.isEmpty()) {
                return tertiaryQueue.poll();
            }
        }

        return null;
    }

    /**
     * Every shown caller holds the running lock around this call. The close result is only logged,
     * and the slot is cleared whatever that result is.
     */
    void stopRunning() {
        //不管哪级正在运行, 终止, 并从Running队列移除;
        if (running[0] != null) {
            int pipeId = running[0].getKind();
            int result = ArsPipeClient.getInstance().closeTask(pipeId);
            Logger2.info("Backup", " doStop： " + pipeId + " & result: " + result);

            running[0] = null;
        }
    }

    void pause() {
        paused = true;
    }

    /**
     * Reports the finish for whatever type was active, including -1 when nothing ran since the
     * last reset.
     */
    void resume() {
        paused = false;

        // dispatchTaskFinished gets the type that was active before the reset, so this call must
        // stay ahead of setting -1.
        if (Transmitter.peekInstance() != null) {
            host.getDispatcher().dispatchTaskFinished(activeType);
        }

        activeType = -1;
    }
}
