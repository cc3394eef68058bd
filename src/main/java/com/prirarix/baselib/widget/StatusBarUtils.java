package com.prirarix.baselib.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and translucency of a screen.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * Lets the content draw under a transparent status bar, or gives the bar its own space again.
     */
    public static void setStatusBarTranslucent(Activity activity, boolean translucent) {
        // Window.setStatusBarColor and this flag need API 21.
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // The flags are read and then changed, so other flags, such as the light bar flag, are
        // kept.
        int flags = decor.getSystemUiVisibility();
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            // Only the layout flags are cleared; the bar keeps its transparent colour.
            flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Tints the status bar with the colour at the given alpha (0-255).
     */
    public static void setStatusBarColor(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The colour's own alpha is dropped: 0xFF336699 at alpha 128 gives 0x80336699.
        window.setStatusBarColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Dark status bar icons for a light bar, or light icons again.
     */
    public static void setLightMode(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            // The light status bar flag needs API 23.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
