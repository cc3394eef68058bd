package com.prirarix.whistle.common.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * Flags of the one-time guides and of the ignored update version, kept in their own prefs file
 * so they outlive a logout.
 */
public final class GuidePrefs {

    private static SharedPreferences prefs() {
        // A file separate from the default preferences, so clearing those leaves these flags.
        return WhistleApplication.getInstance2().getSharedPreferences("guide", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes in the background, but a read right after it already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
