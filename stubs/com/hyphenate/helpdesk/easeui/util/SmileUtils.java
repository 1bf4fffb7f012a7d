/*
 * Stand-in for the helpdesk EaseUI library's SmileUtils, which no registry serves: the library's
 * emoji images are not part of this project, so the text comes back as a Spannable with its
 * emoji codes left as text.
 */
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class SmileUtils {

    public static Spannable getSmiledText(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
