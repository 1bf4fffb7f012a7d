package com.wellelia.cloud.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

import com.wellelia.cloud.application.ArsCloudApplication;

public class UiUtil {
    /**
     * One shared Toast is reused, so a new message replaces the visible text instead of queuing.
     */
    private static Toast toast;

    public static int sp2px(float f) {
        // Adding 0.5 rounds to nearest before truncating: 10 sp at scaledDensity 2.75 is 27.5,
        // which gives 28.
        return (int) ((f * getAppContext().getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    public static String getString(int i) {
        return getResources().getString(i);
    }

    public static void showLongToast(String str) {
        // 1 and 0 are Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
        showToast(str, 1);
    }

    public static void showShortToast(String str) {
        showToast(str, 0);
    }

    public static int dp2px(float f) {
        return (int) ((f * getAppContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    static void displayToast(String str, int i) {
        showToastNow(str, i);
    }

    public static boolean postWithDefaultDelay(Runnable runnable) {
        // Delay is 250 ms.
        return postDelayed(runnable, 250);
    }

    public static long getMainThreadId() {
        return ArsCloudApplication.getMainThreadId();
    }

    private static void showToastNow(String str, int i) {
        if (toast == null) {
            toast = Toast.makeText(getAppContext(), str, i);
        } else {
            toast.setText(str);
        }
        toast.show();
    }

    public static boolean post(Runnable runnable) {
        return getMainHandler().post(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long j) {
        return getMainHandler().postDelayed(runnable, j);
    }

    public static Handler getMainHandler() {
        return ArsCloudApplication.getMainHandler();
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static void showToast(String str, int i) {
        // The toast is only touched on the main thread; other threads post the call to the main
        // handler.
        if (isMainThread()) {
            showToastNow(str, i);
        } else {
            post(() -> UiUtil.displayToast(str, i));
        }
    }

    public static Context getAppContext() {
        return ArsCloudApplication.getInstance();
    }

    public static boolean isMainThread() {
        // Compares kernel thread ids, so the stored main-thread id must also come from
        // Process.myTid().
        return android.os.Process.myTid() == getMainThreadId();
    }

    public static void showShortToastRes(int i) {
        showShortToast(getString(i));
    }
}
