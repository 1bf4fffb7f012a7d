/*
 * Describes a player event whose type is fixed at construction. It also has a position and a
 * payload that callers may set afterwards.
 */
package com.wellelia.cloud.event;

public class PlayerEvent {

    public enum EventType {
        // base
        PLAY_OR_PAUSE,

        // play
        PLAYING,
        PAUSED,

        // seek
        SEEK,

        // buffer
        BUFFER_START,
        BUFFER_END,

        STOP_PLAYBACK,

        // error
        ERROR
    }

    private EventType type;

    /**
     * Defaults to 0 until setPosition is called.
     */
    private long position;

    /**
     * Stays null until setValue is called.
     */
    private Object payload;

    public PlayerEvent(EventType type) {
        this.type = type;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Writes the field that getPayload returns, so setValue and getPayload are the matching pair
     * despite their different names.
     */
    public void setValue(Object value) {
        this.payload = value;
    }

    public EventType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
