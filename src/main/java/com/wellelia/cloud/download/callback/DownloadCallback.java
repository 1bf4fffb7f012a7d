/*
 * Two-method callback reporting whether a download ended in success or in failure.
 */
package com.wellelia.cloud.download.callback;

public interface DownloadCallback {

    void onSuccess();

    void onFailure();
}
