package com.wellelia.cloud.event;

/**
 * Posted when the desktop items changed; the desktop reloads them. Has no fields; an instance carries nothing beyond its own type.
 */
public class DesktopChangedEvent {
}
