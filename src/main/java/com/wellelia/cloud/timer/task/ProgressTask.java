/*
 * Base for periodic progress updates. Subclasses supply run, start schedules the task on the
 * shared TaskScheduler every 1000 ms, and cancel records the stop in a flag that isCancelled
 * reports.
 */
package com.wellelia.cloud.timer.task;

import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.timer.TaskScheduler;

import java.util.TimerTask;

public abstract class ProgressTask extends TimerTask {

    private int interval = 1000;
    private boolean cancelled = false;

    private final String tag;

    public ProgressTask(String tag) {
        this.tag = tag;
    }

    /**
     * 按interval周期调度本任务
     */
    public void start() {
        Logger2.logInfo(tag, "更新进度Task启动");

        TaskScheduler.getInstance().scheduleAtInterval(this, interval);
    }

    public int getInterval() {
        return interval;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean cancel() {
        Logger2.logInfo(tag, "更新下载进度Task停止");

        cancelled = true;
        // A java.util.TimerTask cannot be scheduled twice, so calling start again after cancel
        // throws.
        return super.cancel();
    }
}
