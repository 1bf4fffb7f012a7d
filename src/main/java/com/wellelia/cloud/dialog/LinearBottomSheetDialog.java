/*
 * Wraps a caller-supplied layout in a bottom sheet and requires that layout to contain two view
 * groups, R.id.actions and R.id.dialogActions. Each direct child of both groups becomes a
 * clickable action: onClick dismisses the sheet, then passes the tapped view to the listener from
 * setClickListener, which can tell actions apart by view id. hideView and showView let callers
 * toggle single views by id after construction.
 */
package com.wellelia.cloud.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.ViewUtil;

public class LinearBottomSheetDialog extends BottomSheetDialog
        implements View.OnClickListener {

    private View.OnClickListener clickListener;
    private View contentView;

    public LinearBottomSheetDialog(Context context, int layout) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(layout, null);

        ViewGroup actionsToFeatAdapter = contentView.findViewById(R.id.actions);
        ViewGroup dialogActions = contentView.findViewById(R.id.dialogActions);
        // Both containers are mandatory; if either is missing, construction fails with a
        // RuntimeException instead of a later null dereference.
        if (actionsToFeatAdapter == null) {
            throw new RuntimeException("LinearBottomSheetDialog layout cant not find R.id.actions");
        }

        if (dialogActions == null) {
            throw new RuntimeException("LinearBottomSheetDialog layout cant not find R.id.dialogActions");
        }

        bindActions(actionsToFeatAdapter);
        bindActions(dialogActions);

        setContentView(contentView);

        // 设置dialog背景为透明色
        ViewParent parent = contentView.getParent();
        if (parent instanceof View) {
            ((View) parent).setBackgroundColor(0);
        }
    }

    /**
     * Only direct children are bound, not nested descendants. A child that already has a
     * background keeps it; only views without one get the selectable background.
     */
    private void bindActions(ViewGroup containerView) {
        for (int i = 0; i < containerView.getChildCount(); i++) {
            View view = containerView.getChildAt(i);
            view.setOnClickListener(this);
            if (view.getBackground() == null) {
                ViewUtil.setSelectableBackground(view);
            }
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * An id not found in the layout is silently ignored. GONE takes the view out of layout, so the
     * remaining actions close up around it.
     */
    public void hideView(int id) {
        View view = contentView.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void showView(int id) {
        View view = contentView.findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
