package com.wellelia.cloud.image;

import android.graphics.Bitmap;

/**
 * Typed wrapper over Glide request options so chained calls return ImageOptions. Every cast
 * assumes the base methods return this instance or a copy of this class.
 */
@SuppressWarnings("unused")
public final class ImageOptions extends com.bumptech.glide.e.g implements Cloneable {
    /**
     * Every typed method must call the super method, not the override, because each override calls
     * back into its typed method. Calling the override would recurse without end.
     */
    public final ImageOptions copy() {
        return (ImageOptions) super.n();
    }

    public final ImageOptions sizeMultiplier(float value) {
        return (ImageOptions) super.b(value);
    }

    public final ImageOptions placeholder(int value) {
        return (ImageOptions) super.f(value);
    }

    public final ImageOptions override(int width, int height) {
        return (ImageOptions) super.b(width, height);
    }

    public final ImageOptions diskCacheStrategy(com.bumptech.glide.b.b.i strategy) {
        return (ImageOptions) super.b(strategy);
    }

    public final ImageOptions downsample(com.bumptech.glide.b.d.a.j strategy) {
        return (ImageOptions) super.b(strategy);
    }

    public final ImageOptions signature(com.bumptech.glide.b.h key) {
        return (ImageOptions) super.b(key);
    }

    @SuppressWarnings("unchecked")
    public final <T> ImageOptions set(com.bumptech.glide.b.i<T> option, T value) {
        return (ImageOptions) super.b(option, value);
    }

    public final ImageOptions transform(com.bumptech.glide.b.m<Bitmap> transformation) {
        return (ImageOptions) super.b(transformation);
    }

    public final ImageOptions apply(com.bumptech.glide.e.g requestOptions) {
        return (ImageOptions) super.b(requestOptions);
    }

    public final ImageOptions priority(com.bumptech.glide.i priority) {
        return (ImageOptions) super.b(priority);
    }

    public final ImageOptions resourceClass(Class<?> resourceClass) {
        return (ImageOptions) super.b(resourceClass);
    }

    public final ImageOptions skipMemoryCache(boolean isSkip) {
        return (ImageOptions) super.d(isSkip);
    }

    public final ImageOptions optionalCircleCrop() {
        return (ImageOptions) super.m();
    }

    public final ImageOptions error(int drawableResId) {
        return (ImageOptions) super.e(drawableResId);
    }

    public final ImageOptions onlyRetrieveFromCache(boolean flag) {
        return (ImageOptions) super.c(flag);
    }

    /**
     * The overrides send base-class calls back through the typed methods, so even base-class
     * callers keep the ImageOptions type.
     */
    @Override
    public com.bumptech.glide.e.g b(float value) {
        return sizeMultiplier(value);
    }

    @Override
    public com.bumptech.glide.e.g b(int width, int height) {
        return override(width, height);
    }

    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.b.b.i strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.b.d.a.j strategy) {
        return downsample(strategy);
    }

    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.b.h key) {
        return signature(key);
    }

    /**
     * The raw option and value reach set unchecked; a value of the wrong type is not caught here.
     */
    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.b.i option, Object value) {
        return set(option, value);
    }

    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.b.m transformation) {
        return transform(transformation);
    }

    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.e.g requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public com.bumptech.glide.e.g b(com.bumptech.glide.i priority) {
        return priority(priority);
    }

    @Override
    public com.bumptech.glide.e.g b(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    public final ImageOptions circleCrop() {
        return (ImageOptions) super.l();
    }

    public final ImageOptions fallback(int drawableResId) {
        return (ImageOptions) super.d(drawableResId);
    }

    @Override
    public com.bumptech.glide.e.g c(boolean flag) {
        return onlyRetrieveFromCache(flag);
    }

    /**
     * clone goes through copy, so the result stays an ImageOptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public final ImageOptions dontAnimate() {
        return (ImageOptions) super.k();
    }

    @Override
    public com.bumptech.glide.e.g d(int drawableResId) {
        return fallback(drawableResId);
    }

    @Override
    public com.bumptech.glide.e.g d(boolean isSkip) {
        return skipMemoryCache(isSkip);
    }

    public final ImageOptions dontTransform() {
        return (ImageOptions) super.j();
    }

    @Override
    public com.bumptech.glide.e.g e(int drawableResId) {
        return error(drawableResId);
    }

    public final ImageOptions lock() {
        return (ImageOptions) super.i();
    }

    @Override
    public com.bumptech.glide.e.g f(int value) {
        return placeholder(value);
    }

    public final ImageOptions autoClone() {
        return (ImageOptions) super.h();
    }

    @Override
    public com.bumptech.glide.e.g h() {
        return autoClone();
    }

    @Override
    public com.bumptech.glide.e.g i() {
        return lock();
    }

    @Override
    public com.bumptech.glide.e.g j() {
        return dontTransform();
    }

    @Override
    public com.bumptech.glide.e.g k() {
        return dontAnimate();
    }

    @Override
    public com.bumptech.glide.e.g l() {
        return circleCrop();
    }

    @Override
    public com.bumptech.glide.e.g m() {
        return optionalCircleCrop();
    }

    @Override
    public com.bumptech.glide.e.g n() {
        return copy();
    }

}
