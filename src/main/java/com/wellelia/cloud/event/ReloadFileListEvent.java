package com.wellelia.cloud.event;

/**
 * Asks the timeline list to reload all of its files. Has no fields; an instance carries nothing beyond its own type.
 */
public class ReloadFileListEvent {
}
