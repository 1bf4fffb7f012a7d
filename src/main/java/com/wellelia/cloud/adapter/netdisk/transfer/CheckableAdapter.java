/*
 * Base for transfer lists that keep rows in an in-memory item list with a separately tracked
 * totalCount. It adds checkbox drawing on top of the selection state kept by SelectableAdapter.
 * Subclasses bind rows with hideHeader and setHeaderTitle, which toggle the container around the
 * title text, and with bindCheckbox, which shows checkboxes only in selection mode. Every method
 * that changes the items notifies the whole data set.
 */
package com.wellelia.cloud.adapter.netdisk.transfer;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.transfer.SelectableAdapter;
import com.wellelia.cloud.transfer.model.BaseFileItem;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckableAdapter<T1 extends BaseFileItem, T2 extends CheckableAdapter.CheckableHolder> extends SelectableAdapter<T1, T2> {
    /**
     * Keeps the checked flag and the checkbox image in step; purple picks the drawable set once,
     * at construction.
     */
    public static class CheckableHolder extends RecyclerView.ViewHolder {
        private boolean checked;
        private ImageView checkBox;
        private final boolean purple;

        CheckableHolder(View itemView, boolean purple) {
            super(itemView);
            this.purple = purple;
            checkBox = (ImageView) itemView.findViewById(R.id.checkBox);
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
            if (purple) {
                checkBox.setImageResource(checked ? R.drawable.checkbox_purple_checked : R.drawable.checkbox_purple_unchecked);
            } else {
                checkBox.setImageResource(checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
            }
        }

        public boolean isChecked() {
            return checked;
        }
    }

    /**
     * Newest entries sit at the front when added through addItem.
     */
    protected final List < T1 > items = new ArrayList<T1>();
    /**
     * Tracked apart from items.size(), changed by subclasses and by clear, and shown in the header
     * title.
     */
    protected long totalCount;
    private boolean selectable = false;

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T1 getItem(int position) {
        return items.get(position);
    }

    @Override
    public List<T1> getItems() {
        return items;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Hides the title's parent view, so the layout must wrap the title in a container of its own.
     */
    protected void hideHeader(TextView titleText) {
        View parentView = (View) titleText.getParent();
        parentView.setVisibility(View.GONE);
    }

    protected void setHeaderTitle(TextView titleText, int titleResId) {
        View parentView = (View) titleText.getParent();
        parentView.setVisibility(View.VISIBLE);

        Resources res = titleText.getResources();
        // Appends totalCount in parentheses after the title string; a count of 5 appends "(5)".
        titleText.setText(res.getString(titleResId) + "(" + getTotalCount() + ")");
    }

    protected void bindCheckbox(CheckableHolder holder, T1 item) {
        if (isSelectionMode()) {
            // When everything is selected, each row shows as checked even if it is not in the
            // per-item selection.
            holder.setChecked(isAllSelected() || isSelected(item));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public void addItem(T1 item) {
        // Inserts at index 0 so the most recent item is shown first.
        items.add(0, item);
        notifyDataSetChanged();
    }

    public void setItems(List<T1> newItems) {
        // The adapter keeps its own list and copies the given elements into it, so later changes
        // to the passed list do not reach the rows.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Synchronized on the adapter, and resets the count along with the rows.
     */
    public synchronized void clear() {
        totalCount = 0;
        items.clear();
        notifyDataSetChanged();
    }
}
