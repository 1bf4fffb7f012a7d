package com.wellelia.cloud.event;

/**
 * Posted when the player moved to another track; the player screen shows the new current track. Has no fields; an instance carries nothing beyond its own type.
 */
public class MediaChangedEvent {
}
