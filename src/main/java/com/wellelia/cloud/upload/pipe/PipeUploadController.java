/*
 * Runs upload tasks through a TaskPool, turning its launch, stop and delete hooks into
 * ArsPipeClient calls and pulling waiting tasks from the upload table. Each MediaItem's kind holds
 * the pipe task id the client returned; 0 means no pipe task yet. Lookups by pipe id scan the
 * pool's tasks collection while holding its monitor. removeById holds the same monitor while it
 * removes an entry and asks the pool to start the next task.
 */
package com.wellelia.cloud.upload.pipe;

import android.text.TextUtils;

import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.transfer2.AsyncExecutor;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.BaseFileItem;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.download.queue.TaskPool;
import com.wellelia.cloud.upload.DownloadManager;
import com.wellelia.cloud.upload.cache.UploadDbManager;

import java.util.List;

public class PipeUploadController extends TaskPool<MediaItem> {
    public PipeUploadController(DownloadManager service, int maxCount) {
        super(service, maxCount);
    }

    /**
     * Casts the host passed to the constructor back to DownloadManager. getTaskHost calls this
     * method, which calls super, so the two do not loop.
     */
    public DownloadManager getService() {
        return (DownloadManager) super.getTaskHost();
    }

    @Override
    public AsyncExecutor getTaskHost() {
        return getService();
    }

    @Override
    protected void launchTask(MediaItem task) {
        uploadFile(task);
    }

    @Override
    protected void onTaskStop(MediaItem task) {
        stopUpload(task);
    }

    @Override
    public void onTaskDelete(MediaItem task) {
        deleteFile(task);
    }

    @Override
    protected boolean canRun() {
        return getService().canDownload();
    }

    @Override
    protected List<MediaItem> fetchTasks(String[] excludedIds, int offset) {
        // Only fetch as many as the pool can still take beside the running ones
        int limit = offset - excludedIds.length;
        // With offset 5 and two excluded ids, the limit is 3; rows that are paused or finished are
        // never returned.
        return UploadDbManager.getInstance().getUploadDao().listUnfinishedExcept(excludedIds, limit);
    }

    /**
     * Returns the first task whose pipe id equals pipeId, or null. A pipeId of 0 matches the first
     * task not yet handed to the pipe.
     */
    public MediaItem findById(int pipeId) {
        synchronized (tasks) {
            for (BaseFileItem item : tasks) {
                MediaItem mediaItem = (MediaItem) item;
                if (pipeId == mediaItem.getKind()) {
                    return mediaItem;
                }
            }
        }
        return null;
    }

    /**
     * Removes at most one task. The break right after remove stops the loop before the iterator
     * moves over the changed collection. tryNext runs while the tasks monitor is still held.
     */
    public void removeById(int id) {
        synchronized (tasks) {
            for (BaseFileItem mediaItem : tasks) {
                LocalFileItem uploadFile = (LocalFileItem) mediaItem;
                if (id == uploadFile.getKind()) {
                    tasks.remove(uploadFile);
                    tryNext();
                    break;
                }
            }
        }
    }

    public void cancelPipeTask(int pipeId) {
        ArsPipeClient.getInstance().closeTask(pipeId);
    }

    /**
     * Builds the remote path from directory plus path, or from the directory alone when path is
     * null or empty. The item's album is the first argument, and the service's user id and
     * download dir are the next two. The returned id replaces the item's kind in memory only,
     * since nothing is written to the table here, and then the progress listener is told that the
     * item changed.
     */
    protected void uploadFile(MediaItem downloadFile) {
        String targetAddress = getService().getUserId();
        String ip = getService().getDownloadDir();
        String localFile = downloadFile.getLocalPath();
        String targetFile;
        if (TextUtils.isEmpty(downloadFile.getPath())) {
            targetFile = downloadFile.getDirectory();
        } else {
            targetFile = downloadFile.getDirectory() + downloadFile.getPath();
        }
        // No pipe task yet means a fresh upload
        boolean fHasIdentity = downloadFile.getKind() == 0;
        int result = ArsPipeClient.getInstance().uploadFile(downloadFile.getAlbum(), targetAddress, ip, localFile, targetFile, fHasIdentity, 4);
        Logger2.log("callPipe", "uploadFile " + downloadFile.getFile().getName() + " & id = " +
                result + " & src = " + localFile + " & dst = " + targetFile);
        downloadFile.setKind(result);
        DownloadManager.getInstance().getProgressListener().onItemChanged(downloadFile);
    }

    /**
     * Closes the pipe task by the id stored in kind; the result is only logged.
     */
    protected void stopUpload(MediaItem downloadFile) {
        int result = ArsPipeClient.getInstance().closeTask(downloadFile.getKind());
        Logger2.log("callPipe", " doStop： " + downloadFile.getKind() + " & result: " + result);
    }

    /**
     * Asks the client to delete by album, user id, download dir, local path, and directory plus
     * path; the result is only logged.
     */
    public void deleteFile(MediaItem downloadFile) {
        ArsPipeClient client = ArsPipeClient.getInstance();
        String hardwareId = downloadFile.getAlbum();
        String targetAddress = getService().getUserId();
        String ip = getService().getDownloadDir();
        String targetFile = downloadFile.getDirectory() + downloadFile.getPath();
        int result = client.deleteTask(hardwareId, targetAddress, ip, downloadFile.getLocalPath(), targetFile);
        Logger2.log("callPipe", " doDelete： " + downloadFile.getKind() + " & path: " + downloadFile.getLocalPath() + " & destination: " + targetFile + " & result: " + result);
    }

    /**
     * Sets the path of the in-memory task whose pipe id matches and returns its task id, or null
     * when none matches. The table row is not changed here.
     */
    public String updateTargetName(int pipeId, String targetName) {
        synchronized (tasks) {
            for (BaseFileItem item : tasks) {
                LocalFileItem uploadFile = (LocalFileItem) item;
                if (pipeId == uploadFile.getKind()) {
                    uploadFile.setPath(targetName);
                    return uploadFile.getId();
                }
            }
        }
        return null;
    }
}
