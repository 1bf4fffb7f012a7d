package com.wellelia.cloud.event;

/**
 * Posted after the local file list has changed. Has no fields; an instance carries nothing beyond its own type.
 */
public class FileListChangedEvent {
}
