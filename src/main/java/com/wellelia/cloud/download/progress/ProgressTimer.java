/*
 * Lazily created single Timer shared by every ProgressTask, so all progress updates run one after
 * another on its one background thread.
 */
package com.wellelia.cloud.download.progress;

import java.util.Timer;
import java.util.TimerTask;

class ProgressTimer extends Timer {

    private static ProgressTimer instance;

    public static ProgressTimer getInstance() {
        if (instance == null) {
            instance = new ProgressTimer();
        }
        return instance;
    }

    public synchronized void scheduleRepeating(TimerTask task, int interval) {
        schedule(task, 0, interval);
    }
}
