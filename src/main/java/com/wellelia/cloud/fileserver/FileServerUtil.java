/*
 * Starts and stops FileService through the application context. It also builds URLs that point at
 * this device's Wi-Fi address, so that local files can be fetched over HTTP. buildFileUrl returns
 * null when there is no Wi-Fi address, so callers must be ready for a missing URL.
 */
package com.wellelia.cloud.fileserver;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.wellelia.cloud.application.ArsCloudApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileServerUtil {

    /**
     * WifiManager packs the address with the first octet in the low byte, so octets are read from
     * low to high, and each is masked to undo sign extension. Example: 0x0101A8C0 gives
     * 192.168.1.1.
     */
    private static String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Video端口：5438
     */
    public static final int FILE_SERVER_PORT = 5438;

    protected static String buildFileUrl(int port, String type, String filePath) {
        String ip = FileServerUtil.getLocalIpAddress();
        if (!TextUtils.isEmpty(ip)) {
            try {
                // The path is URL-encoded so that slashes and spaces survive as the single file
                // query value, which RequestParser decodes. For example, /sdcard/a b.mp4 becomes
                // %2Fsdcard%2Fa+b.mp4.
                return "http://" + ip + ":" + port + "/" + type + "?file=" + URLEncoder.encode(filePath, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String buildVideoUrl(String videoPath) {
        return buildFileUrl(FILE_SERVER_PORT, "video", videoPath);
    }

    public static void startFileService() {
        Context context = ArsCloudApplication.getInstance();
        Intent intent = new Intent(context, FileService.class);
        context.startService(intent);
    }

    public static void stopFileService() {
        Context context = ArsCloudApplication.getInstance();
        Intent intent = new Intent(context, FileService.class);
        context.stopService(intent);
    }

    public static String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) ArsCloudApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An address of 0 counts as no connection, both when Wi-Fi is off and when the connection
        // reports no address.
        int ipAddress = wifiManager.isWifiEnabled() ? wifiManager.getConnectionInfo().getIpAddress() : 0;
        if (ipAddress != 0) { //如果凑巧ip是0,这就不成立了
            return ipToString(ipAddress);
        }
        return null;
    }

}
