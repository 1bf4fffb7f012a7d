package com.wellelia.cloud.event;

/**
 * Ends the selection of the timeline detail screen. Has no fields; an instance carries nothing beyond its own type.
 */
public class FinishSelectionEvent {
}
