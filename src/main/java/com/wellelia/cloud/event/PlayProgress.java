/*
 * Mutable holder whose setter names differ from the getters: setCurrentPosition pairs with
 * getPosition and setBufferPercentage with getBufferPercent. All values stay 0 until set, so a
 * reader dividing by duration must check it isn't 0.
 */
package com.wellelia.cloud.event;

/**
 * Playback progress of the audio player, posted once a second while it plays. Position and
 * duration are in milliseconds (long, so position * 1000 / duration does not overflow), the
 * buffer in percent.
 */
public class PlayProgress {

    private long position;
    private int bufferPercent;
    private long duration;

    public long getPosition() {
        return position;
    }

    public void setCurrentPosition(long position) {
        this.position = position;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public void setBufferPercentage(int bufferPercent) {
        this.bufferPercent = bufferPercent;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
