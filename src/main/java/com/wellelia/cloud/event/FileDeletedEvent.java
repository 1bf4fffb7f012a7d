package com.wellelia.cloud.event;

/**
 * Posted after local files have been deleted. Has no fields; an instance carries nothing beyond its own type.
 */
public class FileDeletedEvent {
}
