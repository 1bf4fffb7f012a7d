package com.wellelia.cloud.event;

/**
 * Posted after the storage location switched between local and cloud; observers read ArsCloudApplication.isLocalStorage(). Has no fields; an instance carries nothing beyond its own type.
 */
public class StorageChangedEvent {
}
