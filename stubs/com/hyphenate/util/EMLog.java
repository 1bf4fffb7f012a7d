/*
 * Stand-in for the IM SDK's EMLog (io.hyphenate:hyphenate-chat), which cannot run on this host:
 * writes to the Android log.
 */
package com.hyphenate.util;

import android.util.Log;

public class EMLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
