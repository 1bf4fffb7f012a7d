/*
 * Owns the bottom-bar and overflow action items, and a selection mode that it pushes to each
 * bottom item so that item's bound view is enabled or disabled.
 */
package com.wellelia.cloud.domain.actions;

import android.view.View;

public class BottomActionBean {
    private BottomActionItem[] bottomActions;
    private BottomMoreActionItem[] moreActions;
    private int mode = 0;

    public BottomActionBean(BottomActionItem[] bottomActions, BottomMoreActionItem[] moreActions) {
        this.bottomActions = bottomActions;
        this.moreActions = moreActions;
    }

    /**
     * Applying the current mode right after binding makes a newly attached view match the
     * selection at once. index must be within bottomActions.
     */
    public void bindView(int index, View view) {
        if(bottomActions[index] != null) {
            bottomActions[index].bindView(view);
            bottomActions[index].setMode(mode);
        }
    }

    public BottomActionItem[] getBottomActions() {
        return bottomActions;
    }

    public BottomMoreActionItem[] getMoreActions() {
        return moreActions;
    }

    public boolean isMultiMode() {
        return mode > 1;
    }

    public void setMode(int mode) {
        if(this.mode != mode) {
            this.mode = mode;
            for (BottomActionItem item : getBottomActions()) {
                if(item != null) {
                    item.setMode(mode);
                }
            }
        }
    }

    public void setModeByCount(int totalSelectedCount) {
        // Counts above 2 collapse to mode 2; for example, 1 gives 1 and 5 gives 2.
        setMode(Math.min(totalSelectedCount, 2));
    }
}
