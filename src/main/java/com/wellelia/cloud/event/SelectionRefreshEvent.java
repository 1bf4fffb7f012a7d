package com.wellelia.cloud.event;

/**
 * Asks the local document lists to refresh their selection state. Has no fields; an instance carries nothing beyond its own type.
 */
public class SelectionRefreshEvent {
}
