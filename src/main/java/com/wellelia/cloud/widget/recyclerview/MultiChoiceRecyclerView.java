package com.wellelia.cloud.widget.recyclerview;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

/**
 * RecyclerView with a modal multi-choice mode: a long press on an item of a
 * {@link SelectableRecyclerAdapter} checks it and starts an action mode; taps then toggle items, and
 * the mode ends (clearing the choices) when it is finished or {@link #clearChoices()} is called.
 */
public class MultiChoiceRecyclerView extends RecyclerView {

    /**
     * Callback of the action mode, told also of each item whose checked state changes while the
     * mode is on.
     */
    public interface ChoiceListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(int position, boolean checked);
    }

    /**
     * Told by the adapter when a long press starts the choice mode.
     */
    public interface ChoiceModeListener {
        void onChoiceModeStarted();
    }

    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();

    private final ChoiceHelper choiceHelper = new ChoiceHelper();

    private final ChoiceModeListener choiceModeListener = new ChoiceModeListener() {
        @Override
        public void onChoiceModeStarted() {
            startChoiceMode();
            notifyAdapter();
        }
    };

    private AppCompatActivity activity;

    private ChoiceListener choiceListener;

    private ActionMode actionMode;

    private boolean multiChoiceEnable = true;

    public MultiChoiceRecyclerView(Context context) {
        super(context);
    }

    public MultiChoiceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiChoiceRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the activity that hosts the action mode and the callback of that mode.
     */
    public void setMultiChoiceListener(AppCompatActivity activity, ChoiceListener listener) {
        this.activity = activity;
        this.choiceListener = listener;
    }

    public void setMultiChoiceEnable(boolean enable) {
        this.multiChoiceEnable = enable;
        Adapter adapter = getAdapter();
        if (adapter instanceof SelectableRecyclerAdapter) {
            ((SelectableRecyclerAdapter) adapter).setLongClickSelect(enable);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof SelectableRecyclerAdapter) {
            SelectableRecyclerAdapter selectable = (SelectableRecyclerAdapter) adapter;
            selectable.setChoiceHelpers(choiceHelper, choiceModeListener);
            selectable.setLongClickSelect(multiChoiceEnable);
        }
    }

    /**
     * The checked positions, in ascending order; every entry has the value true.
     */
    public SparseBooleanArray getSelectedPositions() {
        return checkedPositions;
    }

    public int[] getSelectedPositionsByArray() {
        int[] positions = new int[checkedPositions.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = checkedPositions.keyAt(i);
        }
        return positions;
    }

    /**
     * Checks the given positions (a restored selection) and restarts the choice mode for them.
     */
    public void setSelectedPositionsFromArray(int[] positions) {
        if (positions == null || positions.length == 0) {
            return;
        }
        checkedPositions.clear();
        for (int position : positions) {
            checkedPositions.put(position, true);
        }
        startChoiceMode();
        notifyAdapter();
    }

    public boolean isChoiceMode() {
        return actionMode != null;
    }

    public void selectAll() {
        Adapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        SelectableRecyclerAdapter selectable = adapter instanceof SelectableRecyclerAdapter
                ? (SelectableRecyclerAdapter) adapter : null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (selectable == null || selectable.isSelectable(i)) {
                choiceHelper.setItemChecked(i, true);
            }
        }
        notifyAdapter();
    }

    public void deselectAll() {
        for (int i = checkedPositions.size() - 1; i >= 0; i--) {
            choiceHelper.setItemChecked(checkedPositions.keyAt(i), false);
        }
        notifyAdapter();
    }

    /**
     * Unchecks every item and ends the action mode.
     */
    public void clearChoices() {
        checkedPositions.clear();
        if (actionMode != null) {
            actionMode.finish();
        }
        notifyAdapter();
    }

    private void startChoiceMode() {
        if (actionMode != null) {
            return;
        }
        if (activity != null && choiceListener != null) {
            actionMode = activity.startSupportActionMode(new ActionModeWrapper());
        }
        // Without a mode (no listener, or the listener refused it) nothing stays checked.
        if (actionMode == null) {
            checkedPositions.clear();
        }
    }

    private void notifyAdapter() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Passes the action mode's calls on to the choice listener; when the mode ends, the choices are
     * cleared.
     */
    private class ActionModeWrapper implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return choiceListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return choiceListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return choiceListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            checkedPositions.clear();
            choiceListener.onDestroyActionMode(mode);
            notifyAdapter();
        }
    }

    /**
     * The checked state the adapter reads and writes.
     */
    public class ChoiceHelper {

        public boolean isChoiceMode() {
            return MultiChoiceRecyclerView.this.isChoiceMode();
        }

        public boolean isItemChecked(int position) {
            return checkedPositions.get(position);
        }

        public void setItemChecked(int position, boolean checked) {
            if (checkedPositions.get(position) == checked) {
                return;
            }
            if (checked) {
                checkedPositions.put(position, true);
            } else {
                checkedPositions.delete(position);
            }
            if (actionMode != null) {
                choiceListener.onItemCheckedStateChanged(position, checked);
            }
        }

        /**
         * Drops the checks of positions that no longer exist after the data changed.
         */
        public void refreshChoices(int itemCount) {
            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                if (checkedPositions.keyAt(i) >= itemCount) {
                    checkedPositions.removeAt(i);
                }
            }
        }
    }
}
