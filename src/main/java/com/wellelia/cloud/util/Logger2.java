/*
 * Puts one filter in front of Android's Log for every log call in the app. Each of the many short
 * and long method names only picks a priority (verbose, debug, info, warn, error or assert) and an
 * optional tag. All of them end in the same private println. That method reads the shared,
 * publicly writable debugLevel, so changing it at run time quiets or opens every caller at once.
 */
package com.wellelia.cloud.util;

import android.util.Log;

/**
 * The app's one logger. Calls without a tag go out under {@link #TAG}; calls with a tag use it.
 * Nothing is printed while {@link #debugLevel} is 0; otherwise messages of that priority
 * ({@link Log#VERBOSE} ... {@link Log#ASSERT}) and above are printed.
 */
public class Logger2 {

    public static final String TAG = "ArsCloud";

    /** Lowest priority printed; 0 turns logging off. */
    public static int debugLevel = Log.VERBOSE;

    /**
     * Drops the message when logging is off or its priority is below the threshold: with
     * debugLevel set to Log.INFO (4), a debug call (3) is dropped and a warn call (5) is printed.
     * String.valueOf turns a null message into the text "null", since Log.println does not accept
     * null.
     */
    private static void println(int priority, String tag, String msg) {
        if (debugLevel == 0 || priority < debugLevel) {
            return;
        }
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void verbose(String msg) {
        println(Log.VERBOSE, TAG, msg);
    }

    public static void verbose(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void v(String msg) {
        verbose(msg);
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void debug(String msg) {
        println(Log.DEBUG, TAG, msg);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    /**
     * Every name from here down to write goes to the debug priority; the groups of names differ
     * only in priority, never in how the line is printed.
     */
    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void print(String msg) {
        debug(msg);
    }

    public static void print(String tag, String msg) {
        debug(tag, msg);
    }

    public static void write(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void event(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        println(Log.WARN, TAG, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String msg) {
        println(Log.ERROR, TAG, msg);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void a(String msg) {
        println(Log.ASSERT, TAG, msg);
    }
}
