/*
 * Lists unfinished transfer tasks and keeps each row's state, source, path, size and time in step
 * with StatsListener events from the Transmitter's upload manager. Rows are matched to events by
 * task id; single-row events refresh only that row, while reset and removals redraw the whole
 * list. When a task is recorded, its row is removed, an optional replacement is appended and
 * totalCount drops. The constructor registers the listener and sets the open, pause and resume
 * actions, and unregisterListener must be called to stop the updates.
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
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;

import java.util.HashMap;

public class DownloadingAdapter extends TransmissionAdapter<RemoteFileItem> {
    private StatsListener taskListener = new StatsListener() {
        @Override
        public void onReset() {
            // Puts every row back to state 0 and redraws all of them.
            for (int index = 0; index < items.size(); index++) {
                RemoteFileItem m = items.get(index);
                m.setState(0);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onFile(String taskId) {
            // Sets only the first row with a matching id to state 11 and refreshes that row alone.
            for (int index = 0; index < items.size(); index++) {
                RemoteFileItem m = items.get(index);
                if (m.getId().equals(taskId)) {
                    m.setState(11);
                    notifyItemChanged(index);
                    break;
                }
            }
        }

        @Override
        public void onEntry(String taskId, int state, String source) {
            // Copies the reported state and source onto the first row with a matching id.
            for (int index = 0; index < items.size(); index++) {
                RemoteFileItem m = items.get(index);
                if (m.getId().equals(taskId)) {
                    m.setState(state);
                    m.setSource(source);
                    notifyItemChanged(index);
                    break;
                }
            }
        }

        @Override
        public void onRecord(String id, long totalSize, RemoteFileItem item, RemoteFileItem newItem) {
            // The count never drops below zero, even if records outnumber the counted items.
            if (totalCount > 0) {
                totalCount--;
            }

            // The for-each loop removes from the list it is iterating, and the break right after
            // removal ends the loop before the iterator would throw
            // ConcurrentModificationException.
            for (RemoteFileItem toRemove : items) {
                if (!id.equals(toRemove.getId())) {
                    continue;
                }

                if (items.remove(toRemove)) {
                    // A non-null newItem is appended at the end rather than at the removed row's
                    // position.
                    if (newItem != null) {
                        items.add(newItem);
                        Logger2.log("moveTaskToCompleted", "未完成显示移除"+toRemove.getDisplayName()+"并添加"+newItem.getDisplayName());
                    }
                    // A full refresh is used because removal shifts the positions of later rows.
                    notifyDataSetChanged();
                }

                break;
            }
        }

        @Override
        public void onPair(String id, String path) {
            // Updates the path of the first row whose id matches, then refreshes that row.
            for (int index = 0; index < items.size(); index++) {
                RemoteFileItem model = items.get(index);
                if (model.getId().equals(id)) {
                    model.updatePath(path);
                    notifyItemChanged(index);
                    break;
                }
            }
        }

        @Override
        public void onReport(HashMap<String, Long> lastModified, HashMap<String, Long> sizes) {
            for (int index = 0; index < items.size(); index++) {
                for (String id : lastModified.keySet()) {
                    if (!id.equals(items.get(index).getId())) {
                        continue;
                    }

                    RemoteFileItem item = items.get(index);
                    // a running task still in its initial state is switched to state 11
                    if (!item.isPaused() && item.getState() == 0) {
                        item.setState(11);
                    }
                    item.setLastModified(lastModified.get(id));
                    // The size is read from sizes under the same id key as the time.
                    item.setSize(sizes.get(id));
                    notifyItemChanged(index);
                    lastModified.remove(id);

                    break;
                }

                if (lastModified.isEmpty()) {
                    break;
                }
            }
        }
    };

    public DownloadingAdapter() {
        Transmitter service = Transmitter.getInstance();
        service.getUploadManager().addListener(taskListener);
        // Opening a row only shows a toast; pause and resume pass the row to the upload manager.
        setListener(new TransmissionListener<RemoteFileItem>() {
            public void openTask(BaseActivity activity, RemoteFileItem item) {
                UiUtil.showShortToastRes(R.string.downloading);
            }

            public void pauseTask(RemoteFileItem item) {
                Transmitter.getInstance().getUploadManager().pauseTask(item.getId(), item.getTotalSize());
            }

            public void resumeTask(RemoteFileItem item) {
                // Pause passes only the id and total size, while resume passes the whole item.
                Transmitter.getInstance().getUploadManager().resumeTask(item);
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

    public void bindHolder(TransmissionViewHolder<RemoteFileItem> holder, int position) {
        // Only the first row shows the header with the total count; the rest hide it.
        if (position == 0) {
            setHeaderTitle(holder.titleText, R.string.downloading);
        } else {
            hideHeader(holder.titleText);
        }

        RemoteFileItem model = getItem(position);
        holder.setItem(model);
        bindCheckbox(holder, model);
        // Binds the transfer state, passing retry_later as the text resource for that binding.
        bindTransmission(holder, model, R.string.retry_later);

        String path = model.getRemotePath();
        // Extension after the last dot, as in "/a/b.jpg" giving "jpg"; a path with no dot yields
        // the whole path.
        String type = path.substring(path.lastIndexOf(".") + 1);
        MediaTypes.MediaType present = MediaTypes.getMediaType(type);
        if (present == MediaTypes.MediaType.image || present == MediaTypes.MediaType.video) {
            loadThumbnail(holder.imageView, model.getExtra(), path, present);
        } else {
            FileIcons.loadIconByPath(holder.imageView, type, path);
        }
        holder.titleTv.setText(model.getDisplayName());
    }

    public void unregisterListener() {
        // peekInstance avoids creating a Transmitter only to remove the listener.
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null) {
            transmitter.getUploadManager().removeListener(taskListener);
        }
    }

    @Override
    public void onBindViewHolder(CheckableHolder holder, int position) {
        // The cast assumes every holder for this adapter is a TransmissionViewHolder.
        bindHolder((TransmissionViewHolder<RemoteFileItem>) holder, position);
    }
}
