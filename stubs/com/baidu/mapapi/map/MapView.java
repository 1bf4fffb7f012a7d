/*
 * Stand-in for the Baidu Map SDK's MapView (not served by any registry): the map renderer is a
 * plain stand-in that keeps the map's state (centre, zoom, markers) and draws the markers on a
 * blank background; it never reaches the network.
 * Markers are placed around the centre at 256 * 2^zoom pixels per 360 degrees.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private final BaiduMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this, null);
    }

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        map = new BaiduMap(this, options == null ? null : options.mapStatus);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }

    /**
     * Does nothing here, while Baidu's MapView pauses its map rendering.
     */
    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
        double pixelsPerDegree = 256 * Math.pow(2, map.getZoom()) / 360.0;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        for (MarkerOptions marker : map.getMarkers()) {
            if (marker.position == null || marker.icon == null) {
                continue;
            }
            float x = cx;
            float y = cy;
            if (map.getTarget() != null) {
                x += (float) ((marker.position.longitude - map.getTarget().longitude) * pixelsPerDegree);
                y -= (float) ((marker.position.latitude - map.getTarget().latitude) * pixelsPerDegree);
            }
            Drawable icon = getResources().getDrawable(marker.icon.resourceId);
            int w = icon.getIntrinsicWidth();
            int h = icon.getIntrinsicHeight();
            // The icon's bottom centre points at the position.
            icon.setBounds((int) (x - w / 2f), (int) (y - h), (int) (x + w / 2f), (int) y);
            icon.draw(canvas);
        }
    }
}
