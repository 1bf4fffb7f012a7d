package com.wellelia.cloud.event;

/**
 * Posted after files of a local media list have changed. Has no fields; an instance carries nothing beyond its own type.
 */
public class FilesChangedEvent {
}
