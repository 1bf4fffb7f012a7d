/*
 * Base adapter for rows that show a transfer in progress, built on CheckableAdapter's selection
 * support. inflateViewHolder creates each row and wires one ItemClickListener to both the row
 * frame and the status button. Subclasses call bindTransmission from their bind code, and it turns
 * an item's state code, pause flag and sizes into progress, icon and status text. Clicks go back
 * through the TransmissionListener that a subclass installs with setListener, which must be set
 * before any row is clicked.
 */
package com.wellelia.cloud.adapter.netdisk.transfer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.transfer.model.BaseFileItem;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.NetworkUtils;

public abstract class TransmissionAdapter<T extends BaseFileItem> extends CheckableAdapter<T, CheckableAdapter.CheckableHolder> {

    /**
     * Receives the open, pause and resume requests that come from row clicks; it is null until
     * setListener is called.
     */
    private TransmissionListener<T> listener;

    public static class TransmissionViewHolder<T extends BaseFileItem> extends CheckableHolder {

        public ImageView imageView;
        public TextView titleTv;
        public TextView statusTv;
        public ProgressBar progressBar;
        public TextView sizeTv;
        public ImageView statusBtn;
        public TextView titleText;

        /**
         * The item last bound to this row, which ItemClickListener reads on each click; it changes
         * whenever the row is recycled.
         */
        private T item;

        TransmissionViewHolder(View itemView, boolean selectable) {
            super(itemView, selectable);
            titleText = (TextView) itemView.findViewById(R.id.titleText);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleTv = (TextView) itemView.findViewById(R.id.titleTv);
            sizeTv = (TextView) itemView.findViewById(R.id.sizeTv);
            statusTv = (TextView) itemView.findViewById(R.id.statusTv);
            statusBtn = (ImageView) itemView.findViewById(R.id.statusBtn);
        }

        /**
         * The same listener goes on both views, and onClick tells them apart by view id.
         */
        public void setClickListener(View.OnClickListener clickListener) {
            itemView.findViewById(R.id.click_frame).setOnClickListener(clickListener);
            statusBtn.setOnClickListener(clickListener);
        }

        public void setItem(T item) {
            this.item = item;
        }

    }

