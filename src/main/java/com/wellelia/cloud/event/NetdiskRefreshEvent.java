package com.wellelia.cloud.event;

/**
 * Asks the main screen to reload the list of the cloud disk tab, as after a move of its files. Has no fields; an instance carries nothing beyond its own type.
 */
public class NetdiskRefreshEvent {
}
