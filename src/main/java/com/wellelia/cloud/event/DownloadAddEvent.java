package com.wellelia.cloud.event;

/**
 * Posted when downloads are being added to the transfer list. Has no fields; an instance carries nothing beyond its own type.
 */
public class DownloadAddEvent {
}
