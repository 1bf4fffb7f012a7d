package com.wellelia.cloud.event;

/**
 * Ends the choice mode of the local file lists. Has no fields; an instance carries nothing beyond its own type.
 */
public class ExitChoiceModeEvent {
}
