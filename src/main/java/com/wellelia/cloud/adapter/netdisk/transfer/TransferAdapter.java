/*
 * Base for rows of finished transfers. It inflates the shared transmission row layout, zeroes its
 * progress bar, hides its status button and shows the file size and transferred time. Clicks
 * either toggle selection, while selection mode is on, or go to an ItemActionListener set by the
 * subclass. It extends CheckableAdapter without type arguments, so items come back untyped and
 * subclasses cast them.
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
import com.wellelia.cloud.transfer.model.BaseFileItem;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.DateUtils2;

public abstract class TransferAdapter<T extends BaseFileItem> extends CheckableAdapter {
    /**
     * Action run when a row is clicked outside selection mode.
     */
    public interface ItemActionListener<T2> {
        void onItemClick(BaseActivity activity, T2 item);
    }

    /**
     * Holds a row's views and the item it currently shows, so click handling can reach the item.
     */
    public static class TransferHolder<T extends BaseFileItem> extends CheckableHolder {
        private T item;
        public TextView nameView;
        public ImageView imageView;
        public TextView titleView;
        public TextView sizeView;
        public TextView statusView;

        TransferHolder(View itemView, boolean purple) {
            super(itemView, purple);
            nameView = (TextView) itemView.findViewById(R.id.titleText);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleView = (TextView) itemView.findViewById(R.id.titleTv);
            sizeView = (TextView) itemView.findViewById(R.id.sizeTv);
            statusView = (TextView) itemView.findViewById(R.id.statusTv);

            // Progress starts at zero and the status button is hidden, since these rows show no
            // live transfer.
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressBar.setProgress(0);

            itemView.findViewById(R.id.statusBtn).setVisibility(View.GONE);
        }

        public void setClickListener(View.OnClickListener listener) {
            itemView.findViewById(R.id.click_frame).setOnClickListener(listener);
        }

        public void setItem(T item) {
            this.item = item;
        }
    }

    /**
     * In selection mode it flips the holder's check, adds or removes the item from the selection,
     * then tells the selection listener. Otherwise it calls the action listener, which must be
     * set, with the view's context cast to BaseActivity.
     */
    class ItemClickListener implements View.OnClickListener {
        private TransferHolder<T> holder;

        ItemClickListener(TransferHolder<T> holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            if (isSelectionMode()) {
                holder.setChecked(!holder.isChecked());

                if (holder.isChecked()) {
                    selectItem(holder.item);
                } else {
                    deselectItem(holder.item);
                }

                getSelectionListener().onSelectionChanged();
            } else {
                listener.onItemClick((BaseActivity)view.getContext(), holder.item);
            }
        }
    }

    /**
     * Set by subclasses in their constructors through setListener.
     */
    private ItemActionListener<T> listener;

    public TransferHolder<T> createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_transmission_item, parent, false);
        // isSelectable() is passed as the purple flag, so selectable adapters get purple
        // checkboxes; it must be set before holders are created.
        TransferHolder<T> holder = new TransferHolder<>(view, isSelectable());
        holder.setClickListener(new ItemClickListener(holder));

        return holder;
    }

    public void setListener(ItemActionListener<T> listener) {
        this.listener = listener;
    }

    public void bindDetails(TransferHolder holder, T item) {
        // Size text comes from formatBytes applied to the item's size.
        String sizeStr = FileSizeFormatter.formatBytes(item.getSize());
        holder.sizeView.setText(sizeStr);

        // Status text is the item's transferred value passed through formatTime.
        String statusStr = DateUtils2.formatTime(item.getTransferred());
        holder.statusView.setText(statusStr);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
