/*
 * Stand-in for the Baidu Location SDK's BDLocationListener (not served by any registry): the location
 * service hands on to Android's LocationManager.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
