package com.wellelia.cloud.event;

/**
 * Ends the selection mode of the timeline. Has no fields; an instance carries nothing beyond its own type.
 */
public class ExitSelectionModeEvent {
}
