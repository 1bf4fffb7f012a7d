/*
 * Shows finished download tasks in a RecyclerView, newest first, with a header row that carries
 * the completed count. The constructor registers taskListener with the DownloadManager singleton,
 * and unregister detaches that same listener. Each saveSegment callback puts the reported task at
 * the top and adds one to completedCount. Rows are built by onCreateViewHolder through
 * inflateViewHolder and filled by onBindViewHolder through bindItem. A tap on a row either toggles
 * its selection in the SelectableAdapter state or opens the downloaded file through fileOpener.
 */
package com.wellelia.cloud.adapter.transfer;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.transfer.TransferAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.callback.DownloadStore;
import com.wellelia.cloud.download.task2.SpeedInfo;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompletedAdapter extends SelectableAdapter {

    private List<TaskInfo> items;
    /**
     * Count shown in the header and kept apart from items.size(): setCompletedCount sets it,
     * saveSegment adds one to it and clear resets it to zero.
     */
    private long completedCount;

    /**
     * Hides the checkbox outside selection mode but still sets its image; isAllSelected() marks
     * the row checked without looking it up in the selected set.
     */
    private void updateCheckState(CompletedViewHolder holder, TaskInfo item) {
        holder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
        holder.setChecked(isAllSelected() || isSelected(item));
    }

    /**
     * Row holder for the shared transmission item layout; in this adapter the progress bar and
     * status button are hidden at creation and never shown again.
     */
    class CompletedViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Task from the last bindItem call; onClick acts on it, so it must be set before the row
         * can be tapped.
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

        CompletedViewHolder(View view) {
            super(view);
            checkBox = (ImageView) view.findViewById(R.id.checkBox);
            headerText = (TextView) view.findViewById(R.id.titleText);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            thumbnail = (ImageView) view.findViewById(R.id.imageView);
            titleText = (TextView) view.findViewById(R.id.titleTv);
            sizeText = (TextView) view.findViewById(R.id.sizeTv);
            statusText = (TextView) view.findViewById(R.id.statusTv);
            statusButton = (ImageView) view.findViewById(R.id.statusBtn);

            progressBar.setVisibility(View.GONE);
            statusButton.setVisibility(View.GONE);

            view.findViewById(R.id.click_frame).setOnClickListener(this);
        }

        public void setItem(TaskInfo item) {
            this.item = item;
        }

        /**
         * Keeps the flag and the checkbox image in step, so the image always matches what
         * isChecked() reports.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
            checkBox.setImageResource(checked
                    ? R.drawable.checkbox_purple_checked
                    : R.drawable.checkbox_purple_unchecked
            );
        }

        public boolean isChecked() {
            return checked;
        }

        @Override
        public void onClick(View v) {
            // In selection mode the row's own flag is flipped first and then copied into the
            // adapter's selected set, so the set follows what the user sees;
            // getSelectionListener() is used without a null check, so a listener must be set
            // before selection mode is turned on.
            if (isSelectionMode()) {
                setChecked(!isChecked());
                if (isChecked()) {
                    selectItem(item);
                } else {
                    deselectItem(item);
                }
                getSelectionListener().onSelectionChanged();
            } else {
                fileOpener.onItemClick((BaseActivity) v.getContext(), item);
            }
        }
    }

    /**
     * taskListener is an instance field, so it is initialized before this constructor body runs
     * even though it appears later in the source; addListener therefore never receives null.
     */
    public CompletedAdapter() {
        DownloadManager.getInstance().addListener(taskListener);
    }

    private DownloadStore taskListener = new DownloadStore() {
        @Override
        public void saveSegment(String name, long id, TaskInfo taskInfo, TaskInfo taskInfo2) {
            // Each callback inserts at index 0, so the newest task becomes the row that carries
            // the header; items is created here if setItems was never called. Example: with 3 rows
            // and a count of 3, one callback gives 4 rows and a header count of 4.
            completedCount++;
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(0, taskInfo);
            notifyDataSetChanged();
        }

        @Override
        public void saveTasks(HashMap<String, SpeedInfo> map) {
        }

        @Override
        public void updateProgress(String id, long progress) {
        }

        @Override
        public void deleteTask(String id) {
        }

        @Override
        public void updateError(String id, int code, String msg) {
        }

        @Override
        public void renameFile(String downloadId, String fileName) {
        }
    };

    /**
     * No bounds or null check; RecyclerView only asks for positions below getItemCount(), which is
     * 0 while items is null.
     */
    private TaskInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public List<TaskInfo> getItems() {
        return items;
    }

    public CompletedViewHolder inflateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.listview_transmission_item, parent, false);
        return new CompletedViewHolder(view);
    }


    /**
     * Replaces the header count from outside and redraws every row, because the header sits in the
     * position-0 row.
     */
    public void setCompletedCount(long completedCount) {
        this.completedCount = completedCount;
        notifyDataSetChanged();
    }

    public void bindItem(CompletedViewHolder holder, int position) {
        TaskInfo item = getItem(position);
        holder.setItem(item);

        // Header title
        if (position == 0) {
            // Only the first row shows the header text, with completedCount in parentheses; other
            // rows hide the view because a recycled holder may still be showing it.
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText("已下载(" + completedCount + ")");
        } else {
            holder.headerText.setVisibility(View.GONE);
        }

        updateCheckState(holder, item);

        // The custom name wins; the original name is used when the custom name is null or empty.
        String fileName = TextUtils.isEmpty(item.getCustomName()) ? item.getOriginalName() : item.getCustomName();
        FileIcons.showLocalFileIcon(holder.thumbnail, item.getFile());

        holder.titleText.setText(fileName);
        // getProgress() is shown as a byte size here; DownloadingAdapter divides by the same value
        // to get a percentage, treating it as the total size.
        holder.sizeText.setText(FileSizeFormatter.formatBytes(item.getProgress()));
        holder.statusText.setText(DateUtils2.formatTime(item.getCreatedTime()));

    }


    // Action handlers
    TransferAdapter.ItemActionListener<TaskInfo> fileOpener = new TransferAdapter.ItemActionListener<TaskInfo>() {
        @Override
        public void onItemClick(BaseActivity activity, TaskInfo taskInfo) {
            // Builds the on-disk path from the task directory and the same custom-or-original name
            // the row shows, so a renamed task opens under its new name.
            String fileName = TextUtils.isEmpty(taskInfo.getCustomName())
                    ? taskInfo.getOriginalName()
                    : taskInfo.getCustomName();
            File file = new File(taskInfo.getDirectory() + "/" + fileName);
            // When the file is missing, the row only shows the download-file-not-exist toast.
            if (file.exists()) {
                FileActions.openMediaFile(activity, file, 66, file.getParent());
            } else {
                UiUtil.showShortToastRes(R.string.download_file_not_exist);
            }
        }
    };


    /**
     * Keeps the caller's list by reference; saveSegment and clear later change that same list in
     * place.
     */
    public void setItems(List<TaskInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place rather than setting it to null, so the list passed to setItems is
     * emptied as well, and the header count goes back to zero.
     */
    public void clear() {
        completedCount = 0;
        if (items != null) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Counterpart to the addListener call in the constructor; it removes the same taskListener
     * instance.
     */
    public void unregister() {
        DownloadManager.getInstance().removeListener(taskListener);
    }

    @Override
    public int getItemCount() {
        // A null list means no rows, so getItem is not reached before setItems or the first
        // callback.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CompletedViewHolder.
        bindItem((CompletedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
