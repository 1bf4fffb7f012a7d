/*
 * Builds download tasks that all share one OkHttpClient. UpdateDownloadTask.class yields an
 * UpdateDownloadTask; any other class, including null, yields a BaseDownloadTask, with the title
 * passed in as the label.
 */
package com.wellelia.cloud.download;

import okhttp3.OkHttpClient;

/**
 * 下载任务创建工厂
 */
public class DownloadTaskFactory {

    private OkHttpClient client;

    public DownloadTaskFactory(OkHttpClient client) {
        this.client = client;
    }

    public DownloadTask create(String key, String title, String url, Class<?> clazz) {
        if (clazz == BaseDownloadTask.class) {
            return new BaseDownloadTask(client, key, url, title);
        } else if (clazz == UpdateDownloadTask.class) {
            return new UpdateDownloadTask(client, key, url, title);
        } else {
            return new BaseDownloadTask(client, key, url, title);
        }
    }
}
