/*
 * Derives display strings for cling devices. getDeviceName prefers the friendly name from the
 * device details. toDeviceInfo appends the display string when it adds something to that name.
 */
package com.wellelia.cloud.dlna;

import android.text.TextUtils;

import org.fourthline.cling.model.meta.Device;

/**
 * Texts shown for a UPnP device.
 */
public class DlnaDeviceUtils {

    /**
     * The name the device gives itself, or its description when it has none. Empty for null.
     */
    public static String getDeviceName(Device device) {
        if (device == null) {
            return "";
        }
        String name = null;
        if (device.getDetails() != null) {
            name = device.getDetails().getFriendlyName();
        }
        // An empty friendly name counts as missing, the same as null details.
        if (TextUtils.isEmpty(name)) {
            name = device.getDisplayString();
        }
        return name;
    }

    /**
     * Name plus maker and model, for the controller screen.
     */
    public static String toDeviceInfo(Device device) {
        String name = getDeviceName(device);
        if (device == null) {
            return name;
        }
        String description = device.getDisplayString();
        // Skipped when it only repeats the name. A device without a friendly name already uses its
        // display string as the name, so only the name is returned. With name A and display string
        // B, the result is "A (B)".
        if (TextUtils.isEmpty(description) || description.equals(name)) {
            return name;
        }
        return name + " (" + description + ")";
    }
}
