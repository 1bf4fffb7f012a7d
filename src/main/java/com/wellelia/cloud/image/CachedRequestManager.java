/*
 * RequestManager that hands out CachedRequestBuilder instances and stores its default options as
 * ImageOptions. as(Class) is routed to asType, which builds the subclass, and the load methods go
 * to the superclass. The casts in this class hold when the base class creates its builders through
 * as(Class).
 */
package com.wellelia.cloud.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class CachedRequestManager extends RequestManager {
    /**
     * Whatever their names, the second argument is the lifecycle and the third the tree node; both
     * go unchanged to the superclass.
     */
    public CachedRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle connectivityMonitor, com.bumptech.glide.manager.RequestManagerTreeNode requestTracker, Context context) {
        super(glide, connectivityMonitor, requestTracker, context);
    }

    // Makes sure the options are always an ImageOptions instance
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        super.setRequestOptions(requestOptions instanceof ImageOptions ? requestOptions : new ImageOptions().apply(requestOptions));
    }

    @Override
    public CachedRequestBuilder<Bitmap> asBitmap() {
        // The cast throws ClassCastException unless super.asBitmap() yields a CachedRequestBuilder.
        return (CachedRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public CachedRequestBuilder<Drawable> asDrawable() {
        return (CachedRequestBuilder<Drawable>) super.asDrawable();
    }

    public CachedRequestBuilder<Drawable> fromString(String url) {
        // Calls super.load, not this.load, because load(String) is overridden to come here.
        return (CachedRequestBuilder<Drawable>) super.load(url);
    }

    public CachedRequestBuilder<Drawable> fromFile(File file) {
        return (CachedRequestBuilder<Drawable>) super.load(file);
    }

    /**
     * The only place in these files that constructs a CachedRequestBuilder.
     */
    public <ResourceType> CachedRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new CachedRequestBuilder(this.glide, this, resourceClass, this.context);
    }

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
}
