/*
 * A GridView that exposes a public measuring flag. The flag becomes true when a measure pass
 * starts and false when layout begins, so code outside can tell whether the grid is between those
 * two steps.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    public boolean measuring = false;

    /**
     * Instantiates a new my grid view.
     */
    public MyGridView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new my grid view.
     */
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cleared before super.onLayout, so anything that runs during layout sees false.
        measuring = false;
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super.onMeasure, so anything that runs during the measure pass sees true.
        measuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
