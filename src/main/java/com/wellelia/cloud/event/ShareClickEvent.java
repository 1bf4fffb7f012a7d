package com.wellelia.cloud.event;

/**
 * Posted when the share action of the circle file list is pressed. Has no fields; an instance carries nothing beyond its own type.
 */
public class ShareClickEvent {
}
