package com.wellelia.cloud.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.wellelia.cloud.image.RequestOptions;

import java.io.File;

public class CachedRequestManager extends RequestManager {
    public CachedRequestManager(Glide glide, com.bumptech.glide.manager.h connectivityMonitor, com.bumptech.glide.manager.l requestTracker, Context context) {
        super(glide, connectivityMonitor, requestTracker, context);
    }

    // Makes sure the options are always a CachedRequestOptions instance
    @Override
    protected void a(RequestOptions requestOptions) {
        super.a(requestOptions instanceof CachedRequestOptions ? requestOptions : new CachedRequestOptions().apply(requestOptions));
    }

    public CachedRequestBuilder<Bitmap> bitmapRequest() {
        // The cast throws ClassCastException unless super.d() yields a CachedRequestBuilder.
        return (CachedRequestBuilder<Bitmap>) super.d();
    }

    public CachedRequestBuilder<Drawable> drawableRequest() {
        return (CachedRequestBuilder<Drawable>) super.c();
    }

    public CachedRequestBuilder<Drawable> fromString(String url) {
        return (CachedRequestBuilder<Drawable>) super.load(url);
    }

    public CachedRequestBuilder<Drawable> fromFile(File file) {
        return (CachedRequestBuilder<Drawable>) super.load(file);
    }

    public <ResourceType> CachedRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Constructed directly rather than through super.as, so every typed request carries the
        // option setters of CachedRequestBuilder.
        return new CachedRequestBuilder(this.a, this, resourceClass, this.b);
    }

    /**
     * These overrides route to the typed methods, which call super, so none of them recurses.
     */
    @Override
    public RequestBuilder load(File file) {
        return fromFile(file);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public RequestBuilder load(String url) {
        return fromString(url);
    }

    @Override
    public RequestBuilder c() {
        return drawableRequest();
    }

    @Override
    public RequestBuilder d() {
        return bitmapRequest();
    }
}
