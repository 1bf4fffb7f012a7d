/*
 * Thin wrapper that forwards cancel-all, per-id cancel and task additions to one ThumbnailPool
 * created with the facade; cancelTask hands the id to the pool's onUploadFinished.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.download.queue.ThumbnailPool;

public class DownloadFacade {

    private final ThumbnailPool downloader;

    public DownloadFacade() {
        this.downloader = new ThumbnailPool();
    }

    public void cancel() {
        downloader.clear();
    }

    public void cancelTask(int id) {
        downloader.onUploadFinished(id);
    }


    public void addTask(String path, String name, String directory, int type, String secret) {
        downloader.addTask(path, name, directory, type, secret);
    }

}
