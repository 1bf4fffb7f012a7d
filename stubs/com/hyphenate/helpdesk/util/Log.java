/*
 * Stand-in for the helpdesk (kefu) chat SDK's Log, which no registry serves: hands on to
 * android.util.Log.
 */
package com.hyphenate.helpdesk.util;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
