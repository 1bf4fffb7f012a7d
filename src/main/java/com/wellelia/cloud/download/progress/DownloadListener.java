/*
 * Registered per URL with ProgressManager.addListener; both callbacks arrive through a main-looper
 * Handler, so they may update views directly.
 */
package com.wellelia.cloud.download.progress;

import com.wellelia.cloud.download.body.ProgressInfo;

/**
 * Progress of the downloads of one URL, delivered on the main thread.
 */
public interface DownloadListener {

    void onProgress(ProgressInfo progressInfo);

    /**
     * id is the id of the transfer that failed, as ProgressInfo.getId gives it.
     */
    void onError(long id, Exception e);
}
