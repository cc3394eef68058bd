/*
 * Builds toasts of a given length from a text or a string resource; the show methods build them
 * with LENGTH_SHORT and show them at once.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.widget.Toast;

import com.prirarix.baselib.BaseApplication;

/**
 * Toasts shown with the application context, so they outlive the screen that asked for them.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static Toast makeText(String text, int duration) {
        // Takes its context from BaseApplication.getInstance, so a plain-text toast needs no
        // context from the caller.
        return Toast.makeText(BaseApplication.getInstance(), text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context.getApplicationContext(), resId, duration);
    }

    public static void show(String text) {
        makeText(text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        // Builds the toast directly rather than through makeText, with the same application
        // context and short length.
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
