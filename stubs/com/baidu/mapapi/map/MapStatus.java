/*
 * Stand-in for the Baidu Map SDK's MapStatus (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

    final LatLng target;
    final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {
        private LatLng target;
        private float zoom = 12f;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
