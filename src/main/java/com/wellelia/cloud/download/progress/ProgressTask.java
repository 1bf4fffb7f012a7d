/*
 * Base for repeating progress-update tasks that share one ProgressTimer thread; subclasses supply
 * run(), start() schedules it every interval milliseconds with no initial delay, and cancel() logs
 * and stops it.
 */
package com.wellelia.cloud.download.progress;

import com.wellelia.cloud.util.Logger2;

import java.util.TimerTask;

public abstract class ProgressTask extends TimerTask {

    private final String tag;

    private int interval = 1000;

    private boolean cancelled = false;

    public ProgressTask(String tag) {
        this.tag = tag;
    }

    /**
     * A TimerTask can be scheduled only once, so Timer throws IllegalStateException if start() is
     * called a second time or after cancel().
     */
    public void start() {
        Logger2.log(tag, "更新进度Task启动");
        ProgressTimer.getInstance().scheduleRepeating(this, interval);
    }

    public int getInterval() {
        return interval;
    }

    @Override
    public boolean cancel() {
        Logger2.log(tag, "更新下载进度Task停止");
        cancelled = true;
        return super.cancel();
    }
}
