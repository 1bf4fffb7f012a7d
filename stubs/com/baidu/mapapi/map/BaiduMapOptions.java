/*
 * Stand-in for the Baidu Map SDK's BaiduMapOptions (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 */
package com.baidu.mapapi.map;

public class BaiduMapOptions {

    MapStatus mapStatus;

    public BaiduMapOptions mapStatus(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
        return this;
    }
}
