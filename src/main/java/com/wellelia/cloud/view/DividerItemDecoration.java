/*
 * Paints a solid strip of the divider colour under each item of a RecyclerView. getItemOffsets
 * reserves dividerHeight pixels below every item, and onDrawOver fills that strip after the
 * children are drawn. Both use the same height, so the strip sits in the gap rather than over item
 * content.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /**
     * Height in pixels, used both for the reserved gap and the painted strip; only the
     * two-argument constructor changes it.
     */
    private int dividerHeight = 1;

    public DividerItemDecoration(Context context) {
        divider = new ColorDrawable(context.getResources().getColor(R.color.divider));
    }

    public DividerItemDecoration(Context context, int dividerHeight) {
        this.dividerHeight = dividerHeight;
        divider = new ColorDrawable(context.getResources().getColor(R.color.divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves dividerHeight pixels under every item, 1 by default, which onDrawOver paints into.
        outRect.set(0, 0, 0, dividerHeight);
    }

    // Draws a divider below each child
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip begins just below the child's bottom margin and spans the list's width
            // inside its left and right padding.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerHeight;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
