/*
 * Density, screen-size and status-bar helpers, plus builders for rounded semi-transparent
 * backgrounds and a pressed/disabled selector. The default colour is read from app resources when
 * the class first loads, so BaseApplication must have an instance by then.
 */
package com.prirarix.baselib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.R;

public final class UiUtils {
    public static int appThemeColor = BaseApplication.getInstance().getResources().getColor(R.color.app_theme_color);

    /**dip 转为 px*/
    public static int dpToPx(Context context,float dp){
        return dpToPx(dp,context);
    }

    public static int dpToPx(float dp, Context context){
        // densityDpi over 160 gives the scale: at 480 dpi, 14 dp is 3.0 × 14 = 42 px; the cast
        // truncates, so 9 dp at 240 dpi gives 13, not 14.
        float scale = context.getResources().getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT;
        return (int)(scale * dp);
    }

    public static Point getScreenSize(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Point size = new Point();
        size.y = dm.heightPixels;
        size.x = dm.widthPixels;
        return size;
    }

    public static int[] getScreenPixelSize(Context context) {
        return new int[]{
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels
        };
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the resource is not found, so the height falls back to 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
    
    public static void setTransparentStatusBar(final Activity activity) {
        // Below API 23 the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Layout-fullscreen lets content draw under the status bar, which is then made fully
            // transparent while the navigation bar is set to opaque black.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
            window.setNavigationBarColor(0xff000000);
        }
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static void tileBackground(View view) {
        Drawable background = view.getBackground();

        if (background != null && (background instanceof BitmapDrawable)) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) background;

            // mutate gives this view its own drawable state, so the tile-mode change does not
            // reach other views sharing the same loaded drawable.
            bmpDrawable.mutate();

            bmpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    public static GradientDrawable createRoundedDrawable(int colorARGB, int dpRadius, int alpha) {
        GradientDrawable bg = new GradientDrawable();

        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(UiUtils.dpToPx(dpRadius, BaseApplication.getInstance()));
        bg.setColor(colorARGB);
        // alpha runs from 0 to 255 and scales the fill; the 26 used by the callers here is about a
        // tenth of full opacity.
        bg.setAlpha(alpha);

        return bg;
    }

    public static GradientDrawable createDefaultRoundedDrawable() {
        return createRoundedDrawable(appThemeColor, 14, 26);
    }

    public static Drawable createSelectorDrawable(int normalColor, int pressedColor, int disableColor) {
        GradientDrawable normal = createRoundedDrawable(normalColor, 9, 26);
        GradientDrawable pressed = createRoundedDrawable(pressedColor, 9, 26);
        GradientDrawable disable = createRoundedDrawable(disableColor, 9, 26);

        StateListDrawable states = new StateListDrawable();

        // States are matched in order and the first match wins: disabled comes first so a disabled
        // view never shows the pressed look, and the empty set comes last because it matches
        // everything.
        states.addState(new int[] {-android.R.attr.state_enabled}, disable);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);

        return states;
    }
}
