package com.wellelia.cloud.event;

/**
 * Ends the multi-selection of the search result screen. Has no fields; an instance carries nothing beyond its own type.
 */
public class CancelSelectionEvent {
}
