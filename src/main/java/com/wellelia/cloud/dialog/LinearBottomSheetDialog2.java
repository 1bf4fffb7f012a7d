/*
 * Shows a vertical list of strings in a bottom sheet and dismisses the sheet whenever a row or any
 * direct child of the layout's dialogActions group is clicked. Row clicks also report the row's
 * position to the ItemClickListener before dismissing, while action-child clicks only dismiss. The
 * constructor builds and wires the RecyclerView first, then installs the layout with
 * setContentView, and only then clears the background of the container that now holds it.
 * tintEnabled is stored before any view is built, because both setupChildren and every
 * ItemViewHolder read it to decide whether to add a selectable background.
 */
package com.wellelia.cloud.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import java.util.List;

public class LinearBottomSheetDialog2 extends BottomSheetDialog
        implements View.OnClickListener {
    private boolean tintEnabled;

    /**
     * Delegates to the full constructor with tinting turned on.
     */
    public LinearBottomSheetDialog2(Context context, List<String> items, ItemClickListener listener) {
        this(context, items, true, listener);
    }

    /**
     * Throws RuntimeException if the inflated layout has no dialogActions group; by that point the
     * list adapter has already been built and attached.
     */
    public LinearBottomSheetDialog2(Context context, List<String> items, boolean tintEnabled, ItemClickListener listener) {
        super(context);
        this.tintEnabled = tintEnabled;

        View dialogLayout = LayoutInflater.from(
                context).inflate(R.layout.dialog_bottom_sheet_list, null);
        ViewGroup dialogActions = dialogLayout.findViewById(R.id.dialogActions);
        RecyclerView recyclerView = dialogLayout.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the list does not pass its scroll gestures to the enclosing
        // sheet.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(context));
        ItemAdapter adapter = new ItemAdapter(items);
        // Stable ids come from getItemId, which hashes each string, so two equal strings in the
        // list share one id.
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(listener);
        recyclerView.setAdapter(adapter);

        if (dialogActions != null) {
            setupChildren(dialogActions);
        } else {
            throw new RuntimeException("LinearBottomSheetDialog layout cant not find R.id.dialogActions");
        }

        setContentView(dialogLayout);

        // Remove the default background
        ViewParent parent = dialogLayout.getParent();
        // The layout only gets a parent after setContentView, so this step must follow it; a fully
        // transparent color lets the layout's own background show instead of the sheet's.
        if (parent instanceof View) {
            ((View) parent).setBackgroundColor(0x00000000);
        }
    }


    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Only direct children are wired, not views nested deeper; a selectable background is added
     * only when tinting is on and the child has none, so a background set in the layout is kept.
     */
    private void setupChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setOnClickListener(this);
            if (tintEnabled && child.getBackground() == null) {
                ViewUtil.setSelectableBackground(child);
            }
        }
    }

    /**
     * Handles clicks on the action children only; it reports no position and just dismisses.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Keeps the list reference it is given; a null list yields zero rows, but getItemId and
     * onBindViewHolder then must not be reached.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        private List<String> items;
        private ItemClickListener itemClickListener;

        ItemAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public ItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_bottom_sheet_dialog, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ItemViewHolder holder, int position) {
            holder.titleView.setText(items.get(position));
            // A new listener is created on every bind and captures the position at bind time, so a
            // reused holder always reports its current row.
            holder.itemView.setOnClickListener(new PositionClickListener(position));
        }

        void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.text);
                // Reads the outer dialog's tintEnabled, so rows follow the same tint setting as
                // the action children.
                if (tintEnabled) {
                    ViewUtil.setSelectableBackground(itemView);
                }
            }
        }

        private class PositionClickListener implements View.OnClickListener {
            private int position;

            public PositionClickListener(int position) {
                this.position = position;
            }

            /**
             * The listener, when set, is called before dismiss; with no listener the click only
             * dismisses.
             */
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
                dismiss();
            }
        }
    }
}
