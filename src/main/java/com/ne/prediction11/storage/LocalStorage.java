/*
 * Reads and writes String, long and boolean values in the app's default shared preferences under
 * caller-given keys. Each getter returns the caller's default when the key is absent or access
 * throws, and each setter logs and drops the write on failure, so no storage error reaches the
 * caller.
 */
package com.ne.prediction11.storage;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocalStorage {

    private static final String TAG = "LocalStorage";

    /**
     * A key stored under another type makes getString throw ClassCastException, which lands in the
     * catch and yields defaultValue; the long and boolean getters behave the same way.
     */
    public static String get(Context context, String key, String defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        } catch (Exception ex) {
            Log.e(TAG, "Local storage Access issue" + ex);
            return defaultValue;
        }
    }

    public static void put(Context context, String key, String value) {
        try {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a get right after this returns the new value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
        } catch (Exception ex) {
            Log.e(TAG, "Local storage Access issue" + ex);
        }
    }

    public static long get(Context context, String key, long defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
        } catch (Exception ex) {
            Log.e(TAG, "Local storage Access issue" + ex);
            return defaultValue;
        }
    }

    public static void put(Context context, String key, long value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
        } catch (Exception ex) {
            Log.e(TAG, "Local storage Access issue" + ex);
        }
    }

    public static boolean get(Context context, String key, boolean defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
        } catch (Exception ex) {
            Log.e(TAG, "Local storage Access issue" + ex);
            return defaultValue;
        }
    }

    public static void put(Context context, String key, boolean value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
        } catch (Exception ex) {
            Log.e(TAG, "Local storage Access issue" + ex);
        }
    }
}
