package com.wellelia.cloud.event;

/**
 * Asks the local document lists to load again. Has no fields; an instance carries nothing beyond its own type.
 */
public class MediaReloadEvent {
}
