/*
 * Shows a Baidu map either at a point passed in the intent or at the device's live position, and
 * can return that position to the caller. onCreate reads latitude from the intent. A value of 0.0
 * selects live mode, where initLocationClient shows a cancelable progress dialog and registers
 * MapLocationListener; any other value marks the passed latitude and longitude at zoom 17. In live
 * mode the client starts in onResume and stops in onPause and onDestroy, and each new fix clears
 * the map, redraws the marker and is kept in the static lastLocation, which sendLocation copies
 * into the result. A BaiduSDKReceiver, registered in onCreate and unregistered in onDestroy,
 * toasts permission-check and network errors.
 */
package com.wellelia.cloud.activity.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

public class BaiduMapActivity extends BaseActivity {

    private BaiduMap baiduMap;

    FrameLayout mapContainer = null;
    /**
     * Static, and reassigned in each onCreate.
     */
    static MapView mapView;

    public MapLocationListener locationListener = new MapLocationListener();
    LocationClient locationClient;


    EditText searchInput = null;
    int counter = 0;
    private BaiduSDKReceiver sdkReceiver;

    ProgressDialog progressDialog;

    /**
     * Set in onCreate; BaiduSDKReceiver uses it as the Context for its toasts.
     */
    public static BaiduMapActivity instance = null;

    /**
     * Latest fix from the listener. It is null until the first fix and reset in onPause, so
     * sendLocation does nothing until a fix arrives after the latest resume.
     */
    static BDLocation lastLocation;


