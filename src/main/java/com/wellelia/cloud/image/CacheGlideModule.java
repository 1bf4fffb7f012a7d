/*
 * Sets up Glide for the app. Network images load through one shared OkHttp client, whose
 * interceptor wraps each response body in ProgressResponseBody. Local files decode to bitmaps
 * through two appended loaders, and the disk cache size is set here. Progress flows from the
 * wrapped body's reads into ProgressDispatcher, which finds the callback registered for that URL
 * and posts the update to the main thread. Callers register a callback before a load and
 * unregister it after; the dispatcher also drops the entry once the bytes read reach a known
 * total.
 */
package com.wellelia.cloud.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.glide.UrlModelLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Glide module whose network client wraps every response body
 * so that download progress is reported to the registered callbacks.
 */
public class CacheGlideModule extends AppGlideModule {
    private static OkHttpClient client;

    public static void unregister(String url) {
        ProgressDispatcher.unregister(url);
    }

    /**
     * Keys the callback by the URL after Uri.encode with a fixed set of allowed characters;
     * registering the same URL again replaces the earlier callback.
     */
    public static void register(String url, ProgressCallback listener) {
        ProgressDispatcher.register(url, listener);
    }

    /**
     * Parses the text between "bytes=" and the header's last character, so "bytes=1000-" gives
     * 1000; with no Range header the result is 0.
     */
    private static long parseRangeStart(Request request) {
        String range = request.header("Range");

        return range != null ? Long.parseLong(range.substring("bytes=".length(),range.length()-1)) : 0;
    }


    /**
     * Builds the client on the first call and returns that same instance afterwards; one
     * ProgressDispatcher serves every response of this client.
     */
    public static OkHttpClient buildClient() {
        if (client == null) {
            final ProgressListener listener = new ProgressDispatcher();

            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

            // Keeps no idle connections, so a finished connection is evicted rather than pooled
            // for reuse.
            builder.connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES));
            // In OkHttp a timeout of 0 means no timeout, so connects, writes and reads may wait
            // without limit.
            builder.connectTimeout(0, TimeUnit.MILLISECONDS);
            builder.writeTimeout(0, TimeUnit.MILLISECONDS);
            builder.readTimeout(0, TimeUnit.MILLISECONDS);

            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    final Request request = chain.request();

                    // Read before proceeding, so progress on a resumed request counts from the
                    // offset already fetched. A 200 reply ignored the range and counts from 0.
                    final long rangeStart = parseRangeStart(request);

                    final Response response = chain.proceed(request);

                    final ProgressResponseBody progressResponseBody =
                            new ProgressResponseBody(request.url().url(),
                                    response.code() == 206 ? rangeStart : 0, response.body(), listener);

                    // Only the body is swapped; status and headers stay, and Glide then reads the
                    // data through the counting source.
                    return response.newBuilder().body(progressResponseBody).build();
                }
            });

            client = builder.build();
        }
        return client;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Replacing rather than appending sends every GlideUrl-to-stream load through this client,
        // so each one reports progress.
        registry.replace(GlideUrl.class, InputStream.class, new UrlModelLoader.UrlLoaderFactory(buildClient()));

        // Glide tries appended loaders in order and uses those whose handles() accepts the file;
        // VideoThumbnailLoader accepts only extensions that MediaTypes maps to video.
        registry.append(File.class, Bitmap.class, new FileImageLoader.Factory());
        registry.append(File.class, Bitmap.class, new VideoThumbnailLoader.VideoThumbnailLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 300 * 1024 * 1024 = 314,572,800 bytes, placed on external storage when it is available.
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, 300 * 1024 * 1024));
    }

    public interface ProgressCallback {
        /**
         * Runs on the main thread. totalBytes is -1 while the length is unknown, and
         * ProgressTarget uses Long.MAX_VALUE as a start signal.
         */
        void onUpdate(long bytesRead, long totalBytes);
    }

    /**
     * The field bytesRead holds only the starting offset; the forwarding source keeps the running
     * total, and its local bytesRead is the size of a single read.
     */
    public static class ProgressResponseBody extends ResponseBody {
        private final URL url;
        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;
        private long bytesRead;

        public ProgressResponseBody(URL url, long rangeStart, ResponseBody body, ProgressListener listener) {
            this.url = url;
            this.body = body;
            this.listener = listener;

            this.bytesRead = rangeStart;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(body.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                // Starts at the range offset, so a resumed download reports its position in the
                // whole file.
                long totalRead = bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);

                    // Example: an offset of 1000 and a 500-byte reply give a total of 1500, and
                    // after a 200-byte read totalRead is 1200.
                    long contentLength = ProgressResponseBody.this.body.contentLength();
                    long chunkSize = contentLength < 0 ? -1 : contentLength +
                            ProgressResponseBody.this.bytesRead;

                    // At end of stream, read is set equal to the total. That final report makes
                    // the dispatcher unregister the callback; with an unknown length, both values
                    // take the count reached.
                    if (bytesRead == -1) { // this source is exhausted
                        if (chunkSize < 0) chunkSize = totalRead;
                        totalRead = chunkSize;
                    } else {
                        totalRead += bytesRead;
                    }

                    listener.onProgress(url, totalRead, chunkSize);

                    return bytesRead;
                }
            };
        }
    }

    public interface ProgressListener {
        void onProgress(URL url, long read, long total);
    }

    public static class ProgressDispatcher implements ProgressListener {
        /**
         * Bound to the main looper, so callbacks run on the UI thread whichever thread reads the
         * body.
         */
        final private Handler handler;
        /**
         * Static and synchronized, so every dispatcher shares it; register stores encoded URLs,
         * and onProgress looks them up by URL.toString().
         */
        private static final Map<String, ProgressCallback> listeners =
                Collections.synchronizedMap(new HashMap<String, ProgressCallback>());

        public ProgressDispatcher() {
            handler = new Handler(Looper.getMainLooper());
        }

        static void register(String url, ProgressCallback listener) {
            listeners.put(Uri.encode(url, "@#&=*+-_.,:!?()/~'%"), listener);
        }

        static void unregister(String url) {
            listeners.remove(Uri.encode(url, "@#&=*+-_.,:!?()/~'%"));
        }

        @Override
        public void onProgress(URL url, final long read, final long total) {
            String decodedUrl = url.toString();

            final ProgressCallback listener = listeners.get(decodedUrl);
            if (listener == null) return;
            // The entry is removed before posting, so later reads for this URL find no callback.
            if (total >= 0 && total <= read) unregister(decodedUrl);


            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdate(read, total);
                }
            });
        }

    }


}
