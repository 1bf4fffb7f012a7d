package com.wellelia.cloud.event;

/**
 * Posted after files of a local document list have been deleted. Has no fields; an instance carries nothing beyond its own type.
 */
public class FilesDeletedEvent {
}
