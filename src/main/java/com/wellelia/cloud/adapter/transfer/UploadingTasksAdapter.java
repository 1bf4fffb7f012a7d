/*
 * Shows upload tasks as checkable transmission rows and keeps them in step with DownloadManager's
 * task events. The constructor registers uploadListener with DownloadManager and installs a
 * TransmissionListener that opens, pauses and resumes tasks. unregister must be called when the
 * adapter is no longer used, or the manager keeps calling it. Event callbacks find rows in the
 * inherited items list by comparing the event id with each item's kind, which onSuccess sets. They
 * then update the state, size, speed or path and redraw that row.
 */
package com.wellelia.cloud.adapter.transfer;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.transfer.TransmissionAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.sharecircle.trans.UploadingTasksFragment;
import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.upload.DownloadManager;
import com.wellelia.cloud.upload.cache.UploadDbManager;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;

public class UploadingTasksAdapter extends TransmissionAdapter<MediaItem> {

    private UploadingTasksFragment fragment;

    public UploadingTasksAdapter(UploadingTasksFragment fragment) {
        this.fragment = fragment;
        setSelectable(true);
        // uploadListener is set by a field initializer, which Java runs before the constructor
        // body, so it is already non-null here.
        DownloadManager.getInstance().addListener(uploadListener);

        setListener(new TransmissionListener<MediaItem>() {
            @Override
            public void openTask(BaseActivity activity, MediaItem item) {
                File file = item.getFile();
                if (file.exists()) {
                    FileActions.openMediaFile(activity, file, 66, file.getParent());
                } else {
                    UiUtil.showShortToastRes(R.string.local_file_not_exist);
                }
            }

            @Override
            public void pauseTask(MediaItem item) {
                DownloadManager.getInstance().pauseTasks(java.util.Collections.singletonList(item));
            }

            // Resuming first clears the stored paused flag for this task id, then asks the manager
            // to resume every task.
            @Override
            public void resumeTask(MediaItem item) {
                UploadDbManager.getInstance().getUploadDao().setPaused(item.getId(), false);
                DownloadManager.getInstance().resumeAll();
            }
        });
    }

    public void unregister() {
        DownloadManager.getInstance().removeListener(uploadListener);
    }

    public void bindItem(TransmissionViewHolder<MediaItem> holder, int position) {
        // Only the first row shows the section title; every other row hides it.
        if (position == 0) {
            setHeaderTitle(holder.titleText, R.string.uploading);
        } else {
            hideHeader(holder.titleText);
        }
        MediaItem item = getItem(position);
        holder.setItem(item);
        bindCheckbox(holder, item);
        bindTransmission(holder, item, R.string.retry_later);
        FileIcons.showLocalFileIcon(holder.imageView, item.getFile());
        holder.titleTv.setText(item.getDisplayName());

    }

    private TaskEventListener uploadListener = new TaskEventListener() {

        @Override
        public void onStart() {
            // When the manager starts, every row is reset to state 0.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setState(0);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onStatus(int status) {
        }

        @Override
        public void onError(int id, int err, String errMsg) {
            // Only the first row whose kind equals the event id is updated: the error code becomes
            // its state and the message is stored as its source.
            for (int i = 0; i < items.size(); i++) {
                if (id == items.get(i).getKind()) {
                    items.get(i).setState(err);
                    items.get(i).setSource(errMsg);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onProgress(int id, long speed, long all, long current) {
            for (int i = 0; i < items.size(); i++) {
                if (id == items.get(i).getKind()) {
                    // A paused row keeps its state while its size and speed still update; the
                    // speed is stored in the lastModified field.
                    if (!items.get(i).isPaused()) {
                        items.get(i).setState(11);
                    }
                    items.get(i).setSize(all);
                    items.get(i).setLastModified(speed);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onRange(int id, long range, LocalFileItem lastItem, LocalFileItem item) {
            if (totalCount > 0L)   // 如果为0不让其减
            {
                totalCount--;
            }
            for (MediaItem info : items) {
                if (id == info.getKind()) {
                    // The loop breaks right after the removal, because going on with the for-each
                    // after remove would throw ConcurrentModificationException.
                    if (items.remove(info)) {
                        notifyDataSetChanged();
                    }
                    // After a matched removal, once fewer than 100 rows remain, the fragment is
                    // called back through onViewReady.
                    if (fragment != null && items.size() < 100) {
                        fragment.onViewReady();
                    }
                    break;
                }
            }
        }

        @Override
        public void onMessage(int id, String msg) {
            for (int i = 0; i < items.size(); i++) {
                if (id == items.get(i).getKind()) {
                    // The message text replaces the row's path.
                    items.get(i).setPath(msg);
                    notifyItemChanged(i);
                    break;
                }
            }

        }

        @Override
        public void onSuccess(String path, int id) {
            for (int i = 0; i < items.size(); i++) {
                // The row is matched by its task id; the pipe task id passed in is stored on it,
                // as the other events match rows by that id.
                if (items.get(i).getId().equals(path)) {
                    items.get(i).setKind(id);
                    items.get(i).setState(11);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(CheckableHolder holder, int position) {
        bindItem((TransmissionViewHolder) holder, position);
    }

}
