/*
 * Plugs UrlFetcher into Glide. For every GlideUrl, the loader pairs a UrlCacheKey, built from the
 * same stripped and hashed key used for the disk cache, with a fetcher that uses the loader's
 * OkHttp call factory. The factory's no-argument constructor lazily creates one OkHttpClient with
 * RedirectInterceptor, which every loader built that way shares.
 */
package com.wellelia.cloud.glide;

import com.wellelia.cloud.download.worker2.RedirectInterceptor;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class UrlModelLoader implements ModelLoader<GlideUrl, InputStream> {

    private final Call.Factory callFactory;

    public UrlModelLoader(Call.Factory callFactory) {
        this.callFactory = callFactory;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl glideUrl, int width, int height, Options options) {
        return new ModelLoader.LoadData<>(
                new UrlCacheKey(glideUrl),
                new UrlFetcher(callFactory, glideUrl));
    }

    @Override
    public boolean handles(GlideUrl url) {
        // Accepts every GlideUrl, so all URL loads registered against this loader go through
        // UrlFetcher.
        return true;
    }

    /**
     * Equality and hashing rest on the stripped key, so URLs that differ only in sessionid or
     * token share one Glide cache entry. updateDiskCacheKey feeds that same string to the digest
     * using Key.CHARSET.
     */
    public static class UrlCacheKey implements Key {
        private final String key;

        public UrlCacheKey(GlideUrl glideUrl) {
            key = UrlFetcher.buildCacheKey(glideUrl.toStringUrl());
        }

        @Override
        public void updateDiskCacheKey(MessageDigest md) {
            md.update(key.getBytes(CHARSET));
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof UrlCacheKey) {
                UrlCacheKey other = (UrlCacheKey) o;
                return key.equals(other.key);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "ArsUrlKey{" +
                    "key=" + key +
                    '}';
        }
    }

    public static class UrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private static volatile Call.Factory sharedCallFactory;
        private Call.Factory callFactory;

        public UrlLoaderFactory() {
            this(getSharedCallFactory());
        }

        public UrlLoaderFactory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        /**
         * Double-checked locking: the volatile field makes the fully built client visible to other
         * threads, and the second null check inside the lock stops two threads from both building
         * one.
         */
        private static Call.Factory getSharedCallFactory() {
            if (sharedCallFactory == null) {
                synchronized (UrlLoaderFactory.class) {
                    if (sharedCallFactory == null) {
                        sharedCallFactory = new OkHttpClient.Builder()
                                .addInterceptor(new RedirectInterceptor())
                                .build();
                    }
                }
            }
            return sharedCallFactory;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factories) {
            // Each call returns a new loader, but all of them share this factory's call factory
            // and therefore one OkHttp client.
            return new UrlModelLoader(callFactory);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
