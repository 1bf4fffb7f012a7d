/*
 * Queues thumbnail jobs and runs at most one ThumbnailTask at a time on a cached thread pool.
 * addTask enqueues a job and tries to start it. The next job starts only when onUploadFinished
 * confirms the current task's upload, or on a later addTask. While no Transmitter instance exists,
 * jobs wait in the queue. Every method that touches the queue or the current task locks the pool
 * itself.
 */
package com.wellelia.cloud.download.queue;

import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.ThumbnailTask;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailPool {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final LinkedList<PathItem> queue = new LinkedList<>();

    private ThumbnailTask currentTask;

    private synchronized void startNext() {
        Transmitter transmitter = Transmitter.peekInstance();

        //前置条件: 同时只有1个运行中
        if ((transmitter != null) && (currentTask == null)) {
            PathItem next = queue.poll();
            if (next != null) {
                Logger2.info("上传缩略图", "ThumbnailPool.tryNext: " + next);

                BaseConfig config = transmitter.getConfig();
                currentTask = new ThumbnailTask(config.getUserId(), config.getServerAddress(), next.remoteDir, next.thumbSize, next.format, next.srcPath, next.targetFile);
                executor.execute(currentTask);
            }
        }
    }

    /**
     * The current task is cancelled and cleared, so the next addTask can start at once.
     */
    public synchronized void clear() {
        queue.clear();

        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /**
     * 当前的Task上传完一个文件后的通知
     *
     * @param pipeId pipe进程号
     */
    public synchronized void onUploadFinished(int pipeId) {
        //触发自动删除;
        if (currentTask != null && currentTask.onUploaded(pipeId)) {
            Logger2.info("上传缩略图", "缩略图上传成功");

            currentTask.clearThumbDir();//上传成功后，删除缩略图目录
            currentTask = null;
            startNext();
        }
    }

    public synchronized void addTask(String folder, String format, String dstRoot, int thumbSize, String formatList) {
        Logger2.info("上传缩略图", "收到任务: " + folder);

        // Arguments map by position: format becomes targetFile, dstRoot becomes remoteDir and
        // formatList becomes format.
        queue.offer(new PathItem(folder, format, dstRoot, thumbSize, formatList));
        startNext();
    }

    private static class PathItem {
        String srcPath;//本地的 /../XX/xx/
        String targetFile;
        String remoteDir;//服务端目录(在/${cloudId}/下的目录
        int thumbSize;
        String format;

        public PathItem(String srcPath, String targetFile, String remoteDir, int thumbSize, String format) {
            this.srcPath = srcPath;
            this.targetFile = targetFile;
            this.remoteDir = remoteDir;
            this.thumbSize = thumbSize;
            this.format = format;
        }

        @Override
        public String toString() {
            return "PathItem{" +
                    "srcPath='" + srcPath + '\'' +
                    ", targetFile='" + targetFile + '\'' +
                    '}';
        }
    }
}
