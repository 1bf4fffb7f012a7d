package com.wellelia.cloud.event;

/**
 * Posted when a local delete starts, before any file is removed. Has no fields; an instance carries nothing beyond its own type.
 */
public class FileDeleteEvent {
}
