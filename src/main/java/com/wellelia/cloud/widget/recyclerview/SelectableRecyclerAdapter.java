/*
 * Routes item taps either to toggling a checked state or to a click listener, depending on whether
 * the shared ChoiceHelper reports choice mode. Checked state lives in the ChoiceHelper given
 * through setChoiceHelpers, which must run before binding or any check call, since each choice
 * path dereferences it. onBindViewHolder attaches handlers that look up the holder's position when
 * tapped. With long-click selection on, a long press outside choice mode checks the item and tells
 * the ChoiceModeListener that choice mode has started.
 */
package com.wellelia.cloud.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * SelectableRecyclerAdapter
 */
public abstract class SelectableRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    private MultiChoiceRecyclerView.ChoiceModeListener selectionListener;
    private MultiChoiceRecyclerView.ChoiceHelper choiceHelper;
    private boolean longClickSelect   = false;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    public final void setItemChecked(int position, boolean isChecked) {
        choiceHelper.setItemChecked(position, isChecked);
    }

    public final boolean isItemChecked(int position) {
        return choiceHelper.isItemChecked(position);
    }

    public final void setChoiceHelpers(MultiChoiceRecyclerView.ChoiceHelper choiceHelper, MultiChoiceRecyclerView
            .ChoiceModeListener listener) {
        this.choiceHelper = choiceHelper;
        selectionListener = listener;
    }

    public final void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * Read at each bind, so a change only affects holders bound afterwards; the long-click handler
     * also checks it again when pressed.
     */
    public final void setLongClickSelect(boolean longClickSelect) {
        this.longClickSelect = longClickSelect;
    }

    public int count() {
        return getItemCount();
    }

    /**
     * The default lets every position be toggled; returning false makes both choice-mode taps and
     * long-press selection ignore that position.
     */
    public boolean isSelectable(int adapterPosition) {
        return true;
    }

    /**
     * 刷新 Adapter 已选中状态的
     */
    public void refreshChoices() {
        choiceHelper.refreshChoices(getItemCount());
    }

    /**
     * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Listeners are replaced on every bind and read the holder's current adapter position when
        // tapped. Subclasses that override must call super.
        holder.itemView.setOnClickListener(new ClickHandler(holder));
        if (longClickSelect) {
            holder.itemView.setOnLongClickListener(new LongClickHandler(holder));
        }
    }


    private class ClickHandler implements View.OnClickListener {
        private VH holder;

        public ClickHandler(VH holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            int position = holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an adapter item, for example after
            // removal while a layout is pending, so the tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (choiceHelper.isChoiceMode()) {
                if (isSelectable(position)) {
                    setItemChecked(position, !isItemChecked(position));//反置
                    // Rebinding the row lets its view show the flipped state; the check itself is
                    // stored only in the ChoiceHelper.
                    notifyItemChanged(position);
                }
            } else if (clickListener != null) {
                clickListener.onItemClick(position);
            }
        }
    }

    private class LongClickHandler implements View.OnLongClickListener {

        private VH holder;

        public LongClickHandler(VH holder) {
            this.holder = holder;
        }

        @Override
        public boolean onLongClick(View v) {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            if (!choiceHelper.isChoiceMode() && longClickSelect) {
                if (!isSelectable(position)) {
                    // Unselectable items still consume the long press, so no click follows, but
                    // choice mode is not started.
                    return true;
                }
                setItemChecked(position, true);
                selectionListener.onChoiceModeStarted();
                return true;
            }
            // In choice mode, or with long-click selection off, the press counts as handled only
            // when a long-click listener exists and returns true.
            return longClickListener != null && longClickListener.onItemLongClick(position);
        }
    }
}
