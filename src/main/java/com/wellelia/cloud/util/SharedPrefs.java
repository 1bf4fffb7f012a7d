/*
 * Reads and writes ints, longs, strings and booleans in one preferences file, whose name is fixed
 * at construction. Every call takes a Context to resolve that file. Writes go through an editor
 * and commit, returning whether the change was stored. Reads return the supplied default when the
 * key is absent.
 */
package com.wellelia.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one named preferences file. Every call looks the file up again by name, in private mode.
 */
public class SharedPrefs {
    private final String prefsName;

    public SharedPrefs(String prefsName) {
        this.prefsName = prefsName;
    }

    /**
     * Null is the default, so a missing key reads back as null.
     */
    public String getStringOrNull(Context context, String key) {
        return getString(context, key, null);
    }

    /**
     * Removes every key in this one named file only; other preferences files are untouched.
     */
    public boolean clear(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        edit.clear();
        // commit() writes synchronously, unlike apply(). The returned boolean reports whether the
        // write succeeded, and calling it on the main thread blocks on disk I/O.
        return edit.commit();
    }

    public boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        return edit.commit();
    }

    public boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        return edit.commit();
    }

    public boolean putString(Context context, String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        return edit.commit();
    }

    public boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        return edit.commit();
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning defValue. The same holds for the other getters.
     */
    public int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public long getLong(Context context, String key, long defValue) {
        return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * Deletes a single key and commits right away. A later read of that key returns the caller's
     * default.
     */
    public boolean remove(Context context, String key) {
        SharedPreferences.Editor edit = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        edit.remove(key);
        return edit.commit();
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
