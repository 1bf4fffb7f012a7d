package com.wellelia.cloud.event;

/**
 * Posted when files of the timeline changed; the timeline reloads. Has no fields; an instance carries nothing beyond its own type.
 */
public class TimelineChangedEvent {
}
