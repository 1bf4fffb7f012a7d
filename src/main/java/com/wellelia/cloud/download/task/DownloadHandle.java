/*
 * Carries one item's stop state and its current OkHttp call, so a stop request can abort a
 * transfer already running. cancel drops the call after aborting it, so a repeat cancel only sets
 * the flag.
 */
package com.wellelia.cloud.download.task;

import com.wellelia.cloud.transfer.model.RemoteFileItem;

import okhttp3.Call;

public class DownloadHandle {

    private Call call;
    private boolean removed = false;
    private boolean cancelled = false;
    private final RemoteFileItem info;

    public DownloadHandle(RemoteFileItem info) {
        this.info = info;
    }

    public void cancel() {
        this.cancelled = true;
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets removed before cancelling, so code that sees the cancel flag can check isRemoved to
     * tell a deletion from a plain stop.
     */
    public void remove() {
        this.removed = true;
        cancel();
    }

    public boolean isRemoved() {
        return removed;
    }

    public RemoteFileItem getInfo() {
        return info;
    }

}
