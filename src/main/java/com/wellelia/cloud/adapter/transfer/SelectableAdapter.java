/*
 * Adds multi-select state to a RecyclerView adapter: a selection-mode flag, a set of selected
 * items and a select-all flag, while subclasses supply the full list through getItems.
 */
package com.wellelia.cloud.adapter.transfer;

import android.support.v7.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

public abstract class SelectableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface SelectionListener {

        void onSelectionChanged();
    }

    private SelectionListener selectionListener;
    private boolean selectionMode = false;
    private boolean allSelected = false;
    /**
     * Membership depends on the items' equals and hashCode; getSelectedItems hands out this live
     * set.
     */
    private HashSet<T> selectedItems = new HashSet<T>();

    public abstract List<T> getItems();

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void selectItem(T item) {
        this.selectedItems.add(item);
    }

    public void deselectItem(T item) {
        // Any single deselection drops the select-all flag, so rows are no longer marked checked
        // because of that flag alone.
        allSelected = false;
        this.selectedItems.remove(item);
    }

    /**
     * Leaving selection mode keeps the selected set; only clearSelection empties it.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public boolean isSelected(T item) {
        return selectedItems.contains(item);
    }

    public SelectionListener getSelectionListener() {
        return selectionListener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public HashSet<T> getSelectedItems() {
        return selectedItems;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void selectAll() {
        allSelected = true;
        selectedItems.clear();
        // Copies every item from getItems(), so that list must not be null here.
        selectedItems.addAll(getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        allSelected = false;
        selectedItems.clear();
        notifyDataSetChanged();
    }
}
