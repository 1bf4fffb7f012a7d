package com.wellelia.cloud.event;

/**
 * Ends the action mode of the local media lists. Has no fields; an instance carries nothing beyond its own type.
 */
public class ExitActionModeEvent {
}
