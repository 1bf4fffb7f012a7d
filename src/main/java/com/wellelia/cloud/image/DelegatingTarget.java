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
     * Fixed at construction; a null target makes the first forwarded call throw
     * NullPointerException.
     */
    protected final Target<Z> target;

    public DelegatingTarget(Target<Z> target) {
        this.target = target;
    }

    /**
     * Every method forwards unchanged. Subclasses that override one must call super to keep the
     * wrapped target in step.
     */
    @Override
    public void a(Drawable drawable) {
        this.target.a(drawable);
    }

    @Override
    public void b(Drawable drawable) {
        this.target.b(drawable);
    }

    @Override
    public void c(Drawable drawable) {
        this.target.c(drawable);
    }

    @Override
    public void onResourceReady(Z z, Transition<? super Z> animationFactory) {
        this.target.onResourceReady(z, animationFactory);
    }

    @Override
    public void a(SizeReadyCallback cb) {
        this.target.a(cb);
    }

    @Override
    public void b(SizeReadyCallback cb) {
        this.target.b(cb);
    }

    @Override
    public void setRequest(Request request) {
        this.target.setRequest(request);
    }

    @Override
    public Request d() {
        return this.target.d();
    }

    @Override
    public void e() {
        this.target.e();
    }

    @Override
    public void f() {
        this.target.f();
    }

    @Override
    public void g() {
        this.target.g();
    }
}
