package com.wellelia.cloud.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.wellelia.cloud.util.Logger2;

/**
 * 带缓存功能的loader
 *
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {
    /**
     * Last delivered result, replayed on restart so a returning screen gets data before any
     * reload.
     */
    private T cachedResult;

    public BaseLoader(Context context) {
        super(context);
    }

    /**
     * Does nothing here; the calls mark each point where a discarded result stops being used.
     */
    private void releaseResult(T oldResult) {
        // Nothing to release.
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        releaseResult(data);
    }

    @Override
    public void deliverResult(T data) {
        Logger2.info("BaseLoader deliverResult------");
        if (isReset() && data != null) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            releaseResult(data);
            return;
        }

        // The new result is cached even while stopped, so onStartLoading can deliver it later.
        T oldResult = cachedResult;
        cachedResult = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }
        // At this point we can release the resources associated with
        // 'oldResult' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldResult != null && oldResult != data) {
            releaseResult(oldResult);
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached data is shown at once; a reload then follows only if content changed or nothing
        // is cached.
        if (cachedResult != null) {
            deliverResult(cachedResult);
        }
        if (takeContentChanged() || cachedResult == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancel any running load before dropping the cache; a result arriving after reset is
        // discarded by deliverResult.
        onStopLoading();
        if (cachedResult != null) {
            releaseResult(cachedResult);
            cachedResult = null;
        }
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }
}
