/*
 * A Runnable download identified by a key, with a resettable cancel flag.
 */
package com.wellelia.cloud.download;

public interface DownloadTask extends Runnable{
    void cancel();

    void reset();

    String getKey();

    Boolean isCancelled();
}
