/*
 * Lists finished transfers: new rows arrive through a StatsListener registered with the
 * Transmitter's upload manager, and clicking a row opens its local file. The constructor registers
 * the listener and the click action, and unregisterListener removes the listener again. Only
 * onRecord reacts to events, bumping totalCount and putting the finished item first. bindHolder
 * fills each row with the header on the first position, checkbox, size and time details, and a
 * thumbnail or file-type icon chosen from the path's extension.
 */
package com.wellelia.cloud.adapter.netdisk.transfer;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.StatsListener;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;

import java.io.File;
import java.util.HashMap;

public class CompletedAdapter extends TransferAdapter {
    /**
     * Every callback except onRecord is empty, so only recorded completions change this list.
     */
    private StatsListener taskListener = new StatsListener() {
        @Override
        public void onReset() {
        }

        @Override
        public void onFile(String taskId) {
        }

        @Override
        public void onEntry(String taskId, int state, String source) {
        }

        @Override
        public void onRecord(String id, long totalSize, RemoteFileItem item, RemoteFileItem newItem) {
            // Each record raises the header count by one and prepends item; newItem is not used
            // here.
            totalCount++;
            addItem(item);
        }

        @Override
        public void onPair(String id, String path) {
        }

        @Override
        public void onReport(HashMap<String, Long> lastModified, HashMap<String, Long> sizeMap) {
        }
    };

    /**
     * Registers with the Transmitter singleton on construction, so unregisterListener must be
     * called to stop updates.
     */
    public CompletedAdapter() {
        Transmitter service = Transmitter.getInstance();
        service.getUploadManager().addListener(taskListener);
        setListener(new ItemActionListener<RemoteFileItem>() {
            @Override
            public void onItemClick(BaseActivity activity, RemoteFileItem item) {
                File file = item.getFile();
                // Opens the file with its parent folder when it exists on disk; otherwise a toast
                // reports it missing.
                if (file.exists()) {
                    FileActions.openMediaFile(activity, file, 0x42, file.getParent());
                } else {
                    UiUtil.showShortToastRes(R.string.download_file_not_exist);
                }
            }
        });
    }

    private void loadThumbnail(final ImageView imageView, final String device, final String path, final MediaTypes.MediaType type) {
        if (path.startsWith("/*usb-")) {
            if (type == MediaTypes.MediaType.image) {
                imageView.setImageResource(R.drawable.ic_file_image);
            } else {
                imageView.setImageResource(R.drawable.ic_file_video);
            }
        } else {
            final String targetUrl;

            if (type == MediaTypes.MediaType.image) {
                targetUrl = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), path, device, 0x3);
                ImageLoader.getInstance().loadWithPlaceholder(imageView.getContext(), targetUrl, imageView, R.drawable.ic_file_image);
            } else {
                targetUrl = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), path, device, 0x5);
                ImageLoader.getInstance().loadWithPlaceholder(imageView.getContext(), targetUrl, imageView, R.drawable.ic_file_video);
            }

            Logger2.log("file thumbNail url----" + targetUrl);
        }
    }

    public void bindHolder(TransferHolder<RemoteFileItem> holder, int position) {
        // Only the first row shows the section header, carrying the total count.
        if (position == 0) {
            setHeaderTitle(holder.nameView, R.string.download_completed);
        } else {
            hideHeader(holder.nameView);
        }

        RemoteFileItem item = (RemoteFileItem) getItem(position);
        holder.setItem(item);
        bindCheckbox(holder, item);
        bindDetails(holder, item);

        String path = item.getRemotePath();
        // Takes the text after the last dot, so "/a/b.mp4" gives "mp4"; a path with no dot yields
        // the whole path, because lastIndexOf returns -1.
        String type = path.substring(path.lastIndexOf(".") + 1);
        MediaTypes.MediaType present = MediaTypes.getMediaType(type);
        if (present == MediaTypes.MediaType.image || present == MediaTypes.MediaType.video) {
            // The item's extra value is passed as the device for the thumbnail URL.
            loadThumbnail(holder.imageView, item.getExtra(), path, present);
        } else {
            FileIcons.loadIconByPath(holder.imageView, type, path);
        }
        holder.titleView.setText(item.getDisplayName());
    }

    public void unregisterListener() {
        // peekInstance is used so that unregistering never creates a Transmitter just to remove
        // the listener.
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null) {
            transmitter.getUploadManager().removeListener(taskListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is needed because TransferAdapter extends CheckableAdapter without type
        // arguments.
        bindHolder((TransferHolder<RemoteFileItem>) holder, position);
    }
}
