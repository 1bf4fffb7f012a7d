/*
 * Callbacks a downloader fires over one item's life: start, rename, finish or error, and the
 * release of its handle.
 */
package com.wellelia.cloud.download.listener;

import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

public interface DownloadListener {

    void onStarted(RemoteFileItem info);

    void onHandleReleased(DownloadHandle info);

    void onRenamed(RemoteFileItem info);

    void onFinished(RemoteFileItem info);

    void onError(RemoteFileItem info, String message);

}
