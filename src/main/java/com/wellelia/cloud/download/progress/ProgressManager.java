/*
 * Listeners are kept in a map from URL string to list, guarded by synchronizing on that map.
 * wrapResponse, called from the network interceptor, swaps in a ProgressResponseBody whose reads
 * call notifyProgress. Each notification copies the listener list under the lock and posts the
 * loop to the main thread, so a listener removed meanwhile may still get one more call. Listeners
 * must be registered before the response arrives, since wrapResponse looks for them only once per
 * response.
 */
package com.wellelia.cloud.download.progress;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.download.body.ProgressInfo;
import com.wellelia.cloud.download.body.ProgressResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

/**
 * Keeps the listeners of each download URL and hands them the progress that the responses of
 * that URL report. Listeners are called on the main thread.
 */
public class ProgressManager {

    /**
     * No entry holds an empty list: removeListener drops a URL's entry with its last listener, so
     * a null lookup means nobody listens.
     */
    private final HashMap<String, List<DownloadListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ProgressManager() {
    }

    private static class InstanceHolder {
        private static final ProgressManager INSTANCE = new ProgressManager();
    }

    public static ProgressManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(String url, DownloadListener listener) {
        synchronized (listeners) {
            List<DownloadListener> list = listeners.get(url);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(url, list);
            }
            // Duplicates aren't checked; adding one listener twice makes it called twice per
            // report, and one removeListener call removes only one copy.
            list.add(listener);
        }
    }

    public void removeListener(String url, DownloadListener listener) {
        synchronized (listeners) {
            List<DownloadListener> list = listeners.get(url);
            if (list == null) {
                return;
            }
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(url);
            }
        }
    }

    private List<DownloadListener> listenersOf(String url) {
        synchronized (listeners) {
            List<DownloadListener> list = listeners.get(url);
            // A copy, so iterating on the main thread isn't disturbed by adds or removes from
            // other threads.
            return list == null ? null : new ArrayList<>(list);
        }
    }

    /**
     * Returns the response with a body that reports to the listeners of its URL; a response
     * nobody listens to is returned as it is.
     */
    public Response wrapResponse(Response response) {
        final String url = response.request().url().toString();
        if (response.body() == null || listenersOf(url) == null) {
            return response;
        }
        long offset = 0;
        String range = response.request().header("Range");
        // Only a 206 answer to a bytes= Range request counts as resumed; a 200 to the same request
        // starts from 0, since the server sent the whole file.
        if (response.code() == 206 && range != null && range.startsWith("bytes=")) {
            // Takes the text between "bytes=" and the first dash: "bytes=1000-" gives offset 1000.
            String start = range.substring("bytes=".length(), range.indexOf('-'));
            offset = Long.parseLong(start);
        }
        ProgressResponseBody body = new ProgressResponseBody(response.body(), offset,
                new ProgressResponseBody.Callback() {
                    @Override
                    public void onProgress(ProgressInfo info) {
                        notifyProgress(url, info);
                    }
                });
        // The new response keeps the original's status and headers; only the body is replaced.
        return response.newBuilder().body(body).build();
    }

    private void notifyProgress(String url, final ProgressInfo info) {
        final List<DownloadListener> list = listenersOf(url);
        if (list == null) {
            return;
        }
        // The same ProgressInfo instance is posted each time, so by the time the Runnable runs it
        // may already show later bytes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : list) {
                    listener.onProgress(info);
                }
            }
        });
    }

    /**
     * Errors don't pass through wrapResponse; callers such as DownloadHttpConfig.onDownloadFailed
     * hand in the URL and id directly.
     */
    public void notifyError(String url, final long id, final Exception e) {
        final List<DownloadListener> list = listenersOf(url);
        if (list == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : list) {
                    listener.onError(id, e);
                }
            }
        });
    }
}
