/*
 * Lists download tasks that are still in progress, showing progress, speed, status and a
 * pause/resume button for each. The constructor registers taskListener with the DownloadManager
 * singleton. Its callbacks find a row by task id, change that TaskInfo in place and redraw only
 * that row. saveSegment removes a task and may ask the owning fragment for more through
 * onViewReady. saveTasks also stores the latest id-to-SpeedInfo map, which bindItem reads for the
 * speed text. Selection state comes from SelectableAdapter, and unregister removes the same
 * listener.
 */
package com.wellelia.cloud.adapter.transfer;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.transfer.TransmissionAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.fragment.sharecircle.trans.DownloadingTasksFragment;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.callback.DownloadStore;
import com.wellelia.cloud.download.task2.SpeedInfo;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadingAdapter extends SelectableAdapter {

    /**
     * Starts empty, but setItems can replace it with null, which is why every callback and
     * getItemCount check for null.
     */
    private List<TaskInfo> items = new ArrayList<>();
    /**
     * Latest snapshot from saveTasks, keyed by task id; it is null until the first call, and
     * bindItem uses a speed of 0 for ids that are not in it.
     */
    private HashMap<String, SpeedInfo> progressInfo;
    /**
     * Receives onViewReady when a removal leaves fewer than 100 rows; it may be null, and the
     * callback checks for that.
     */
    private DownloadingTasksFragment fragment;
    /**
     * Header count, changed only by setDownloadingCount and clear; callbacks that remove rows do
     * not change it.
     */
    private long downloadingCount;

    class DownloadingViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Task from the last bindItem call; both the row tap and the status button act on it.
         */
        private TaskInfo item;
        ProgressBar progressBar;
        ImageView checkBox;
        TextView headerText;
        ImageView thumbnail;
        TextView titleText;
        TextView sizeText;
        TextView statusText;
        ImageView statusButton;

        private boolean checked = false;

        DownloadingViewHolder(View view) {
            super(view);
            checkBox = (ImageView) view.findViewById(R.id.checkBox);
            headerText = (TextView) view.findViewById(R.id.titleText);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            thumbnail = (ImageView) view.findViewById(R.id.imageView);
            titleText = (TextView) view.findViewById(R.id.titleTv);
            sizeText = (TextView) view.findViewById(R.id.sizeTv);
            statusText = (TextView) view.findViewById(R.id.statusTv);
            statusButton = (ImageView) view.findViewById(R.id.statusBtn);

            // The row frame and the status button share this listener, and onClick tells them
            // apart by view id.
            view.findViewById(R.id.click_frame).setOnClickListener(this);
            statusButton.setOnClickListener(this);
        }

        public void setItem(TaskInfo item) {
            this.item = item;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
            checkBox.setImageResource(
                    checked
                            ? R.drawable.checkbox_purple_checked
                            : R.drawable.checkbox_purple_unchecked
            );
        }

        public boolean isChecked() {
            return checked;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.click_frame:
                    // Outside selection mode a tap only reaches actionHandler.openTask, which
                    // shows a toast and opens nothing.
                    if (isSelectionMode()) {
                        setChecked(!isChecked());
                        if (isChecked()) {
                            selectItem(item);
                        } else {
                            deselectItem(item);
                        }
                        getSelectionListener().onSelectionChanged();
                    } else {
                        actionHandler.openTask((BaseActivity) v.getContext(), item);
                    }
                    break;

                case R.id.statusBtn:
                    // The button resumes a task that is paused (isComplete() true, which bindItem
                    // shows as pausing) or has failed (state -1 or -99), and pauses any other
                    // task.
                    if (item.isComplete() || item.getState() == -1 || item.getState() == -99) {
                        final boolean isConnectedWifi = NetworkUtils.isWifiConnected(v.getContext());
                        // Resuming goes ahead on Wi-Fi, or when the account preference allows
                        // transfers without Wi-Fi; otherwise TransWithoutWifiDialog asks first and
                        // onContinue repeats the same three steps.
                        boolean shouldContinue = isConnectedWifi || AccountPreferences.getInstance().isTransWithoutWifi();
                        if (shouldContinue) {
                            // Clearing the pause flag and setting state 0 makes bindItem show the
                            // row as waiting until saveTasks reports progress and moves it to
                            // state 11.
                            item.setComplete(false);
                            item.setState(0);
                            DownloadManager.getInstance().resumeTask(item.getId());
                        } else {
                            new TransWithoutWifiDialog()
                                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {

                                        @Override
                                        public void onContinue() {
                                            item.setComplete(false);
                                            item.setState(0);
                                            DownloadManager.getInstance().resumeTask(item.getId());
                                        }
                                    })
                                    .showIn(((BaseActivity) v.getContext()).getSupportFragmentManager());
                        }
                    } else {
                        // Pausing sets the flag locally and hands the downloaded byte count to
                        // pauseTask; the state value is left unchanged, but bindItem tests
                        // isComplete() first, so the row shows as paused.
                        item.setComplete(true);
                        DownloadManager.getInstance().pauseTask(item.getId(), item.getDownloaded());
                    }
                    // Redraws the row right after the click; on the dialog path this happens
                    // before the user answers, and onContinue does not redraw, so its change
                    // appears on a later redraw.
                    notifyItemChanged(getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * taskListener is an instance field, so it is initialized before this constructor body runs
     * and the registered listener is never null.
     */
    public DownloadingAdapter(DownloadingTasksFragment fragment) {
        this.fragment = fragment;
        DownloadManager.getInstance().addListener(taskListener);
    }

    private DownloadStore taskListener = new DownloadStore() {
        @Override
        public void saveSegment(String name, long id, TaskInfo taskInfo, TaskInfo taskInfo2) {
            if (items == null) {
                return;
            }
            for (TaskInfo item : items) {
                // name is compared with each task id; only the first match is removed.
                if (!name.equals(item.getId())) {
                    continue;
                }
                // Removing during a for-each loop works only because the loop breaks straight
                // after it; another iteration would throw ConcurrentModificationException.
                items.remove(item);
                notifyDataSetChanged();
                // The fragment is told only when fewer than 100 rows remain: removing one of 100
                // leaves 99 and calls onViewReady, while removing one of 150 does not.
                if (fragment != null && items.size() < 100) {
                    fragment.onViewReady();
                }
                break;
            }
        }

        @Override
        public void saveTasks(HashMap<String, SpeedInfo> map) {
            // Stored before the null check, so bindItem can show speeds even if the list arrives
            // later.
            progressInfo = map;
            if (items == null) {
                return;
            }
            // For each row the map keys are scanned for that row's id; rows with no entry are left
            // as they are and not redrawn.
            for (int position = 0; position < items.size(); position++) {
                for (String id : map.keySet()) {
                    if (!items.get(position).getId().equals(id)) {
                        continue;
                    }

                    TaskInfo task = items.get(position);
                    // A waiting task that reports progress is shown as downloading
                    if (task.getState() == 0) {
                        task.setState(11);
                    }
                    // SpeedInfo supplies both the downloaded bytes and the value stored as
                    // progress, which bindItem uses as the divisor for the percentage.
                    task.setDownloaded(map.get(id).getDownloaded());
                    task.setProgress(map.get(id).getProgress());

                    notifyItemChanged(position);
                    break;
                }
            }
        }

        @Override
        public void updateProgress(String id, long progress) {
            if (items == null) {
                return;
            }
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position).getId().equals(id)) {
                    // Replaces the value bindItem divides by; downloaded is left unchanged, so the
                    // percentage shifts with it.
                    items.get(position).setProgress(progress);
                    notifyItemChanged(position);
                    break;
                }
            }
        }

        @Override
        public void updateError(String id, int errCode, String err) {
            if (items == null) {
                return;
            }
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position).getId().equals(id)) {
                    // State -1 sends the row to the failed branch of bindItem, which shows err (or
                    // a default text if err is empty) with the failed progress drawable.
                    items.get(position).setState(-1);
                    items.get(position).setErrorMessage(err);
                    notifyItemChanged(position);
                    break;
                }
            }
        }

        @Override
        public void deleteTask(String id) {
            if (items == null) {
                return;
            }
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position).getId().equals(id)) {
                    // Setting 11 sends the row to the downloading branch of bindItem; the task
                    // stays in the list.
                    items.get(position).setState(11);
                    notifyItemChanged(position);
                    break;
                }
            }
        }

        @Override
        public void renameFile(String downloadId, String fileName) {
            if (items == null) {
                return;
            }
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position).getId().equals(downloadId)) {
                    // bindItem prefers the custom name over the original name, so the title
                    // changes at once.
                    items.get(position).setCustomName(fileName);
                    notifyItemChanged(position);
                    break;
                }
            }
        }
    };

    /**
     * No bounds check; RecyclerView only binds positions below getItemCount().
     */
    private TaskInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public List<TaskInfo> getItems() {
        return items;
    }

    public DownloadingViewHolder inflateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.listview_transmission_item, parent, false);
        return new DownloadingViewHolder(view);
    }

    /**
     * Replaces the header count and redraws every row, because only row 0 shows it.
     */
    public void setDownloadingCount(long downloadingCount) {
        this.downloadingCount = downloadingCount;
        notifyDataSetChanged();
    }

    public void bindItem(DownloadingViewHolder holder, int position) {
        TaskInfo item = getItem(position);

        // Header title
        if (position == 0) {
            holder.headerText.setVisibility(View.VISIBLE);
            // Only the first row carries the header, with downloadingCount in parentheses; other
            // rows hide it because recycled holders may still show it.
            holder.headerText.setText("正在下载(" + downloadingCount + ")");
        } else {
            holder.headerText.setVisibility(View.GONE);
        }

        holder.setItem(item);

        // Checkbox only shows in selection mode
        if (isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.setChecked(isAllSelected() || isSelected(item));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Same custom-or-original name rule as renameFile relies on.
        holder.titleText.setText(TextUtils.isEmpty(item.getCustomName()) ? item.getOriginalName() : item.getCustomName());
        int statusBtnSrc;
        int progressDrawble;
        // State 11 is downloading, -1 and -99 are failures
        if (item.isComplete()) {
            // isComplete() is tested before the state value, so a paused task always shows the
            // start icon and the pausing text, whatever its state.
            statusBtnSrc = R.drawable.ic_transmission_start;
            holder.statusText.setText(R.string.pausing);
            holder.statusButton.setImageResource(statusBtnSrc);
            progressDrawble = R.drawable.progress_horizontal_transmission_purple;
            Drawable progressDrawable = holder.headerText.getResources().getDrawable(progressDrawble);
            holder.progressBar.setProgressDrawable(progressDrawable);
        } else if (item.getState() == 11) {

            // Speed stays 0 when no snapshot has arrived or the snapshot has no entry for this id.
            long speed = 0;
            if (progressInfo != null) {
                SpeedInfo speedInfo = progressInfo.get(item.getId());
                if (speedInfo != null) {
                    speed = speedInfo.getSpeed();
                }
            }

            holder.statusText.setText(FileSizeFormatter.formatSpeed(speed));
            statusBtnSrc = R.drawable.ic_transmission_pause_purple;
            holder.statusButton.setImageResource(statusBtnSrc);

            progressDrawble = R.drawable.progress_horizontal_transmission_purple;
            Drawable progressDrawable = holder.headerText.getResources().getDrawable(progressDrawble);
            holder.progressBar.setProgressDrawable(progressDrawable);

        } else if (item.getState() == -1 || item.getState() == -99) {
            holder.statusText.setText(TextUtils.isEmpty(item.getErrorMessage()) ? "下载出错" : item.getErrorMessage());
            statusBtnSrc = R.drawable.ic_transmission_start;
            holder.statusButton.setImageResource(statusBtnSrc);

            progressDrawble = R.drawable.progress_horizontal_transmission_failed;
            Drawable progressDrawable = holder.headerText.getResources().getDrawable(progressDrawble);
            holder.progressBar.setProgressDrawable(progressDrawable);

        } else {
            // Any other state, including the 0 set on resume, is shown as waiting.
            holder.statusText.setText(R.string.waiting);
            statusBtnSrc = R.drawable.ic_transmission_waiting;
            holder.statusButton.setImageResource(statusBtnSrc);
            progressDrawble = R.drawable.progress_horizontal_transmission_purple;
            Drawable progressDrawable = holder.headerText.getResources().getDrawable(progressDrawble);
            holder.progressBar.setProgressDrawable(progressDrawable);
        }

        // The zero check avoids dividing by zero when the total is unknown; the multiplication
        // happens in long before the division, so 512 downloaded of 2048 gives 51200 / 2048 = 25
        // percent instead of 0.
        int progress = item.getProgress() == 0 ? 0 : (int) (item.getDownloaded() * 100 / item.getProgress());
        holder.progressBar.setProgress(progress);

        // Shows the downloaded bytes over the total, both formatted as byte sizes.
        holder.sizeText.setText(FileSizeFormatter.formatBytes(item.getDownloaded()) + "/"
                + FileSizeFormatter.formatBytes(item.getProgress()));

        String fileName = item.getFile().getName();
        // The extension is the text after the last dot; with no dot, lastIndexOf returns -1 and
        // the whole name is used, so "clip.mp4" gives "mp4" and "notes" gives "notes".
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        MediaTypes.MediaType mediaType = MediaTypes.getMediaType(ext);
        // Images and videos get a remote thumbnail from loadThumbnail, keyed by getFileName(); all
        // other types go to FileIcons with the task URL and extension.
        if (mediaType == MediaTypes.MediaType.image || mediaType == MediaTypes.MediaType.video) {
            loadThumbnail(holder.thumbnail, "", item.getFileName(), mediaType);
        } else {
            FileIcons.loadThumbnail(holder.thumbnail, item.getUrl(), 1, "", ext, item.getFileName());
        }
    }


    // Action handlers
    TransmissionAdapter.TransmissionListener actionHandler = new TransmissionAdapter.TransmissionListener() {


        // The TaskInfo overloads do the work, and the Object overrides from TransmissionListener
        // cast and forward to them; opening a task that is still downloading only shows a toast.
        public void openTask(BaseActivity activity, TaskInfo taskInfo) {
            UiUtil.showShortToastRes(R.string.downloading);
        }

        @Override
        public void openTask(BaseActivity activity, Object taskInfo) {
            // The cast holds for this adapter's own clicks, which always pass a TaskInfo row.
            openTask(activity, (TaskInfo) taskInfo);
        }

        public void resumeTask(TaskInfo taskInfo) {
            DownloadManager.getInstance().resumeTask(taskInfo.getId());
        }

        @Override
        public void pauseTask(Object taskInfo) {
            pauseTask((TaskInfo) taskInfo);
        }

        public void pauseTask(TaskInfo taskInfo) {
            // Passes the downloaded byte count along with the id, as the status button does.
            DownloadManager.getInstance().pauseTask(taskInfo.getId(), taskInfo.getDownloaded());
        }

        @Override
        public void resumeTask(Object taskInfo) {
            resumeTask((TaskInfo) taskInfo);
        }
    };

    // Image loader
    private void loadThumbnail(ImageView thumbnail, String path, String fileName, MediaTypes.MediaType mediaType) {
        if (fileName.startsWith("/*usb-")) {
            if (mediaType == MediaTypes.MediaType.image) {
                thumbnail.setImageResource(R.drawable.ic_file_image);
            } else {
                thumbnail.setImageResource(R.drawable.ic_file_video);
            }
        } else {
            if (mediaType == MediaTypes.MediaType.image) {
                String url = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), fileName, path, 3);
                ImageLoader.getInstance().loadWithPlaceholder(thumbnail.getContext(), url, thumbnail, R.drawable.ic_file_image);
                Logger2.log("file thumbNail url----" + url);
            } else {
                String url = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), fileName, path, 5);
                ImageLoader.getInstance().loadWithPlaceholder(thumbnail.getContext(), url, thumbnail, R.drawable.ic_file_video);
                Logger2.log("file thumbNail url----" + url);
            }
        }
    }

    public void setItems(List<TaskInfo> items) {
        // Keeps the caller's list by reference; a null argument shows no rows and makes every
        // callback return early.
        this.items = items;
        notifyDataSetChanged();
    }

    public void clear() {
        downloadingCount = 0;
        if (items != null) {
            // Empties the caller's list in place and resets the header count.
            items.clear();
        }
        notifyDataSetChanged();
    }

    public void unregister() {
        // Removes the same taskListener instance that the constructor registered.
        DownloadManager.getInstance().removeListener(taskListener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates DownloadingViewHolder.
        bindItem((DownloadingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
