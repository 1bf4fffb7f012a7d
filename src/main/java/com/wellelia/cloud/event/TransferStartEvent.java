package com.wellelia.cloud.event;

/**
 * Posted when a batch of circle transfers starts. Has no fields; an instance carries nothing beyond its own type.
 */
public class TransferStartEvent {
}
