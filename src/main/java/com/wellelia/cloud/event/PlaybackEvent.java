/*
 * Reports a playback state change or update, with an optional untyped data object. Both values are
 * fixed at construction.
 */
package com.wellelia.cloud.event;

public class PlaybackEvent {

    public enum PlaybackEventType {
        PLAYED,
        PAUSED,
        STOPPED,
        UPDATE_TIME,
        UPDATE_VOLUME
    }

    private PlaybackEventType type;

    private Object data;

    /**
     * This form leaves data null, so readers of getData must expect null for events built this
     * way.
     */
    public PlaybackEvent(PlaybackEventType type) {
        this.type = type;
    }

    public PlaybackEvent(PlaybackEventType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public PlaybackEventType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
