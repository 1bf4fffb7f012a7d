/*
 * Holds one wall-clock timestamp, set by recordBackgroundTime and read by getBackgroundTime;
 * nothing here resets it.
 */
package com.wellelia.cloud.base;

import android.app.Application;

/**
 * Application base that remembers when the app last went to the background.
 */
public class BaseApplication extends Application {

    private long backgroundTime = 0L;

    /**
     * Records now as the time the app went to the background.
     */
    public void recordBackgroundTime() {
        // Wall-clock time, so a change to the device clock shifts it.
        backgroundTime = System.currentTimeMillis();
    }

    /**
     * The time of the last recordBackgroundTime call, in ms since the epoch; 0 before the first.
     */
    public long getBackgroundTime() {
        return backgroundTime;
    }
}
