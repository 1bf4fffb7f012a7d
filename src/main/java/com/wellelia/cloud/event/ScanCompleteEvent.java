package com.wellelia.cloud.event;

/**
 * Posted when the scan of local files has finished. Has no fields; an instance carries nothing beyond its own type.
 */
public class ScanCompleteEvent {
}
