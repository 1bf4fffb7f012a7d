package com.wellelia.cloud.event;

/**
 * Asks the U disk list to update its selection views. Has no fields; an instance carries nothing beyond its own type.
 */
public class ListInvalidateEvent {
}
