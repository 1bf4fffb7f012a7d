package com.wellelia.cloud.event;

/**
 * Stops the DLNA service, e.g. before it is started again with another renderer. Has no fields; an instance carries nothing beyond its own type.
 */
public class StopServiceEvent {
}
