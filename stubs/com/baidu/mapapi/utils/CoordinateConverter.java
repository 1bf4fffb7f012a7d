/*
 * Stand-in for the Baidu Map SDK's CoordinateConverter (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 * The stand-in map draws in the coordinates it is given, so convert returns the coordinate
 * unchanged.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    public enum CoordType {
        COMMON, GPS
    }

    private LatLng coord;
    private CoordType from = CoordType.COMMON;

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public LatLng convert() {
        return coord;
    }
}
