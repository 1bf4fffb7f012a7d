/*
 * A ViewPager that refuses to intercept touch events unless setScrollable(true) has been called.
 * While the flag is false, child views keep the touch stream instead of the pager taking it over
 * for a drag. The flag starts false.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollerViewPager extends ViewPager {
    private boolean scrollable = false;

    public NoScrollerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollerViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollable) {
            // Returning false lets events pass on to the children.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
