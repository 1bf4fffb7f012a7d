package com.wellelia.cloud.event;

/**
 * A move of cloud files (operation 3) that has completed; MoveFileFragment posts NetdiskRefreshEvent for it, the name that the main screen observes. Has no fields; an instance carries nothing beyond its own type.
 */
public class MoveCompletedEvent {
}
