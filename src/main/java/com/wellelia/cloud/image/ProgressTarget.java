/*
 * Adds download progress to a wrapped Target. When a load starts, it registers itself with
 * CacheGlideModule under the model's key and turns raw updates into start, progress and finish
 * calls. It unregisters when the load fails, is cleared, or the model changes. Subclasses supply
 * the four hooks and may override modelKey so the key matches the URL the network layer reports.
 */
package com.wellelia.cloud.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * A {@link DelegatingTarget} with additional download progress callbacks
 *
 */
public abstract class ProgressTarget<T, Z> extends DelegatingTarget<Z> implements CacheGlideModule.ProgressCallback {
    private boolean tracking = true;
    private T model;

    public ProgressTarget(T model, Target<Z> target) {
        super(target);
        this.model = model;
    }

    public ProgressTarget(Target<Z> target) {
        this(null, target);
    }

    abstract protected void onProgressStart();
    abstract protected void onProgress(long read, long total);
    abstract protected void onFinish();
    abstract protected void onDetach();

    @Override
    public void onUpdate(long read, long total) {
        // Updates pass only while tracking is false, which startTracking sets and stopTracking
        // undoes. Example: (0, Long.MAX_VALUE) calls onProgressStart, (1200, 1500) calls
        // onProgress, and (1500, 1500) calls onFinish then onDetach.
        if (tracking) return;

        if (total == Long.MAX_VALUE) onProgressStart();
        else if (read == total) { onFinish(); onDetach(); }
        else onProgress(read, total);
    }

    private void startTracking() {
        CacheGlideModule.register(modelKey(model), this);
        tracking = false;
        onUpdate(0, Long.MAX_VALUE);
    }

    private void stopTracking() {
        // A null model means nothing is registered, so there is nothing to undo.
        if (model == null) return;

        tracking = true;
        T tempModel = model;
        onDetach();
        CacheGlideModule.unregister(modelKey(tempModel));
        model = null;
    }

    protected String modelKey(T model) {
        return String.valueOf(model);
    }

    public final void setModel(T model) {
        stopTracking();
        this.model = model;
    }

    // Starts listening for progress of the current model
    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        startTracking();
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        stopTracking();
        super.onLoadFailed(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        stopTracking();
        super.onLoadCleared(placeholder);
    }

    @Override
    public void onResourceReady(Z resource, Transition<? super Z> glideAnimation) {
        onDetach();
        super.onResourceReady(resource, glideAnimation);
    }
}
