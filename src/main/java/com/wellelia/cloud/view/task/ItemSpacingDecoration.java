/*
 * Sets fixed pixel insets on each item of a horizontal list: tall top and bottom insets, wide
 * outer insets on the first and last item, and a 2-pixel gap between neighbours.
 */
package com.wellelia.cloud.view.task;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int firstLeftMargin = 115 + 35;
    private int lastRightMargin = 115 + 35;  // 水平间距

    private int topMargin = 80 + 200;
    private int bottomMargin = 80 + 200;  // 垂直间距

    private int itemSpacing = 2;  // 对称

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter().getItemCount();
        outRect.top = topMargin;
        outRect.bottom = bottomMargin;
        outRect.left = position == 0 ? firstLeftMargin : itemSpacing / 2;
        // Pre-decrement turns the item count into the last index, so a single item at position 0
        // gets both outer margins.
        outRect.right = position == --count ? lastRightMargin : itemSpacing / 2;
    }
}
