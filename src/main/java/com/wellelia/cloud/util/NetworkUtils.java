/*
 * Answers yes/no questions about the current connection from ConnectivityManager's active
 * NetworkInfo. Each check fetches that info anew, so a result holds only for the moment of the
 * call. The paired short names only forward to the longer ones.
 */
package com.wellelia.cloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the phone is on now, from its active network.
 */
public class NetworkUtils {

    /**
     * Goes through the application context, so any Context, an Activity included, can be passed. A
     * missing service gives null, which every check below turns into false.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Any network is connected. */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is known but not yet connected, for example one still connecting, counts
        // as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    /** The active network is Wi-Fi and connected. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    /** The active network is the mobile data network and connected. */
    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The phone is on a local network (Wi-Fi or Ethernet) rather than mobile data: the box can be
     * reached on its LAN address.
     */
    public static boolean isWired(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Mobile data, Bluetooth tethering and VPN types fall outside the two accepted types and
        // give false.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isWiredNetwork(Context context) {
        return isWired(context);
    }
}
