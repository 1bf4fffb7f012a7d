package com.wellelia.cloud.event;

/**
 * Posted when a rename is confirmed, before the new name is checked. Has no fields; an instance carries nothing beyond its own type.
 */
public class RenameConfirmEvent {
}
