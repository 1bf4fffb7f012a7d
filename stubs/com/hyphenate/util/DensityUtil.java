/*
 * Stand-in for the IM SDK's DensityUtil (io.hyphenate:hyphenate-chat), which cannot run on this
 * host: converts dp to pixels with the display density.
 */
package com.hyphenate.util;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
