package com.wellelia.cloud.event;

/**
 * Posted when the page of the circle transfer screen changed; its lists end their selection. Has no fields; an instance carries nothing beyond its own type.
 */
public class TransPageChangedEvent {
}
