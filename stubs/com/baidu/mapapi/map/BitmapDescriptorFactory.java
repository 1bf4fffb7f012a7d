/*
 * Stand-in for the Baidu Map SDK's BitmapDescriptorFactory (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
