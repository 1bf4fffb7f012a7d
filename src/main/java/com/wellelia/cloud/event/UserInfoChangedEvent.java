package com.wellelia.cloud.event;

/**
 * Posted when the user's profile changed; the mine tab shows the saved user again. Has no fields; an instance carries nothing beyond its own type.
 */
public class UserInfoChangedEvent {
}
