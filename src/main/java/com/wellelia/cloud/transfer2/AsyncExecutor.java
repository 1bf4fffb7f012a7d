/*
 * Gives subclasses one background thread: execute queues each Runnable on a single-thread
 * executor, so submitted jobs run one at a time in the order they were given, and each subclass
 * supplies notifyListeners.
 */
package com.wellelia.cloud.transfer2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncExecutor<T> {

    private final ExecutorService worker;
    private final Handler mainHandler;

    public AsyncExecutor() {
        this.worker = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void execute(Runnable r) {
        worker.execute(r);
    }

    public abstract void notifyListeners();
}
