package com.wellelia.cloud.event;

/**
 * Asks the main screen to request the call log, contacts and SMS permissions before the backups start. Has no fields; an instance carries nothing beyond its own type.
 */
public class BackupPermissionRequestEvent {
}
