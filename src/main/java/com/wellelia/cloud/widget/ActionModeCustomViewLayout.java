/*
 * Measures as a RelativeLayout whose width is forced to exactly the value
 * DeviceInfo.getScreenWidth returns, whatever width the parent offers. The height spec passes
 * through unchanged.
 */
package com.wellelia.cloud.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.wellelia.cloud.util.DeviceInfo;

/**
 * A layout which takes up the full width of the display.
 */
public class ActionModeCustomViewLayout extends RelativeLayout {

    public ActionModeCustomViewLayout(Context context) {
        super(context);
    }

    public ActionModeCustomViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionModeCustomViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ActionModeCustomViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The EXACTLY mode makes RelativeLayout take this size as its width, so a layout_width
        // such as wrap_content has no effect on it.
        int scaledWidth = Math.max(0, MeasureSpec.makeMeasureSpec(
                DeviceInfo.getScreenWidth(getContext()),
                MeasureSpec.EXACTLY));

        super.onMeasure(scaledWidth, heightMeasureSpec);
    }
}
