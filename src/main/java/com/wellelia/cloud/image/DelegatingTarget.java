/*
 * Wraps another Glide Target and passes every lifecycle, size and request call to it unchanged. A
 * subclass can override single methods to add work before or after the wrapped target sees the
 * call.
 */
package com.wellelia.cloud.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * A {@link Target} that delegates all calls to the specified
 * {@link Target}
 *
 */
public class DelegatingTarget<Z> implements Target<Z> {
    /**
     * Not checked for null; with null, the first forwarded call throws NullPointerException. It is
     * protected, so subclasses can reach the wrapped target.
     */
    protected final Target<Z> target;

    public DelegatingTarget(Target<Z> target) {
        this.target = target;
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        this.target.onLoadStarted(drawable);
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        this.target.onLoadFailed(drawable);
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
        this.target.onLoadCleared(drawable);
    }

    @Override
    public void onResourceReady(Z z, Transition<? super Z> animationFactory) {
        this.target.onResourceReady(z, animationFactory);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        this.target.getSize(cb);
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {
        this.target.removeCallback(cb);
    }

    @Override
    public void setRequest(Request request) {
        this.target.setRequest(request);
    }

    /**
     * The request is stored on and read back from the wrapped target, so both see the same
     * request.
     */
    @Override
    public Request getRequest() {
        return this.target.getRequest();
    }

    @Override
    public void onStart() {
        this.target.onStart();
    }

    @Override
    public void onStop() {
        this.target.onStop();
    }

    @Override
    public void onDestroy() {
        this.target.onDestroy();
    }
}
