/*
 * Receives the cached copies' paths and stores them on the ShareDialog. If nothing in data needs
 * fetching, the files are shared at once; otherwise data is queued with the given BatchListener,
 * after the user's consent when not on Wi-Fi. startTransfer is the only way a transfer starts,
 * used directly on Wi-Fi and through ContinueWithoutWifi otherwise.
 */
package com.wellelia.cloud.dialog;

import android.content.Intent;

import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.BatchListener;
import com.wellelia.cloud.transfer.model.TransferQueue;
import com.wellelia.cloud.util.NetworkUtils;

import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * Receives the paths of the cached copies on the main thread and decides whether downloads are
 * needed before the share.
 */
class CachedPathsConsumer implements Consumer<List<String>> {
    final ShareDialog dialog;
    /**
     * Items still to be transferred; an empty list means the share needs no transfer.
     */
    final List data;
    final Intent intent;
    final BatchListener listener;

    CachedPathsConsumer(ShareDialog dialog, List data, Intent intent, BatchListener listener) {
        this.dialog = dialog;
        this.data = data;
        this.intent = intent;
        this.listener = listener;
    }

    @Override
    public void accept(List<String> paths) throws Exception {
        // Stored on the dialog before any transfer starts, because the BatchListener's onList
        // reads it when the download finishes.
        dialog.extraPaths = paths;
        // A non-empty list needs a transfer before sharing.
        if (this.data.size() > 0) {
            // Off Wi-Fi, the transfer waits for the user's consent. If it is declined, nothing is
            // queued or shared.
            if (!NetworkUtils.isWifiConnected(this.dialog.activity)) {
                (new TransWithoutWifiDialog()).setTransMode(false).setContinueListener(new ContinueWithoutWifi(this)).showIn(this.dialog.activity.getSupportFragmentManager());
            } else {
                this.startTransfer();
            }
        } else {
            // Everything came from the cache, so the copies are shared directly without showing
            // the progress dialog.
            dialog.sendFilesByIntent(this.intent, dialog.extraPaths);
        }
    }

    final void startTransfer() {
        // The progress dialog comes up first so onProgress updates have a visible target; the
        // dialog is dismissed in onStart or onList.
        dialog.progressDialog.show(this.dialog.activity.getSupportFragmentManager(), "share_progress");
        // The queue pairs the items with the listener, which receives the progress updates and the
        // finished list.
        TransferQueue queue = new TransferQueue(this.data, this.listener);
        // Submitted to the uploader of the Transmitter singleton, which runs the queue after this
        // method returns.
        Transmitter.getInstance().getUploader().submit(queue);
    }

    /**
     * Resumes a held transfer when the user agrees to continue without Wi-Fi.
     */
    static class ContinueWithoutWifi implements TransWithoutWifiDialog.ContinueListener {
        final CachedPathsConsumer consumer;

        ContinueWithoutWifi(CachedPathsConsumer consumer) {
            // Holds the consumer so onContinue starts the same transfer later.
            this.consumer = consumer;
        }

        @Override
        public void onContinue() {
            // Starts the same queue and progress dialog as the Wi-Fi path.
            consumer.startTransfer();
        }
    }
}
