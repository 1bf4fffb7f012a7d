/*
 * Stand-in for the Baidu Map SDK's SDKInitializer (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 * initialize only records the context; the SDK's error broadcasts are never sent here.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static final String SDK_BROADCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "permission check error";
    public static final String SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR = "network error";

    private static Context context;

    public static void initialize(Context context) {
        SDKInitializer.context = context;
    }
}
