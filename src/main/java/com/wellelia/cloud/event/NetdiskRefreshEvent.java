package com.wellelia.cloud.event;

/**
 * Asks the main screen to delete the files selected in the cloud disk tab. Has no fields; an instance carries nothing beyond its own type.
 */
public class NetdiskRefreshEvent {
}
