/*
 * Uploads local items through the pipe client within TaskPool's limit, taking pending work from a
 * WaitingTaskQueue. startUpload stores the pipe id returned by uploadFile in the item's kind.
 * getTaskById, renameTask and removeById use that id to find the item among the running tasks.
 * Stopping closes the item's pipe, while deleting asks the pipe client to delete the remote copy.
 * Delete, stop and the bulk operations remove the affected ids from the waiting queue before the
 * base class refills.
 */
package com.wellelia.cloud.download.queue;

import android.text.TextUtils;

import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer2.AsyncExecutor;
import com.wellelia.cloud.transfer2.TaskManager2;
import com.wellelia.cloud.transfer.model.LocalFileItem;

import java.util.List;

public class UploadPool extends TaskPool<LocalFileItem> {

    private WaitingTaskQueue helper = new WaitingTaskQueue();

    public UploadPool(TaskManager2 host, int maxTasks) {
        super(host, maxTasks);
    }

    public TaskManager2 getHost() {
        return (TaskManager2) super.getTaskHost();
    }

    public LocalFileItem getTaskById(int pipeId) {
        synchronized (tasks) {
            for (LocalFileItem item : tasks) {
                if (pipeId == item.getKind()) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * Returns the item's id rather than the item, or null when no running item has this pipe id.
     */
    public String renameTask(int pipeId, String path) {
        synchronized (tasks) {
            for (LocalFileItem item : tasks) {
                if (pipeId == item.getKind()) {
                    item.updatePath(path);
                    return item.getId();
                }
            }

            return null;
        }
    }

    @Override
    protected List<LocalFileItem> fetchTasks(String[] excludeIds, int count) {
        return helper.selectTasks(excludeIds, count);
    }

    @Override
    protected boolean canRun() {
        return getHost().getHost().canSyncOnMobile();
    }

    /**
     * Deletion asks the pipe client to delete the item and does not call closeTask. Stop is the
     * path that closes the pipe.
     */
    @Override
    public void onTaskDelete(LocalFileItem task) {//pool线程
        deleteRemote(task);
    }

    /**
     * 仅关闭管道传输任务
     *
     * @param pipeId 管道id
     */
    public void cancelPipeTask(int pipeId) {
        // The item stays in tasks and keeps its slot until removeById, stopTask or deleteTask
        // removes it.
        ArsPipeClient.getInstance().closeTask(pipeId);
    }

    @Override
    protected void launchTask(LocalFileItem task) {
        startUpload(task);
    }

    protected void startUpload(LocalFileItem task) {
        BaseConfig config = getHost().getHost().getConfig();
        String arsPipePath = config.getPipePath();
        String userId = config.getUserId();
        String cloudId = config.getCloudId();

        String sourcePath = task.getLocalPath();
        // Example: directory "/a/" with path "b.txt" gives "/a/b.txt". An empty or null path gives
        // just "/a/".
        String destinationPath = TextUtils.isEmpty(task.getPath()) ? task.getDirectory() : task.getDirectory() + task.getPath();
        // The flag is true when the item's kind is still 0 before it is replaced with the new pipe
        // id.
        int pipeId = ArsPipeClient.getInstance().uploadFile(arsPipePath, userId, cloudId, sourcePath,
                destinationPath, task.getKind() == 0, 0);

        Logger2.info("callPipe", "uploadFile " + task.getFile().getName()
                + " & id = " + pipeId + " & src = " + sourcePath + " & dst = " + destinationPath);

        task.setKind(pipeId);

        getHost().getProgressCallback().onItemChanged(task);
    }

    @Override
    public void deleteTask(String id) {
        helper.removeTask(id);
        super.deleteTask(id);
    }

    @Override
    public void stopTask(String id) {
        helper.removeTask(id);
        super.stopTask(id);
    }

    protected void stopUpload(LocalFileItem task) {
        int result = ArsPipeClient.getInstance().closeTask(task.getKind());
        Logger2.info("callPipe", " doStop： " + task.getKind() + " & result: " + result);
    }

    /**
     * Frees the slot and refills without closing the pipe. It returns right after removal, so the
     * iterator is never advanced. An unknown id does nothing.
     */
    public void removeById(int pipeId) {
        synchronized (tasks) {
            for (LocalFileItem item : tasks) {
                if (pipeId == item.getKind()) {
                    tasks.remove(item);
                    tryNext();
                    return;
                }
            }
        }
    }

    /**
     * The destination is directory plus path, and the pipe client's result is only logged.
     */
    public void deleteRemote(LocalFileItem task) {
        ArsPipeClient client = ArsPipeClient.getInstance();
        BaseConfig config = getHost().getHost().getConfig();
        String arsPipePath = config.getPipePath();
        String userId = config.getUserId();
        String cloudId = config.getCloudId();

        String destination = task.getDirectory() + task.getPath();
        int result = client.deleteTask(arsPipePath, userId, cloudId, task.getLocalPath(), destination);
        Logger2.info("callPipe", " doDelete： " + task.getKind()
                + " & path: " + task.getLocalPath() + " & destination: " + destination + " & result: " + result);
    }

    @Override
    protected void onTaskStop(LocalFileItem task) {
        stopUpload(task);
    }

    @Override
    public void deleteAll() {
        helper.clear();

        super.deleteAll();
    }

    @Override
    public void stopAll() {
        helper.clear();

        super.stopAll();
    }

    @Override
    public AsyncExecutor<LocalFileItem> getTaskHost() {
        return getHost();
    }
}
