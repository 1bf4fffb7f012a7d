package com.wellelia.cloud.event;

/**
 * Posted when files on the U disk changed; the list reloads when shown next. Has no fields; an instance carries nothing beyond its own type.
 */
public class FileChangeEvent {
}
