package com.wellelia.cloud.download.worker;

import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.download.listener.DownloadListener;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

public class DefaultDownloader extends BaseDownloader {

    private BaseConfig config;

    public DefaultDownloader(BaseConfig config, DownloadListener listener) {
        // keepLastModified is false, so this downloader never writes the directory's info file.
        super(listener, false);
        this.config = config;
    }

    @Override
    String resolveUrl(RemoteFileItem item) {
        // The box's hardware id from the config is used. When it is null, the hardware id from
        // the preferences is used instead. Paths resolve under the family circle or the user's home.
        String safetyId = config.getAppId() == null ? BackupPreferences.getInstance().getHardwareId() : config.getAppId();
        return item.buildUrl(config.getBaseUrl(), safetyId, config.getFamilyDir(), config.getUploadDir());
    }
}
