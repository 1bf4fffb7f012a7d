package com.wellelia.cloud.event;

/**
 * Posted when a confirmed cloud file operation starts sending its batches. Has no fields; an instance carries nothing beyond its own type.
 */
public class FileOperationStartEvent {
}
