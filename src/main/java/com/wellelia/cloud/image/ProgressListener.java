/*
 * Callbacks for a load's start, byte progress, finish and error.
 */
package com.wellelia.cloud.image;

public interface ProgressListener {

    void onStart();

    void onProgress(long bytesRead, long expectedLength);

    void onFinish();

    void onError();
}
