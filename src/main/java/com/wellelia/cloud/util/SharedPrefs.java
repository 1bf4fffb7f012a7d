package com.wellelia.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one named preferences file. Every call looks the file up again by name, with mode 0
 * (private).
 */
public class SharedPrefs {
    private final String prefsName;

    public SharedPrefs(String prefsName) {
        this.prefsName = prefsName;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getStringOrNull(Context context, String str) {
        return getString(context, str, null);
    }

    /**
     * Writes use commit(), which blocks until storage is written. The return value tells whether
     * the write succeeded.
     */
    public boolean clear(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, 0).edit();
        edit.clear();
        return edit.commit();
    }

    public boolean putInt(Context context, String str, int i) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, 0).edit();
        edit.putInt(str, i);
        return edit.commit();
    }

    public boolean putLong(Context context, String str, long j) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, 0).edit();
        edit.putLong(str, j);
        return edit.commit();
    }

    public boolean putString(Context context, String str, String str2) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, 0).edit();
        edit.putString(str, str2);
        return edit.commit();
    }

    public boolean putBoolean(Context context, String str, boolean z) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, 0).edit();
        edit.putBoolean(str, z);
        return edit.commit();
    }

    /**
     * The default comes back only when the key is absent. A key stored with another type throws
     * ClassCastException.
     */
    public int getInt(Context context, String str, int i) {
        return context.getSharedPreferences(this.prefsName, 0).getInt(str, i);
    }

    public long getLong(Context context, String str, long j) {
        return context.getSharedPreferences(this.prefsName, 0).getLong(str, j);
    }

    public String getString(Context context, String str, String str2) {
        return context.getSharedPreferences(this.prefsName, 0).getString(str, str2);
    }

    public boolean remove(Context context, String str) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, 0).edit();
        edit.remove(str);
        return edit.commit();
    }

    public boolean getBoolean(Context context, String str, boolean z) {
        return context.getSharedPreferences(this.prefsName, 0).getBoolean(str, z);
    }
}
