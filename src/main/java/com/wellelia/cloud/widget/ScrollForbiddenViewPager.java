/*
 * A ViewPager with one flag that, when false, ignores scrollTo calls and turns down both touch
 * interception and touch handling. Dragging between pages is then disabled, and unhandled touches
 * go back to the parent. Scrolling is allowed until setCanScroll(false) is called.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *
 * view pager forbid user to drag to switch between pages
 */
public class ScrollForbiddenViewPager extends ViewPager {

    private boolean canScroll = true;

    public ScrollForbiddenViewPager(Context context) {
        super(context);
    }

    public ScrollForbiddenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public void scrollTo(int x,int y) {
        // Blocking scrollTo as well as touch means that any movement routed through scrollTo is
        // also ignored while the flag is false.
        if(canScroll)
            super.scrollTo(x,y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canScroll)
            return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the pager does not consume the touch, so the event goes back up
        // the view hierarchy.
        if (!canScroll)
            return false;
        return super.onTouchEvent(event);
    }
}
