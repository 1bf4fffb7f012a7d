package com.wellelia.cloud.event;

/**
 * Posted when a file operation (upload, share) starts. Has no fields; an instance carries nothing beyond its own type.
 */
public class FileOperationEvent {
}
