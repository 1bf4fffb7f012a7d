package com.wellelia.cloud.event;

/**
 * Clears the current selection of the file lists that observe it. Has no fields; an instance carries nothing beyond its own type.
 */
public class ClearSelectionEvent {
}
