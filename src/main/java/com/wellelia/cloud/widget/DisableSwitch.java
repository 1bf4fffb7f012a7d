/*
 * A Switch that, while disabled, consumes every touch event without handing it to the Switch, so
 * touches neither toggle it nor reach its parent.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.rey.material.widget.Switch;

public class DisableSwitch extends Switch {

    public DisableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() ? super.onTouchEvent(event) : true;
    }
}