    private void initLocationClient() {
        String message = getResources().getString(R.string.making_sure_your_location);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        // Outside touches are disabled, so cancelling means the back key; that closes the whole
        // screen rather than leaving a map with no position.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("map", "cancel retrieve location");
                BaiduMapActivity.this.finish();
            }
        });
        // Shown before the client exists; onReceiveLocation dismisses it on the first non-null
        // fix.
        progressDialog.show();

        // Created and configured here but not started; onResume, which follows onCreate, starts
        // it.
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);// 打开gps
        option.setCoorType("gcj02"); // 设置坐标类型
        // Asks for a fix every 30 * 1000 = 30000 ms.
        option.setScanSpan(30 * 1000);
        option.setAddrType("all");
        locationClient.setLocOption(option);

    }


    private void showMarker(double latitude, double longitude, String address) {
        // The point is converted from COMMON with CoordinateConverter, and the marker and camera
        // both use the converted point, not the raw one.
        LatLng loc = new LatLng(latitude, longitude);

        CoordinateConverter converter = new CoordinateConverter();
        converter.coord(loc);
        converter.from(CoordinateConverter.CoordType.COMMON);

        LatLng desLatLng = converter.convert();

        //定义Maker坐标点
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.hd_icon_marka);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions()
                .position(desLatLng)
                .icon(bitmap).zIndex(4).draggable(true);
        //在地图上添加Marker，并显示
        baiduMap.addOverlay(option);

        // Zoom 17 is closer than the 15 set in onCreate, so showing a point zooms in on it.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17);
        baiduMap.animateMapStatus(u);
    }


    public class MapLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored and leave the progress dialog showing.
            if (location == null) return;
            Log.d("map", "On location change received:" + location);
            Log.d("map", "addr:" + location.getAddrStr());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (lastLocation != null) {
                // Exact double comparison, so a fix at identical coordinates skips the redraw, but
                // any difference in the last digit redraws.
                if (lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude()) {
                    Log.d("map", "same location, skip refresh");
                    return;
                }
            }
            // Stored before drawing so that sendLocation returns the fix now on screen.
            lastLocation = location;
            //清空地图
            baiduMap.clear();
            LatLng desLatLng;

            LatLng loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            CoordinateConverter converter = new CoordinateConverter();
            converter.coord(loc);
            converter.from(CoordinateConverter.CoordType.COMMON);

            desLatLng = converter.convert();

            //构建Marker图标
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromResource(R.drawable.hd_icon_marka);
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions()
                    .position(desLatLng)
                    .icon(bitmap).zIndex(4).draggable(true);
            //在地图上添加Marker，并显示
            baiduMap.addOverlay(option);
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17);
            baiduMap.animateMapStatus(u);
        }
    }

    public void back(View v) {
        finish();
    }

    private void setupTitleBar(String type) {
        getNavigationBar().applyAlternateStyle();
        getNavigationBar().setTitle("位置信息");
        getNavigationBar().show();
        // The send button appears for any type other than "show", compared ignoring case,
        // including a null type.
        if (!"show".equalsIgnoreCase(type)) {
            getNavigationBar().setRightButton(R.string.send_location, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaiduMapActivity.this.sendLocation(view);
                }
            });
        }
    }

    private void enableLongClick() {
        mapView.setLongClickable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Initialised before setContentView because the layout contains the MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_baidu_map);
        mapView = (MapView) findViewById(R.id.bmapView);

        Intent intent = getIntent();

        // 0.0 doubles as "no point given", so an intent without latitude, or with a real latitude
        // of exactly 0.0, takes the live-location path.
        double lat = intent.getDoubleExtra("latitude", 0.0);
        String type = intent.getStringExtra("type");
        setupTitleBar(type);
        MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;


        baiduMap = mapView.getMap();
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(15);
        baiduMap.setMapStatus(u);
        enableLongClick();
        if (lat == 0.0) {
            // Turns on the my-location layer in NORMAL mode with no custom icon before any fix
            // arrives.
            baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                    mCurrentMode, true, null));
            initLocationClient();
        } else {
            double lon = intent.getDoubleExtra("longitude", 0.0);
            String address = intent.getStringExtra("address");
            LatLng ll = new LatLng(lat, lon);
            // Centres on the raw point first; showMarker then converts it and animates to the
            // converted point at zoom 17.
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
            showMarker(lat, lon, address);
        }
        // 注册 SDK 广播监听者
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(SDKInitializer.SDK_BROADCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
        iFilter.addAction(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR);
        sdkReceiver = new BaiduSDKReceiver();
        registerReceiver(sdkReceiver, iFilter);
    }

    @Override
    protected void onDestroy() {
        // 停止定位
        if (locationClient != null) {
            locationClient.stop();
        }
        // Each activity lifecycle step is forwarded to the MapView: onPause, onResume and
        // onDestroy here mirror the activity's own.
        mapView.onDestroy();

        // 取消监听 SDK 广播
        unregisterReceiver(sdkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onPause();
        // Cleared after stopping so that a fix from before the pause cannot be sent, and so that
        // the first fix after resume always redraws, even at the same coordinates.
        lastLocation = null;

    }

    @Override
    protected void onResume() {
        mapView.onResume();
        // Null in point mode, where no client is ever created.
        if (locationClient != null) {
            locationClient.start();
        }
        super.onResume();
    }

    /**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    public class BaiduSDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            String str_message = getResources().getString(R.string.network_error);
            Toast t = null;
            // Only the two registered actions produce a toast; any other action leaves t null and
            // nothing is shown.
            if (s.equals(SDKInitializer.SDK_BROADCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
                String st2 = getResources().getString(R.string.please_check);
                t = Toast.makeText(BaiduMapActivity.instance, st2, Toast.LENGTH_SHORT);
            } else if (s.equals(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR)) {
                t = Toast.makeText(BaiduMapActivity.instance, str_message, Toast.LENGTH_SHORT);
            }
            if (t != null) {
                t.show();
            }
        }
    }


    public void sendLocation(View v) {
        // no location fix yet (or cleared in onPause)
        if (lastLocation == null) {
            return;
        }
        // Reuses the launching intent as the result, so its original extras go back too, with
        // latitude, longitude and address overwritten.
        Intent i = getIntent();
        i.putExtra("latitude",
                lastLocation.getLatitude());
        i.putExtra("longitude", lastLocation.getLongitude());
        i.putExtra("address", lastLocation.getAddrStr());
        this.setResult(RESULT_OK, i);
        this.finish();
        // Called right after finish() so that the closing transition uses these slide animations.
        overridePendingTransition(R.anim.hd_slide_in_from_left, R.anim.hd_slide_out_to_right);
    }
}
