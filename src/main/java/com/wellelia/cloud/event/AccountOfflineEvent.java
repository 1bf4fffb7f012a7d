package com.wellelia.cloud.event;

/**
 * Posted when the account has been signed in elsewhere; the application logs out and opens the login screen. Has no fields; an instance carries nothing beyond its own type.
 */
public class AccountOfflineEvent {
}
