/*
 * Immutable sample: all three values are set in the constructor and only read afterwards. Nothing
 * here computes the speed, so its units hold only as far as the producer keeps them.
 */
package com.wellelia.cloud.download.task2;

/**
 * One sample of a running download: speed in bytes per second, bytes downloaded, and the task's
 * progress (total size) at the time of the sample.
 */
public class SpeedInfo {
    private long speed;
    private long downloaded;
    private long progress;

    public SpeedInfo(long speed, long downloaded, long progress) {
        this.speed = speed;
        this.downloaded = downloaded;
        this.progress = progress;
    }

    public long getSpeed() {
        return speed;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getProgress() {
        return progress;
    }
}
