/*
 * Builds a bottom sheet in code, with no layout file, from an array of BottomMoreActionItem
 * entries plus a separate cancel row. The constructor stacks two white blocks inside an outer
 * vertical LinearLayout: the item rows on top, the cancel row below. It also makes the sheet's
 * container transparent, so the margin between the blocks shows as a gap. Every row, cancel
 * included, sends clicks to this dialog's onClick. That method dismisses first, then forwards to
 * the listener from setItemClickListener, but only for item rows.
 */
package com.wellelia.cloud.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.actions.BottomMoreActionItem;
import com.wellelia.cloud.util.ViewUtil;
import com.hyphenate.util.DensityUtil;

public class BottomMoreActionDialog extends BottomSheetDialog
        implements View.OnClickListener {

    private LinearLayout contentLayout;
    /**
     * Receives item row clicks; the view it gets has the item's index in the items array as its
     * id.
     */
    private View.OnClickListener itemClickListener;

    public BottomMoreActionDialog(Context context, BottomMoreActionItem[] items, boolean isMultiMode) {
        super(context);

        int bgColor = getContext().getResources().getColor(R.color.white);

        // 第1个LinearLayout
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setLayoutParams(topParams);
        topLayout.setBackgroundColor(bgColor);

        topLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        topLayout.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider));

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(context, 47));
        for (int i = 0; i < items.length; i++) {
            // In multi mode, unsupported items are skipped but the index still advances. Ids
            // therefore match array positions, not screen positions: if item 1 is skipped, the
            // second visible row still has id 2.
            if (isMultiMode && !items[i].isSupportMultiMode()) {
                continue;
            }

            TextView itemView = new TextView(context);
            // Using the array index as id lets the listener map a clicked view back to
            // items[v.getId()].
            itemView.setId(i);
            itemView.setLayoutParams(itemParams);
            itemView.setGravity(Gravity.CENTER);
            itemView.setText(items[i].getTextRes());
            itemView.setOnClickListener(this);
            ViewUtil.setSelectableBackground(itemView);
            topLayout.addView(itemView);
        }

        // 取消按钮
        TextView bottomText = new TextView(context);
        // The cancel row gets no setId, so its id stays View.NO_ID (-1), which onClick uses to
        // keep it away from the item listener.
        bottomText.setLayoutParams(itemParams);
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setText(R.string.cancel);
        bottomText.setOnClickListener(this);
        ViewUtil.setSelectableBackground(bottomText);

        // 第2个LinearLayout
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 6dp top margin is what separates the cancel block from the item block once the
        // container behind them is transparent.
        bottomParams.topMargin = DensityUtil.dip2px(context, 6);

        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setLayoutParams(bottomParams);
        bottomLayout.setBackgroundColor(bgColor);
        bottomLayout.addView(bottomText);

        // 第3个LinearLayout
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(topLayout);
        contentLayout.addView(bottomLayout);

        setContentView(contentLayout);

        // 设置dialog背景为透明色
        ViewParent parent = contentLayout.getParent();
        // The parent only exists after setContentView, so this step must stay after it.
        if (parent instanceof View) {
            ((View) parent).setBackgroundColor(0);
        }
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Dismissal happens for every row. Forwarding is limited to ids of 0 or more, which are
        // exactly the item rows, since the cancel row has id -1.
        if (itemClickListener != null && v.getId() > -1) {
            itemClickListener.onClick(v);
        }
    }
}
