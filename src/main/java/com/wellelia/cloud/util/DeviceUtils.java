/*
 * Reads ANDROID_ID through the application's ContentResolver on every call. Both methods return
 * that one value, so topics and requests built from either one match.
 */
package com.wellelia.cloud.util;

import android.provider.Settings;

import com.wellelia.cloud.application.ArsCloudApplication;

/**
 * This phone's id: the client part of its MQTT topics and the "phoneid" of its requests.
 */
public class DeviceUtils {

    /** Settings.Secure.ANDROID_ID of this phone for this app. */
    public static String getDeviceId() {
        // Nothing is cached: every call queries the settings provider again.
        return Settings.Secure.getString(ArsCloudApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** The same id as {@link #getDeviceId()}: the boxes answer the topics built with either. */
    public static String getPhoneId() {
        return getDeviceId();
    }
}
