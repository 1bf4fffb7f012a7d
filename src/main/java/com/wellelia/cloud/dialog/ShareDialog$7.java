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
class ShareDialog$7 implements Consumer<List<String>> {
    final ShareDialog this$0;
    final List val$data;
    final Intent val$intent;
    final BatchListener val$listener;

    ShareDialog$7(ShareDialog dialog, List data, Intent intent, BatchListener listener) {
        this.this$0 = dialog;
        this.val$data = data;
        this.val$intent = intent;
        this.val$listener = listener;
    }

    @Override
    public void accept(List<String> paths) throws Exception {
        // Stored on the dialog before any transfer starts, because the BatchListener's onList
        // reads it when the download finishes.
        this$0.extraPaths = paths;
        if (this.val$data.size() > 0) {
            // Off Wi-Fi, the transfer waits for the user's consent. If it is declined, nothing is
            // queued or shared.
            if (!NetworkUtils.isWifiConnected(this.this$0.activity)) {
                (new TransWithoutWifiDialog()).setTransMode(false).setContinueListener(new ShareDialog$7$1(this)).showIn(this.this$0.activity.getSupportFragmentManager());
            } else {
                this.startTransfer();
            }
        } else {
            // Everything came from the cache, so the copies are shared directly without showing
            // the progress dialog.
            this$0.sendFilesByIntent(this.val$intent, this$0.extraPaths);
        }
    }

    final void startTransfer() {
        // The progress dialog comes up first so onProgress updates have a visible target; the
        // dialog is dismissed in onStart or onList.
        this$0.progressDialog.show(this.this$0.activity.getSupportFragmentManager(), "share_progress");
        TransferQueue queue = new TransferQueue(this.val$data, this.val$listener);
        Transmitter.getInstance().getUploader().submit(queue);
    }
}
