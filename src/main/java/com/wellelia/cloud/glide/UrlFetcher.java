/*
 * Glide data fetcher that loads an image URL over OkHttp. For URLs whose level query parameter is
 * "smart" or "original", it keeps the bytes on disk. It first checks ImageDiskCache under a key
 * that ignores session and token parameters. On a miss, it downloads into a temp file and resumes
 * from that file's length with a Range header. It then gives Glide a stream over the file and
 * copies the file into the disk cache on an RxJava io thread. Other levels stream the response
 * body straight to Glide. cleanup closes whatever stream or body loadData left open, and cancel
 * aborts the in-flight call.
 */
package com.wellelia.cloud.glide;

import android.net.Uri;

import com.wellelia.cloud.image.ImageDiskCache;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.Md5Util;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UrlFetcher implements DataFetcher<InputStream> {
    private final GlideUrl glideUrl;
    /**
     * Volatile because cancel may read it from a different thread than the one running loadData.
     */
    private volatile Call call;
    private final Call.Factory callFactory;
    private ResponseBody responseBody;
    private InputStream stream;
    private String cacheKey;

    private File cacheFile;

    public UrlFetcher(Call.Factory callFactory, GlideUrl glideUrl) {
        this.callFactory = callFactory;
        this.glideUrl = glideUrl;
    }

    /**
     * Strips the sessionid and token parameters, re-encodes the URL with Uri.encode (leaving the
     * listed characters as they are) and hashes the result. URLs that differ only in those
     * parameters therefore share one key. UrlModelLoader.UrlCacheKey uses this same key for
     * Glide's caches.
     */
    public static String buildCacheKey(String url) {
        String k = removeQueryParam(url, "sessionid");
        k = removeQueryParam(k, "token");
        k = Uri.encode(k, "@#&=*+-_.,:!?()/~'%");
        return Md5Util.md5(k);
    }

    /**
     * Cuts from the first occurrence of key up to and including the next '&', or to the end of the
     * string. Example: removing token from "a?token=x&b=1" gives "a?b=1". Removing it from
     * "a?b=1&token=x" gives "a?b=1&".
     */
    private static String removeQueryParam(String url, String key) {
        int start = url.indexOf(key);
        if (start < 0) return url;

        String s2 = url.substring(start);
        int end = s2.indexOf("&");
        if (end >= 0) {
            s2 = s2.substring(0, end + 1);
        }
        return url.replaceFirst(s2, "");
    }

    private File getTempFile() {
        return new File(getCacheFilePath() + ".tmp");
    }

    /**
     * The temp file name hashes glideUrl.getCacheKey(), not the stripped key that buildCacheKey
     * gives for ImageDiskCache.
     */
    private String getCacheFilePath() {
        return ImageDiskCache.getTempDir() + File.separator + Md5Util.md5(glideUrl.getCacheKey());
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public void loadData(Priority priority, final DataFetcher.DataCallback<? super InputStream> callback) {
        cacheKey = buildCacheKey(glideUrl.toStringUrl());
        cacheFile = getTempFile();

        String level = HttpUrl.parse(glideUrl.toStringUrl()).queryParameter("level");
        // Any other level, or no level at all, skips both the cache lookup and the temp file and
        // reads straight from the network.
        boolean useDiskCache = "smart".equals(level) || "original".equals(level);
        long downloadedByte = 0;

        if (useDiskCache) {
            stream = ImageDiskCache.getInstance().get(cacheKey);
            if (stream != null) {
                Logger2.debug("glide 查找到缓存-----" + glideUrl.toStringUrl());
                // A full cached copy exists, so a leftover partial download for this URL is
                // deleted.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                callback.onDataReady(stream);
                return;
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(glideUrl.toStringUrl());
        Logger2.debug("glide start download url-----" + glideUrl.toStringUrl());

        for (Map.Entry<String, String> headerEntry : glideUrl.getHeaders().entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
        if (useDiskCache) {
            // The size of a previous partial temp file is the resume offset. Example: 4000 bytes
            // on disk sends "bytes=4000-".
            downloadedByte = getDownloadedLength();
            if (downloadedByte > 0) {
                requestBuilder.header("Range", "bytes=" + downloadedByte + "-");
                Logger2.debug("glide start download url Range-----" + glideUrl.toStringUrl());
            }
        }
        Request request = requestBuilder.build();

        InputStream inRaw = null;
        RandomAccessFile tempWriter = null;

        try {
            call = callFactory.newCall(request);
            Response response = call.execute();
            // Stored in the field so that cleanup closes the body even when loadData returns early
            // on failure.
            responseBody = response.body();
            if (!response.isSuccessful()) {
                callback.onLoadFailed(new IOException("Request failed with code: " + response.code()));
                return;
            }
            long contentLength = responseBody.contentLength();
            if (!useDiskCache) {
                Logger2.debug("glide is thumbNail url-----" + glideUrl.toStringUrl());
                stream = responseBody.byteStream();
                callback.onDataReady(stream); // 缩略图，不写入磁盘缓存
                return;
            }
            // Wraps the body so that a stream ending before contentLength bytes raises an
            // IOException instead of looking complete.
            inRaw = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);

            File fp = cacheFile.getParentFile();
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case.
            boolean exist = fp.mkdirs() || fp.isDirectory();
            if (!exist) {
                callback.onLoadFailed(new IOException("创建下载目录失败"));
                return;
            }

            tempWriter = new RandomAccessFile(cacheFile, "rw");
            // A server that ignores Range answers 200 with the whole file, so the temp file is
            // truncated and writing starts at 0. On 206, the new bytes go after the ones already
            // on disk.
            if (response.code() != 206) {
                downloadedByte = 0;
                tempWriter.setLength(0);
            }
            tempWriter.getChannel().position(downloadedByte);

            byte[] data = new byte[8192];
            int read;
            while ((read = inRaw.read(data)) != -1) {
                tempWriter.write(data, 0, read);
            }

            // 写入缓存
            Flowable.just(0).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    try {
                        ImageDiskCache.getInstance().put(cacheKey, cacheFile);
                        ImageDiskCache.getInstance().flush();
                        Logger2.debug("glide write to cache url-----" + glideUrl.toStringUrl());
                    } catch (Exception e) {
                        cacheFile.delete();
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });

            // Glide reads the completed temp file, not the cache entry.
            stream = new FileInputStream(cacheFile);
            callback.onDataReady(stream);
        } catch (IOException e) {
            Logger2.debug(e.getMessage());
            ThrowableExtension.printStackTrace(e);
            // On any IO failure, Glide gets whatever the disk cache holds under the key, which may
            // be null.
            stream = ImageDiskCache.getInstance().get(cacheKey);
            callback.onDataReady(stream);
        } finally {
            try {
                if (tempWriter != null) {
                    tempWriter.close();
                }
                if (inRaw != null) {
                    inRaw.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void cancel() {
        Call local = call;
        if (local != null) {
            local.cancel();
        }
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    /**
     * Reported as REMOTE for every load, including disk cache hits.
     */
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    /**
     * Returns 0 when no temp file exists, which means the download starts from the beginning.
     */
    public long getDownloadedLength() {
        File tmpFile = getTempFile();
        if (tmpFile.exists()) return tmpFile.length();

        return 0;
    }
}
