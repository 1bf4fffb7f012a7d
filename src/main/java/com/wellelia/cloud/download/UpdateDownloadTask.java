/*
 * Performs the same resumable download as BaseDownloadTask, but getFilePath places the file under
 * the root's Update folder instead of Chat, with the file name built the same way.
 */
package com.wellelia.cloud.download;

import com.wellelia.cloud.transfer.PathUtils;

import java.io.File;

import okhttp3.OkHttpClient;

/**
 * 应用更新下载任务
 */
public class UpdateDownloadTask extends BaseDownloadTask {

    public UpdateDownloadTask(OkHttpClient client, String key, String url, String title) {
        super(client, key, url, title);
    }

    @Override
    protected String getFilePath() {
        return PathUtils.getRootDir() + File.separator + "Update" + File.separator + fileName(key, label);
    }

    /**
     * The base class's fileName is private, so this copy builds the identical key_label name.
     */
    private static String fileName(String key, String label) {
        return (key + "_" + label).replace('/', '_').replace('\\', '_');
    }
}
