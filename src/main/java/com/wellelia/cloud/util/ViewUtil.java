/*
 * Applies the theme's selectable background, bordered or borderless, to any number of views. The
 * drawable resource is resolved once from the first view's context and set on every view, so all
 * views receive the id from that one theme. From Lollipop on, the platform attribute is read;
 * below it, the app's own attribute of the same name is used.
 */
package com.wellelia.cloud.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;

import com.wellelia.cloud.R;

public class ViewUtil {
    public static void setSelectableBackground(View... viewArr) {
        if (viewArr != null) {
            if (viewArr.length > 0) {
                Context context = viewArr[0].getContext();
                int[] iArr = new int[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.selectableItemBackground : R.attr.selectableItemBackground};
                TypedArray obtainStyledAttributes = context.obtainStyledAttributes(iArr);
                // Yields 0 when the theme does not define the attribute, and
                // setBackgroundResource(0) then clears each view's background.
                int resourceId = obtainStyledAttributes.getResourceId(0, 0);
                for (View view : viewArr) {
                    view.setBackgroundResource(resourceId);
                }
                // The TypedArray is recycled after the loop. The resource id read earlier stays
                // valid afterwards.
                obtainStyledAttributes.recycle();
            }
        }
    }

    public static void setSelectableBorderlessBackground(View... viewArr) {
        if (viewArr != null) {
            if (viewArr.length > 0) {
                Context context = viewArr[0].getContext();
                int[] iArr = new int[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.selectableItemBackgroundBorderless : R.attr.selectableItemBackgroundBorderless};
                TypedArray obtainStyledAttributes = context.obtainStyledAttributes(iArr);
                int resourceId = obtainStyledAttributes.getResourceId(0, 0);
                for (View v : viewArr) {
                    v.setBackgroundResource(resourceId);
                }
                // Same recycling as in setSelectableBackground, done after the borderless resource
                // id has been applied to every view.
                obtainStyledAttributes.recycle();
            }
        }
    }
}
