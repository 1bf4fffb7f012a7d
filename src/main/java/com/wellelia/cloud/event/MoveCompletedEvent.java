package com.wellelia.cloud.event;

/**
 * Posted after a move of cloud files (operation 3) has completed. Has no fields; an instance carries nothing beyond its own type.
 */
public class MoveCompletedEvent {
}
