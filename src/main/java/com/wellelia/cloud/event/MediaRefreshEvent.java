package com.wellelia.cloud.event;

/**
 * Asks the document chooser to load its documents again. Has no fields; an instance carries nothing beyond its own type.
 */
public class MediaRefreshEvent {
}
