/*
 * Pins the current group's header over the top of the list. After each normal draw,
 * updateFloatingView works out which group is at the top and where its header sits, and
 * dispatchDraw paints it there. The touch methods catch taps on that painted header. floatingGroup
 * and floatingOffset carry the result from drawing to touch handling.
 */
package com.wellelia.cloud.widget.expandable;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the header of the group being scrolled through pinned at the top;
 * the next group's header pushes it up. A tap on the pinned header collapses that group.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

    private ExpandableListAdapter adapter;
    private View floatingView;
    /**
     * Group whose header is pinned, -1 when none; isOnFloatingView reads it to decide whether a
     * touch belongs to the header.
     */
    private int floatingGroup = -1;
    /**
     * How far the pinned header is shifted up: 0 or negative.
     */
    private int floatingOffset = 0;

    public FloatingGroupExpandableListView(Context context) {
        super(context);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // A header view built by the old adapter must not be reused with the new one.
        floatingView = null;
        floatingGroup = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children are drawn, so the pinned header lands on top of them.
        if (!updateFloatingView()) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + floatingOffset);
        floatingView.draw(canvas);
        canvas.restore();
    }

    /**
     * Lays out the header of the group at the top of the list; false when there is none to show.
     */
    private boolean updateFloatingView() {
        if (adapter == null || getChildCount() == 0) {
            return false;
        }
        int firstPosition = getFirstVisiblePosition();
        long packed = getExpandableListPosition(firstPosition);
        int group = getPackedPositionGroup(packed);
        // A negative group means a list header or footer is on top; a collapsed group has no
        // children to scroll through, so nothing is pinned.
        if (group < 0 || !isGroupExpanded(group)) {
            floatingGroup = -1;
            return false;
        }
        // With the group's own header fully in place there is nothing to pin.
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP
                && getChildAt(0).getTop() >= getPaddingTop()) {
            floatingGroup = -1;
            return false;
        }
        // The old view is passed for reuse only when the group is unchanged. It is measured at the
        // list's inner width and its own height, then laid out at 0,0 because the canvas is
        // translated when drawing.
        floatingView = adapter.getGroupView(group, true, group == floatingGroup ? floatingView : null, this);
        floatingGroup = group;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        floatingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        floatingView.layout(0, 0, floatingView.getMeasuredWidth(), floatingView.getMeasuredHeight());

        // The next group's header pushes the pinned one up.
        floatingOffset = 0;
        int nextGroupPosition = getFlatListPosition(getPackedPositionForGroup(group + 1));
        int childIndex = nextGroupPosition - firstPosition;
        if (group + 1 < adapter.getGroupCount() && childIndex >= 0 && childIndex < getChildCount()) {
            int nextTop = getChildAt(childIndex).getTop() - getPaddingTop();
            if (nextTop < floatingView.getMeasuredHeight()) {
                // Example: a header 40 px high and the next group's header 25 px below the top
                // padding give an offset of -15, so the pinned header is drawn 15 px higher.
                floatingOffset = nextTop - floatingView.getMeasuredHeight();
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the gesture from its start keeps the row under the header from getting the tap.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnFloatingView(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isOnFloatingView(ev)) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                int group = floatingGroup;
                collapseGroup(group);
                // Then moves the list to that group's header row.
                setSelectedGroup(group);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnFloatingView(MotionEvent ev) {
        return floatingGroup >= 0 && floatingView != null
                && ev.getY() >= getPaddingTop() + floatingOffset
                && ev.getY() < getPaddingTop() + floatingOffset + floatingView.getHeight();
    }
}
