/*
 * Fans transfer events out to every registered StatsListener on the Android main thread. Each
 * notify method captures its arguments and posts a Runnable to a main-looper Handler. When that
 * Runnable runs, it walks the listener list while holding the list's lock. Callbacks therefore
 * arrive on the UI thread in the order they were posted, whatever thread called notify. Adding and
 * removing listeners take the same lock, so a registration cannot interleave with an iteration.
 */
package com.wellelia.cloud.transfer2;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.transfer.listener.StatsListener;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.util.ArrayList;
import java.util.HashMap;

public class CallbackBroadcaster {

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread rather than on
     * the notifying thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Guarded by its own monitor. Both the mutators and each posted iteration synchronize on this
     * list.
     */
    private final ArrayList<StatsListener> listeners = new ArrayList<>();

    public void addListener(StatsListener listener) {

        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Both maps are captured by reference, so listeners see them as they stand when the Runnable
     * runs, not when this method was called.
     */
    public void notifySpeed(final HashMap<String, Long> speedMap, final HashMap<String, Long> totalMap) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (listeners) {
                    for (StatsListener listener : listeners) {
                        listener.onReport(speedMap, totalMap);
                    }
                }
            }
        });
    }

    public void notifyMessage(final String remotePath) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (listeners) {
                    for (StatsListener listener : listeners) {
                        listener.onFile(remotePath);
                    }
                }
            }
        });
    }

    public void notifyReset() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (listeners) {
                    for (StatsListener listener : listeners) {
                        listener.onReset();
                    }
                }
            }
        });
    }

    public void notifyPair(final String id, final String path) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (listeners) {
                    for (StatsListener listener : listeners) {
                        listener.onPair(id, path);
                    }
                }
            }
        });

    }

    /**
     * Forwards to onEntry. The logid passed in from UploadManager's error path is -99.
     */
    public void notifyFailure(final String id, final int logid, final String path) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (listeners) {
                    for (StatsListener listener : listeners) {
                        listener.onEntry(id, logid, path);
                    }
                }
            }
        });
    }

    public void removeListener(StatsListener listener) {

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Forwards to onRecord with the finish time, the finished item and the record returned by the
     * local store.
     */
    public void notifyChanged(final String id, final long date, final RemoteFileItem dir, final RemoteFileItem dest) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (listeners) {
                    for (StatsListener listener : listeners) {
                        listener.onRecord(id, date, dir, dest);
                    }
                }
            }
        });

    }
}
