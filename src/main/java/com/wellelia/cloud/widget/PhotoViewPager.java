/*
 * A ViewPager that gives an optional GestureDetector the first look at each touch event it could
 * intercept. When the detector reports that it handled an event, the pager intercepts it and the
 * children lose the gesture. Otherwise the normal ViewPager intercept rules apply.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PhotoViewPager extends ViewPager {
    private GestureDetector gestureDetector;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // Once this returns true, the rest of the gesture goes to the pager's own onTouchEvent
            // and not to the child.
            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

}
