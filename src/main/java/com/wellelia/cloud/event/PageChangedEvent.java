package com.wellelia.cloud.event;

/**
 * Posted when the page of a tabbed screen changed; lists on that screen end their selection. Has no fields; an instance carries nothing beyond its own type.
 */
public class PageChangedEvent {
}
