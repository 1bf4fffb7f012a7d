/*
 * Lists finished uploads, newest first, on top of TransferAdapter's shared holder, selection and
 * detail binding. The constructor turns on selection, registers uploadListener with the upload
 * manager singleton and sets a click action. That action opens the local file, or shows a toast
 * when the file is gone. Of the listener callbacks, only onRange does anything: it adds one to
 * totalCount and puts the item at the top.
 */
package com.wellelia.cloud.adapter.transfer;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.transfer.TransferAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.upload.DownloadManager;
import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;

public class UploadingAdapter extends TransferAdapter {

    public UploadingAdapter() {
        setSelectable(true);
        // unregister later passes this same listener to removeListener on the upload manager singleton.
        DownloadManager.getInstance().addListener(uploadListener);
        setListener(new ItemActionListener<MediaItem>() {
            @Override
            public void onItemClick(BaseActivity activity, MediaItem mediaItem) {
                File file = mediaItem.getFile();
                // A missing file only shows the local-file-not-exist toast, and the row stays in
                // the list.
                if (file.exists()) {
                    FileActions.openMediaFile(activity, file, 66, file.getParent());
                } else {
                    UiUtil.showShortToastRes(R.string.local_file_not_exist);
                }
            }
        });
    }

    private TaskEventListener uploadListener = new TaskEventListener() {
        @Override
        public void onStatus(int status) {
        }

        @Override
        public void onError(int requestCode, int code, String message) {
        }

        @Override
        public void onRange(int requestCode, long first, LocalFileItem item1, LocalFileItem item2) {
            // item1 must be a MediaItem or the cast throws; inserting at index 0 makes the newest
            // upload the first row, the one with the header.
            totalCount++;
            items.add(0, (MediaItem) item1);
            notifyDataSetChanged();
        }

        @Override
        public void onProgress(int requestCode, long taskId, long progress, long speed) {
        }

        @Override
        public void onSuccess(String name, int taskId) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onMessage(int requestCode, String message) {
        }
    };

    public void bindItem(TransferHolder<MediaItem> holder, int position) {
        // Only position 0 shows the upload_completed header; other rows hide it because recycled
        // holders may still show it.
        if (position == 0) {
            setHeaderTitle(holder.nameView, R.string.upload_completed);
        } else {
            hideHeader(holder.nameView);
        }
        MediaItem item = (MediaItem) getItem(position);
        holder.setItem(item);
        bindCheckbox(holder, item);
        bindDetails(holder, item);

        FileIcons.showLocalFileIcon(holder.imageView, item.getFile());
        holder.titleView.setText(item.getDisplayName());
    }

    public void unregister() {
        DownloadManager.getInstance().removeListener(uploadListener);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the TransferHolder part of this cast is checked at run time, because generic type
        // arguments are erased; the holder must come from the base class's view holder creation.
        bindItem((TransferHolder<MediaItem>) holder, position);
    }
}
