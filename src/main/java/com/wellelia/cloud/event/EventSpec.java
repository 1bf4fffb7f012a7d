/*
 * Pairs a PlayerEvent.EventType with an int value, fixed at construction and readable only through
 * getters.
 */
package com.wellelia.cloud.event;

public class EventSpec {

    private PlayerEvent.EventType eventType;
    private int value;

    /**
     * The single-argument form sets value to 0, so a caller reading getValue cannot tell it from
     * an explicit 0.
     */
    public EventSpec(PlayerEvent.EventType eventType) {
        this.eventType = eventType;
        this.value = 0;
    }

    public EventSpec(PlayerEvent.EventType eventType, int value) {
        this.eventType = eventType;
        this.value = value;
    }

    public PlayerEvent.EventType getEventType() {
        return eventType;
    }

    public int getValue() {
        return value;
    }
}
