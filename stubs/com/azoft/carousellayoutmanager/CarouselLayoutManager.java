/*
 * Stand-in for the carousel library's CarouselLayoutManager (not served by any registry): a
 * RecyclerView LayoutManager that puts the items on one line, one item step apart, with the
 * current item in the centre and at most maxVisibleItems laid out on each side. Each child is
 * centred in the RecyclerView and then moved and scaled as the PostLayoutListener says (by
 * default shifted one step per item of distance); items nearer the centre are drawn on top.
 */
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface PostLayoutListener {
        ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int orientation;
    private final boolean circleLayout;
    private int maxVisibleItems = 2;
    private PostLayoutListener postLayoutListener;
    /**
     * Scrolled distance in pixels; item n is centred at n * step.
     */
    private int scrollOffset;
    private int step;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        // circleLayout is stored but never read, so this stub always lays the items out as a line
        // clamped at both ends; in the library, true makes the carousel loop, so the first item
        // follows the last.
        this.circleLayout = circleLayout;
    }

    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int distance = position * step - scrollOffset;
        if (orientation == HORIZONTAL) {
            recyclerView.smoothScrollBy(distance, 0);
        } else {
            recyclerView.smoothScrollBy(0, distance);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            return;
        }
        if (step == 0 || state.didStructureChange()) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            step = orientation == HORIZONTAL ? getDecoratedMeasuredWidth(first) : getDecoratedMeasuredHeight(first);
            removeAndRecycleView(first, recycler);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scrollOffset = pendingPosition * step;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        scrollOffset = clamp(scrollOffset, state.getItemCount());
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || step == 0) {
            return 0;
        }
        int target = clamp(scrollOffset + delta, state.getItemCount());
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler, state);
        return consumed;
    }

    private int clamp(int offset, int itemCount) {
        return Math.max(0, Math.min(offset, (itemCount - 1) * step));
    }

    /**
     * The distance to scroll so that the nearest item sits in the centre.
     */
    int getOffsetToCenter() {
        if (step == 0) {
            return 0;
        }
        int nearest = Math.round(scrollOffset / (float) step);
        return nearest * step - scrollOffset;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        final float center = step == 0 ? 0 : scrollOffset / (float) step;
        int from = Math.max(0, (int) Math.floor(center) - maxVisibleItems);
        int to = Math.min(itemCount - 1, (int) Math.ceil(center) + maxVisibleItems);
        List<Integer> positions = new ArrayList<>();
        for (int position = from; position <= to; position++) {
            positions.add(position);
        }
        // Farther items first, so nearer ones are added later and drawn on top.
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(Math.abs(b - center), Math.abs(a - center));
            }
        });
        int parentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int parentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int position : positions) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            int left = getPaddingLeft() + (parentWidth - width) / 2;
            int top = getPaddingTop() + (parentHeight - height) / 2;
            layoutDecoratedWithMargins(child, left, top, left + width, top + height);
            float diff = position - center;
            ItemTransformation transformation = postLayoutListener == null
                    ? new ItemTransformation(1f, 1f, orientation == HORIZONTAL ? diff * step : 0f,
                    orientation == VERTICAL ? diff * step : 0f)
                    : postLayoutListener.transformChild(child, diff, orientation);
            child.setScaleX(transformation.scaleX);
            child.setScaleY(transformation.scaleY);
            child.setTranslationX(transformation.translationX);
            child.setTranslationY(transformation.translationY);
        }
        // Views not laid out again go back to the pool.
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }
}
