/*
 * Stand-in for the Baidu Map SDK's BaiduMap (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private final MapView mapView;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng target;
    private float zoom = 12f;
    private MyLocationConfiguration myLocationConfiguration;

    BaiduMap(MapView mapView, MapStatus status) {
        this.mapView = mapView;
        if (status != null) {
            target = status.target;
            zoom = status.zoom;
        }
    }

    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            markers.add((MarkerOptions) options);
        }
        mapView.invalidate();
    }

    public void clear() {
        markers.clear();
        mapView.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom >= 0) {
            zoom = update.zoom;
        }
        mapView.invalidate();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // Jumps straight to the new centre and zoom, while Baidu's map animates the change.
        setMapStatus(update);
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        this.myLocationConfiguration = configuration;
    }

    List<MarkerOptions> getMarkers() {
        return markers;
    }

    LatLng getTarget() {
        return target;
    }

    float getZoom() {
        return zoom;
    }
}
