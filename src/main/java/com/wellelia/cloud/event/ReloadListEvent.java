package com.wellelia.cloud.event;

/**
 * Asks the recent file grid to reset and reload. Has no fields; an instance carries nothing beyond its own type.
 */
public class ReloadListEvent {
}
