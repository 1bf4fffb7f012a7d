/*
 * Returns the phone's model under three names that callers use for different purposes. Screen
 * width and dp-to-pixel conversion both come from the context's display metrics.
 */
package com.wellelia.cloud.util;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

/**
 * The phone's name as the servers know it, and screen sizes.
 */
public class DeviceInfo {

    /** The name sent as "phone_name" with backups and logins: the phone's model. */
    public static String getPhoneName() {
        return Build.MODEL;
    }

    /**
     * This phone's name as its backups are listed under; the same text as {@link #getPhoneName()}.
     */
    public static String getDeviceName() {
        return getPhoneName();
    }

    /** The name used when a screen is opened without a device name: this phone's. */
    public static String getDefaultName() {
        return getPhoneName();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 3dp gives
        // 4.5 + 0.5, which casts to 5, and 10dp gives 15.0 + 0.5, which casts to 15.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
