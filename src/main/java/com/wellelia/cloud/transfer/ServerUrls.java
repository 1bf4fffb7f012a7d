/*
 * Fills a BaseConfig from the current session when constructed: the device id, the blog page URL
 * with the account user id and session, and the device connection from the device's loip and pipe
 * port plus its ids, session, family circle and user home folders. Values are copied once, so
 * later preference changes need a new instance.
 */
package com.wellelia.cloud.transfer;

import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.DeviceUtils;

public class ServerUrls extends BaseConfig {
    public ServerUrls() {
        setDeviceId(DeviceUtils.getDeviceId());
        // No separator is added before blog.html, so the API base URL has to end with a slash.
        setBlogConfig(ServerConfig.getApiBaseUrl() + "blog.html",
                AccountPreferences.getInstance().getUserId(),
                AccountPreferences.getInstance().getArsSession());
        setDeviceConfig("http://"
                        + BackupPreferences.getInstance().getDevice().loip + ":"
                        + AppPreferences.getInstance().getPipePort(),
                BackupPreferences.getInstance().getDevice().id,
                BackupPreferences.getInstance().getHardwareId(),
                BackupPreferences.getInstance().getUserSession(),
                BackupPreferences.getInstance().getSessionBean().getDirinfo().getFamily_circle(),
                BackupPreferences.getInstance().getSessionBean().getDirinfo().getUser_home());
    }
}
