/*
 * Lays out items horizontally and rescales each child before every scroll step by how far its
 * center sits from the screen center. It also turns a fling into a smooth scroll that centers a
 * chosen item. computeFlingPosition must run before smoothScrollToPosition: it picks the target
 * item from the fling velocity and stores scrollSpeed, which the inner PositionSmoothScroller
 * reads as its time per pixel. TaskRecyclerView.fling calls them in that order.
 */
package com.wellelia.cloud.view.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

public class TaskLayoutManager extends LinearLayoutManager {

    private int densityDpi;
    private float scrollSpeed;
    private float baseScale = 0.8f;

    public TaskLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
    }

    private float computeSpeedFactor(int velocityX) {
        // The result falls as velocity grows. With velocity 0 the float division yields infinity,
        // which computeFlingPosition caps at 600. Example: 480 dpi and velocity 4000 give 480 /
        // 4000 * 1000 = 120.
        return (float) densityDpi / velocityX * 1000f;
    }

    /**
     * The result is clamped to 0..itemCount-1. Example: offset 360, view left -100 and width 400
     * give round(1.15) = 1, so one item past findFirstVisibleItemPosition().
     */
    private int findSnapPosition(int velocityX) {
        int itemCount = getItemCount();
        if (itemCount == 0) {
            return 0;
        }

        int offset = computeOffset(velocityX);
        int targetPos = findFirstVisibleItemPosition();
        View view = findViewByPosition(targetPos);
        return Math.min(itemCount - 1, Math.max(0, targetPos + Math.round(1f * (offset - view.getLeft()) / view.getWidth())));
    }

    private int computeOffset(int velocityX) {
        // Example: velocity 2000 gives an offset of 360 pixels; a negative velocity gives a
        // negative offset, which snaps toward earlier items.
        return (int) (0.18f * velocityX);
    }

    public int computeFlingPosition(int velocityX, int velocityY) {
        // abs removes the sign of leftward flings. Example: 120 times 0.7 gives 84, which
        // calculateSpeedPerPixel turns into 84 / 480 = 0.175 ms per pixel at 480 dpi.
        scrollSpeed = Math.abs(0.7f * computeSpeedFactor(velocityX));
        scrollSpeed = Math.min(scrollSpeed, 600);
        return findSnapPosition(velocityX);
    }

    void scaleChildView(View childView) {
        int middleX = childView.getWidth() / 2 + childView.getLeft();
        Resources resources = childView.getContext().getResources();
        int screenMiddleX = resources.getDisplayMetrics().widthPixels / 2;
        // Scale is 1.0 when the child's center is on the screen center. It drops linearly to
        // baseScale at 241 pixels beyond the left edge, or at range pixels right of center.
        // Example: screen width 1080 and a child center at 930 give 0.8 + 0.2 * (1 - 390 / 781),
        // about 0.9.
        int range = screenMiddleX + 241;
        float scale = baseScale;
        if (middleX > screenMiddleX) {
            scale += (1 - baseScale) * (1 - (float) (middleX - screenMiddleX) / range);
        } else {
            scale += (1 - baseScale) * (middleX + 241) / range;
        }
        childView.setScaleX(scale);
        childView.setScaleY(scale);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // scale each child by its distance from the screen center
        for (int i = 0; i < getChildCount(); i++) {
            // Uses child positions from before super shifts them by dx.
            scaleChildView(getChildAt(i));
        }

        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        PositionSmoothScroller scroller = new PositionSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    class PositionSmoothScroller extends LinearSmoothScroller {

        PositionSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the shift that puts the view's center on the box's center, ignoring
            // snapPreference. Example: box 0..1080 and view 600..1000 give 540 - 800 = -260.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return scrollSpeed / displayMetrics.densityDpi;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return TaskLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }
    }
}
