package com.wellelia.cloud.event;

/**
 * Posted when the disk check of a RAID device starts. Has no fields; an instance carries nothing beyond its own type.
 */
public class RaidCheckStartEvent {
}
