/*
 * A PopupWindow preset to act as a drop-down that is dismissed by an outside touch; callers add
 * the content and show it.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

/**
 * Drop-down of file categories; it takes focus and closes on a touch outside it.
 */
public class FileFilterPopup extends PopupWindow {

    public FileFilterPopup(Context context) {
        super(context);
        setFocusable(true);
        setOutsideTouchable(true);
        // Transparent, so only the content view's own background shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
