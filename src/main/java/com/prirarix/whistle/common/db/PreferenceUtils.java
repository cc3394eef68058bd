/*
 * Static accessors over the app's default shared preferences, looked up afresh on each call
 * through the application instance. Every write goes through apply, so memory changes at once and
 * the disk write happens in the background without reporting failure.
 */
package com.prirarix.whistle.common.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirarix.whistle.common.app.WhistleApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's default shared preferences.
 */
public final class PreferenceUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(WhistleApplication.getInstance2());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException, as with each
     * getter here.
     */
    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Returns a copy, since the set held by the prefs must not be changed.
     */
    public static Set<String> getStringSet(String key, Set<String> defValue) {
        Set<String> set = prefs().getStringSet(key, defValue);
        // A missing key with a null default yields null, not an empty set.
        return set == null ? null : new HashSet<>(set);
    }

    public static void putStringSet(String key, Set<String> value) {
        // Copies so later changes to the caller's set do not alter the stored value; a null value
        // throws here.
        prefs().edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
