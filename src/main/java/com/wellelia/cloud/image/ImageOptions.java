/*
 * Narrows the return type of Glide's RequestOptions builder methods to ImageOptions, so a chain of
 * calls keeps the subclass type. Each override calls the base method and casts the result. The
 * casts hold because the base methods return this instance or a clone of it, and cloning goes
 * through copy, which keeps the runtime class. decode is routed through resourceClass so that
 * base-class callers also get the subclass.
 */
package com.wellelia.cloud.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings("unused")
public final class ImageOptions extends RequestOptions implements Cloneable {
    /**
     * Every typed method must call the super method, not its own name, or it would recurse without
     * end.
     */
    public final ImageOptions copy() {
        // super.clone keeps the runtime class, so this cast succeeds; clone below delegates here.
        return (ImageOptions) super.clone();
    }

    @Override
    public final ImageOptions sizeMultiplier(float value) {
        return (ImageOptions) super.sizeMultiplier(value);
    }

    @Override
    public final ImageOptions placeholder(int value) {
        return (ImageOptions) super.placeholder(value);
    }

    @Override
    public final ImageOptions override(int width, int height) {
        // Fixes the target size in pixels instead of taking it from the view.
        return (ImageOptions) super.override(width, height);
    }

    @Override
    public final ImageOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final ImageOptions downsample(DownsampleStrategy strategy) {
        return (ImageOptions) super.downsample(strategy);
    }

    @Override
    public final ImageOptions signature(Key key) {
        return (ImageOptions) super.signature(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> ImageOptions set(Option<T> option, T value) {
        return (ImageOptions) super.set(option, value);
    }

    @Override
    public final ImageOptions transform(Transformation<Bitmap> transformation) {
        return (ImageOptions) super.transform(transformation);
    }

    @Override
    public final ImageOptions apply(RequestOptions requestOptions) {
        return (ImageOptions) super.apply(requestOptions);
    }

    @Override
    public final ImageOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    public final ImageOptions resourceClass(Class<?> resourceClass) {
        // Calls super.decode directly, so decode goes to resourceClass and then to the base
        // method, one step with no loop.
        return (ImageOptions) super.decode(resourceClass);
    }

    @Override
    public final ImageOptions skipMemoryCache(boolean isSkip) {
        // True bypasses only the memory cache; disk caching still follows the diskCacheStrategy.
        return (ImageOptions) super.skipMemoryCache(isSkip);
    }

    @Override
    public final ImageOptions optionalCircleCrop() {
        return (ImageOptions) super.optionalCircleCrop();
    }

    @Override
    public final ImageOptions error(int drawableResId) {
        return (ImageOptions) super.error(drawableResId);
    }

    @Override
    public final ImageOptions onlyRetrieveFromCache(boolean flag) {
        // When true, a request whose result is not already cached fails instead of loading from
        // the source.
        return (ImageOptions) super.onlyRetrieveFromCache(flag);
    }

    /**
     * Base-class calls to decode go back through the typed method, so even base-class callers keep
     * the ImageOptions type.
     */
    @Override
    public RequestOptions decode(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public final ImageOptions circleCrop() {
        return (ImageOptions) super.circleCrop();
    }

    @Override
    public final ImageOptions fallback(int drawableResId) {
        return (ImageOptions) super.fallback(drawableResId);
    }

    @Override
    public ImageOptions clone() {
        // Base-class code that clones, such as setters after autoClone, therefore gets an
        // ImageOptions back.
        return copy();
    }

    @Override
    public final ImageOptions dontAnimate() {
        return (ImageOptions) super.dontAnimate();
    }

    @Override
    public final ImageOptions dontTransform() {
        return (ImageOptions) super.dontTransform();
    }

    @Override
    public final ImageOptions lock() {
        // After locking, further setters on this instance throw in the base class unless autoClone
        // is on.
        return (ImageOptions) super.lock();
    }

    @Override
    public final ImageOptions autoClone() {
        // Locks this instance and makes each later setter work on a clone, leaving this one
        // unchanged.
        return (ImageOptions) super.autoClone();
    }

}
