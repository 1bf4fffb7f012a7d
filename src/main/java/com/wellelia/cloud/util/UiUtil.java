/*
 * Gives app-wide access to the application context, resources, main-thread Handler and one reused
 * Toast, all through ArsCloudApplication. showToast compares the caller's thread id with the
 * stored main thread id. On the main thread it shows the toast at once; otherwise it posts the
 * toast to the main Handler. The dp and sp converters round to the nearest pixel by adding 0.5
 * before truncating.
 */
package com.wellelia.cloud.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

import com.wellelia.cloud.application.ArsCloudApplication;

public class UiUtil {
    /**
     * One Toast is made on first use with the application context and then only re-texted. A new
     * message therefore replaces the one on screen, and the duration from the first call stays in
     * effect.
     */
    private static Toast toast;

    public static int sp2px(float sp) {
        return (int) ((sp * getAppContext().getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static void showLongToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showShortToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static int dp2px(float dp) {
        // With density 1.5, 15dp gives 22.5 + 0.5 = 23.0, so 23 px.
        return (int) ((dp * getAppContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    static void displayToast(String message, int duration) {
        showToastNow(message, duration);
    }

    public static boolean postWithDefaultDelay(Runnable runnable) {
        // Posts to the main Handler with a 250 ms delay.
        return postDelayed(runnable, 250);
    }

    public static long getMainThreadId() {
        return ArsCloudApplication.getMainThreadId();
    }

    private static void showToastNow(String message, int duration) {
        if (toast == null) {
            toast = Toast.makeText(getAppContext(), message, duration);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public static boolean post(Runnable runnable) {
        return getMainHandler().post(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        return getMainHandler().postDelayed(runnable, delayMillis);
    }

    public static Handler getMainHandler() {
        return ArsCloudApplication.getMainHandler();
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static void showToast(String message, int duration) {
        if (isMainThread()) {
            showToastNow(message, duration);
        } else {
            // Off the main thread, the toast is queued on the main Handler and appears after the
            // main thread's current work.
            post(() -> UiUtil.displayToast(message, duration));
        }
    }

    public static Context getAppContext() {
        return ArsCloudApplication.getInstance();
    }

    public static boolean isMainThread() {
        // Uses Process.myTid(), the kernel thread id, not Thread.getId(), so the stored main
        // thread id must be of the same kind.
        return android.os.Process.myTid() == getMainThreadId();
    }

    public static void showShortToastRes(int resId) {
        showShortToast(getString(resId));
    }
}
