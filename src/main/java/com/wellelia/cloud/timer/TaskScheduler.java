/*
 * Single shared java.util.Timer, created on first use, that runs tasks repeatedly with a fixed
 * delay, starting immediately.
 */
package com.wellelia.cloud.timer;

import java.util.Timer;
import java.util.TimerTask;

public class TaskScheduler extends Timer{

    private static TaskScheduler instance;

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public synchronized void scheduleAtInterval(TimerTask task, int interval) {
        this.schedule(task, 0, interval);
    }

}