    public TransmissionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.listview_transmission_item,
                parent, false);
        // Selectability is read when the row is created, and bindTransmission also uses it to pick
        // the purple drawables.
        TransmissionViewHolder holder = new TransmissionViewHolder(itemView, isSelectable());
        holder.setClickListener(new ItemClickListener(holder));
        return holder;
    }

    protected void bindTransmission(TransmissionViewHolder holder, T item, int statusStrRes) {
        // getTotalSize is shown as the transferred amount and getSize as the total. For example,
        // 25 MB of 100 MB gives progress 25, and sizeTv shows both values formatted by
        // FileSizeFormatter with a slash between them.
        long transferredSize = item.getTotalSize();
        long totalSize = item.getSize();
        holder.progressBar.setProgress((int) ((double) transferredSize * 100 / (double) totalSize));

        String transSizeStr = FileSizeFormatter.formatBytes(transferredSize);
        String totalSizeStr = FileSizeFormatter.formatBytes(totalSize);
        int  stateFlag = item.getState();
        holder.sizeTv.setText(transSizeStr + "/" + totalSizeStr);
        holder.statusBtn.setVisibility(View.VISIBLE);
        // The icon is chosen in priority order: a paused item shows the start icon, state 0 shows
        // the waiting icon, and any other state shows a pause icon, purple when the adapter is
        // selectable.
        holder.statusBtn.setImageResource(
                item.isPaused() ? R.drawable.ic_transmission_start
                        : stateFlag == 0 ? R.drawable.ic_transmission_waiting
                        : isSelectable() ? R.drawable.ic_transmission_pause_purple
                        : R.drawable.ic_transmission_pause);
        // The status text follows the same precedence, so the pause flag wins over any state code.
        if(item.isPaused())
        {
            holder.statusTv.setText(R.string.pausing);
            holder.progressBar.setProgressDrawable(holder.titleText.getResources().getDrawable(isSelectable()?
                    R.drawable.progress_horizontal_transmission_purple : R.drawable.progress_horizontal_transmission));
        }
        else if(item.getState()==-99)
        {
            // State -99 uses the failure progress drawable and shows the error text stored on the
            // item, read through getSource.
            holder.progressBar.setProgressDrawable(holder.titleText.getResources().getDrawable(R.drawable.progress_horizontal_transmission_failed));
            holder.statusTv.setText(item.getSource());
        }
        else if(item.getState()==-1)
        {
            // State -1 shows the status string passed in by the subclass, such as the retry text
            // that UploadingAdapter supplies.
            holder.progressBar.setProgressDrawable(holder.titleText.getResources().getDrawable(isSelectable()?
                    R.drawable.progress_horizontal_transmission_purple : R.drawable.progress_horizontal_transmission));
            holder.statusTv.setText(statusStrRes);
        }
        else
        {
            holder.progressBar.setProgressDrawable(holder.titleText.getResources().getDrawable(isSelectable()?
                    R.drawable.progress_horizontal_transmission_purple : R.drawable.progress_horizontal_transmission));
            // State 0 reads as waiting, and state 11 shows getLastModified formatted as a speed.
            // Any other code shows a fallback text containing the number and is written to the
            // log.
            if(item.getState()==0)
            {
                holder.statusTv.setText(R.string.waiting);
            }else if(item.getState() == 11)
            {
                holder.statusTv.setText(FileSizeFormatter.formatSpeed(item.getLastModified()));
            }else{
                holder.statusTv.setText("任务异常("+item.getState()+")");
                Logger2.log("传输页面","任务异常"+item.getName()+" & 状态为"+item.getState());
            }
        }
    }

    public void setListener(TransmissionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Each subclass implements this to act on the item behind a clicked row.
     */
    public interface TransmissionListener<T> {

        void openTask(BaseActivity activity, T item);

        void pauseTask(T item);

        void resumeTask(T item);

    }

    @Override
    public CheckableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * One instance exists per row holder. It reads holder.item at click time, so it acts on
     * whatever item is bound to the row at that moment.
     */
    class ItemClickListener implements View.OnClickListener {

        private TransmissionViewHolder<T> holder;

        ItemClickListener(TransmissionViewHolder<T> holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.statusBtn: {
                    final T item = holder.item;
                    // Resuming goes ahead at once on Wi-Fi, or when the account setting allows
                    // transfer without Wi-Fi. Otherwise a dialog asks first, and the resume runs
                    // only in the dialog's continue callback.
                    if (item.isPaused()) {
                        boolean onWifi = NetworkUtils.isWifiConnected(v.getContext());
                        if (onWifi || AccountPreferences.getInstance().isTransWithoutWifi()) {
                            // The pause flag is cleared and the state is set to 0 before
                            // resumeTask, so the next bind shows the waiting icon and text.
                            item.setPaused(false);
                            item.setState(0);
                            listener.resumeTask(item);
                        } else {
                            // The context is cast to BaseActivity to reach its fragment manager,
                            // so these rows must be hosted in a BaseActivity.
                            new TransWithoutWifiDialog().setContinueListener
                                    (new   TransWithoutWifiDialog.ContinueListener(){
                                        @Override
                                        public void onContinue() {
                                            item.setPaused(false);
                                            item.setState(0);
                                            listener.resumeTask(item);
                                        }
                                    }).showIn(((BaseActivity) v.getContext()).getSupportFragmentManager());
                        }
                    } else {
                        // Pausing marks the item first and then hands it to the listener.
                        item.setPaused(true);
                        listener.pauseTask(item);
                    }
                    // Rebinds the row from the item's flags. On the dialog path the item is still
                    // paused at this point.
                    notifyItemChanged(holder.getAdapterPosition());
                }
                break;
                default:
                    // A click anywhere other than the status button toggles the checkbox and the
                    // selection set in selection mode, and opens the task otherwise.
                    if (isSelectionMode()) {
                        holder.setChecked(!holder.isChecked());
                        if (holder.isChecked())
                            selectItem(holder.item);
                        else
                            deselectItem(holder.item);
                        // The selection listener is called without a null check, so it must be set
                        // whenever selection mode is active.
                        getSelectionListener().onSelectionChanged();
                    } else {
                        listener.openTask(((BaseActivity) v.getContext()), holder.item);
                    }
            }
        }
    }
}
