package com.wellelia.cloud.event;

/**
 * Closes the action mode of the cloud file lists. Has no fields; an instance carries nothing beyond its own type.
 */
public class FinishActionModeEvent {
}
