/*
 * Glide RequestBuilder subclass that keeps its own type through chained calls. Each overridden
 * library method forwards to a differently named method, which calls the superclass and casts the
 * result. The option setters keep requestOptions as an ImageOptions. CachedRequestManager.asType
 * creates these builders.
 */
package com.wellelia.cloud.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * {@link RequestBuilder} whose option setters work on a {@link ImageOptions}
 * copy of the current request options.
 */
public class CachedRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private; CachedRequestManager.asType calls it with the manager's Glide instance and
     * context.
     */
    CachedRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> targetClass, Context ctx) {
        super(glide, requestManager, targetClass, ctx);
    }

    public CachedRequestBuilder<TranscodeType> error(int resourceId) {
        // Reuses the value of getMutableOptions() when it is already an ImageOptions; otherwise
        // requestOptions is copied into a new ImageOptions. The result goes back into
        // requestOptions and this builder is
        // returned, so chained calls keep the subclass type. The other option setters follow the
        // same pattern.
        requestOptions = (this.getMutableOptions() instanceof ImageOptions ? (ImageOptions) this.getMutableOptions() : new ImageOptions().apply(requestOptions)).error(resourceId);
        return this;
    }

    /**
     * Calls super.apply directly. The apply override forwards here, so going back through
     * this.apply would recurse without end.
     */
    public CachedRequestBuilder<TranscodeType> applyOptions(RequestOptions options) {
        return (CachedRequestBuilder) super.apply(options);
    }

    public CachedRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        requestOptions = (this.getMutableOptions() instanceof ImageOptions ? (ImageOptions) this.getMutableOptions() : new ImageOptions().apply(requestOptions)).diskCacheStrategy(diskCacheStrategy);
        return this;
    }

    public CachedRequestBuilder<TranscodeType> encodeQuality(int quality) {
        requestOptions = (this.getMutableOptions() instanceof ImageOptions ? (ImageOptions) this.getMutableOptions() : new ImageOptions().apply(requestOptions)).encodeQuality(quality);
        return this;
    }

    public CachedRequestBuilder<TranscodeType> copyRequest() {
        // clone() forwards here.
        return (CachedRequestBuilder) super.clone();
    }

    public CachedRequestBuilder<TranscodeType> dontTransition() {
        // Disables animation on the options through dontAnimate, not through this builder's
        // transitionOptions.
        requestOptions = (this.getMutableOptions() instanceof ImageOptions ? (ImageOptions) this.getMutableOptions() : new ImageOptions().apply(requestOptions)).dontAnimate();
        return this;
    }

    public CachedRequestBuilder<TranscodeType> fallback(int resourceId) {
        requestOptions = (this.getMutableOptions() instanceof ImageOptions ? (ImageOptions) this.getMutableOptions() : new ImageOptions().apply(requestOptions)).fallback(resourceId);
        return this;
    }

    public CachedRequestBuilder<TranscodeType> loadObject(Object model) {
        // Each load variant relies on super.load returning this builder, which is what lets the
        // cast to the subclass succeed.
        return (CachedRequestBuilder) super.load(model);
    }

    public CachedRequestBuilder<TranscodeType> loadResource(Integer resourceId) {
        return (CachedRequestBuilder) super.load(resourceId);
    }

    public CachedRequestBuilder<TranscodeType> loadFile(File file) {
        return (CachedRequestBuilder) super.load(file);
    }

    public CachedRequestBuilder<TranscodeType> placeholder(int resourceId) {
        requestOptions = (this.getMutableOptions() instanceof ImageOptions ? (ImageOptions) this.getMutableOptions() : new ImageOptions().apply(requestOptions)).placeholder(resourceId);
        return this;
    }

    public CachedRequestBuilder<TranscodeType> loadString(String url) {
        return (CachedRequestBuilder) super.load(url);
    }

    public CachedRequestBuilder<TranscodeType> thumbnailRequest(RequestBuilder<TranscodeType> thumbnailRequest) {
        // The thumbnail builder is passed on as given; it need not be a CachedRequestBuilder.
        return (CachedRequestBuilder) super.thumbnail(thumbnailRequest);
    }

    public CachedRequestBuilder<TranscodeType> transitionOptions(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (CachedRequestBuilder) super.transition(transitionOptions);
    }

    /**
     * The overrides below only forward to the named methods above, and those call super, so a
     * library call such as load(String) reaches loadString and then the superclass once.
     */
    @Override
    public RequestBuilder apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestBuilder thumbnail(RequestBuilder request) {
        return thumbnailRequest(request);
    }

    @Override
    public RequestBuilder transition(TransitionOptions options) {
        return transitionOptions(options);
    }

    @Override
    public RequestBuilder load(File file) {
        return loadFile(file);
    }

    @Override
    public RequestBuilder load(Integer resourceId) {
        return loadResource(resourceId);
    }

    @Override
    public RequestBuilder load(Object model) {
        return loadObject(model);
    }

    @Override
    public RequestBuilder load(String url) {
        return loadString(url);
    }

    /**
     * Narrows the return type, so callers of clone() get a CachedRequestBuilder without casting.
     */
    @Override
    public CachedRequestBuilder<TranscodeType> clone() {
        return copyRequest();
    }
}
