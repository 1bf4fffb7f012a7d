/*
 * Download task that reuses the cache-path setter to pin a device. buildUrl then passes that id
 * instead of the caller's device id, and otherwise hands its arguments unchanged to
 * RemoteFileItem.
 */
package com.wellelia.cloud.transfer.model;

import android.text.TextUtils;

/**
 * A cloud file queued for download to the phone. With a hardware id set through setCachePath the
 * file is fetched from that device instead of the current one.
 */
public class CloudFileDownloadTask extends RemoteFileItem {

    private String hardwareId;

    public CloudFileDownloadTask(String remotePath, String name, String extra, String dirPath, long size) {
        super(remotePath, name, extra, dirPath, size);
    }

    public CloudFileDownloadTask(String uuid, String remotePath, String name, String extra, String dirPath, long size) {
        super(uuid, remotePath, name, extra, dirPath, size);
    }

    @Override
    public void setCachePath(String mCachePath) {
        super.setCachePath(mCachePath);
        // The cache path doubles as the hardware id that buildUrl routes to. A null or empty value
        // makes later builds fall back to the caller's deviceId.
        this.hardwareId = mCachePath;
    }

    @Override
    public String buildUrl(String mUrl, String deviceId, String publicRoot, String privateRoot) {
        // 指定了设备时从该设备下载
        if (!TextUtils.isEmpty(hardwareId)) {
            return super.buildUrl(mUrl, hardwareId, publicRoot, privateRoot);
        }
        return super.buildUrl(mUrl, deviceId, publicRoot, privateRoot);
    }
}
