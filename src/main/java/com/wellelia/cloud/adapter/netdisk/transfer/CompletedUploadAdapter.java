/*
 * Lists finished uploads in a RecyclerView. At construction it registers a task listener with the
 * shared sync controller, and each onRange event from that controller appends the event's local
 * item and raises totalCount. Tapping a row opens the local file if it still exists, and shows a
 * toast if it does not. Call unregisterListener when the adapter is discarded so the listener is
 * removed from the controller.
 */
package com.wellelia.cloud.adapter.netdisk.transfer;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;

public class CompletedUploadAdapter extends TransferAdapter {

    public CompletedUploadAdapter() {
        // Registration happens before any row is bound, so the instance collects completions from
        // the moment it exists.
        Transmitter.getInstance().getSyncController().addListener(taskListener);

        setListener(new ItemActionListener<LocalFileItem>() {
            @Override
            public void onItemClick(BaseActivity activity, LocalFileItem item) {
                File localFile = item.getFile();
                if (localFile.exists()) {
                    // The file, a fixed code and the file's parent directory are handed to
                    // FileActions; a missing file never reaches this call.
                    FileActions.openMediaFile(activity, localFile, 66, localFile.getParent());
                } else {
                    UiUtil.showShortToastRes(R.string.local_file_not_exist);
                }
            }
        });
    }

    public void bindUploadItem(TransferHolder<LocalFileItem> holder, int position) {
        // Only the first row carries the section header and every other row hides it, so the list
        // reads as one titled group.
        if (position == 0) {
            setHeaderTitle(holder.nameView, R.string.upload_completed);
        } else {
            hideHeader(holder.nameView);
        }
        LocalFileItem item = (LocalFileItem) getItem(position);

        holder.setItem(item);
        bindCheckbox(holder, item);
        bindDetails(holder, item);
        FileIcons.showLocalFileIcon(holder.imageView, item.getFile());
        holder.titleView.setText(item.getDisplayName());
    }

    private TaskEventListener taskListener = new TaskEventListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onStatus(int taskId) {

        }

        @Override
        public void onError(int taskId,int state,String error) {

        }

        @Override
        public void onProgress(int taskId,long total, long progressBytes, long speed) {

        }

        @Override
        public void onRange(int taskId, long taskGet, LocalFileItem localFileItem, LocalFileItem pcsFileItem) {
            // Each completion both raises the count and appends the item. UploadingAdapter,
            // listening on the same controller, removes its matching row on this same event.
            totalCount++;
            addItem(localFileItem);
        }

        @Override
        public void onMessage(int taskId, String message) {

        }

        @Override
        public void onSuccess(String id,int tag) {

        }
    };

    public void unregisterListener() {
        // peekInstance is used here rather than getInstance, and when it returns null there is
        // nothing to remove from.
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null)
            transmitter.getSyncController().removeListener(taskListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes every holder bound by this adapter is a TransferHolder.
        bindUploadItem((TransferHolder<LocalFileItem>) holder, position);
    }
}
