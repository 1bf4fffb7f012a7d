/*
 * A lazily created singleton, built through the holder class, that adds one network interceptor to
 * a caller's OkHttpClient.Builder and forwards download failures. Both paths lead to
 * ProgressManager, which finds listeners by the request's URL string.
 */
package com.wellelia.cloud.download.http;

import com.wellelia.cloud.download.progress.ProgressManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The download client's HTTP setup: responses go through ProgressManager, and failed downloads
 * are reported to the listeners of their URL.
 */
public class DownloadHttpConfig {

    private DownloadHttpConfig() {
    }

    private static class InstanceHolder {
        private static final DownloadHttpConfig INSTANCE = new DownloadHttpConfig();
    }

    public static DownloadHttpConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public OkHttpClient.Builder configure(OkHttpClient.Builder builder) {
        // Returns the same builder for chaining; every response the client gets from the network
        // passes through wrapResponse.
        return builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return ProgressManager.getInstance().wrapResponse(chain.proceed(chain.request()));
            }
        });
    }

    /**
     * url must match the request URL string exactly, as wrapResponse keys it, or no listener is
     * told of the failure.
     */
    public void onDownloadFailed(String url, Exception e) {
        ProgressManager.getInstance().notifyError(url, System.currentTimeMillis(), e);
    }
}
