package com.wellelia.cloud.event;

/**
 * Posted when an administrator handled a binding request of a device; the applicant list reloads. Has no fields; an instance carries nothing beyond its own type.
 */
public class PcsBindChangedEvent {
}
