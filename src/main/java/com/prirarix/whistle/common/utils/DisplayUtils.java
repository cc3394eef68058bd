/*
 * Static helpers for screen metrics, unit conversion, text highlighting, keyboard detection,
 * system-bar styling, popups and dialogs, height animations and view snapshots. Each method works
 * only on its own arguments, except captureView, which reuses one static Canvas under a lock.
 * expandView and collapseView both go through animateHeight, which drives a view's layout height.
 * captureView relies on createBitmapSafely to retry once after an out-of-memory error.
 * showDeletePopup reads the title bar height from its context, so that context has to be an
 * IphoneTitleBarActivity.
 */
package com.prirarix.whistle.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.AnanProgressBar;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;

import java.lang.reflect.Field;

@SuppressWarnings("unused")
public final class DisplayUtils {

    private static final float systemDensity = Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F;

    /**
     * Converts dp to whole pixels using the context's densityDpi over the 160 dpi baseline, and
     * drops the fraction: 10 dp at 480 dpi gives 30 px, while 1.5 dp at 420 dpi gives 3.9375 and
     * so 3 px.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * 获取屏幕尺寸
     * @return Point 宽高为Point.x, Point.y
     */
    public static Point getScreenSize(Activity activity) {
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        Point screen = new Point();
        screen.y = display.heightPixels;
        screen.x = display.widthPixels;
        return screen;
    }

    /**
     * Reads the same default display metrics as getScreenSize, but through the context's window
     * service, so any Context works and not only an Activity.
     */
    public static int getScreenHeight(Context ctx) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }


    public static int getScreenWidth(Context ctx) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }


    /**
     * 获取View中心坐标点
     */
    public static Point getViewCenter(View view) {
        // Adds half the view's measured size to its on-screen location, so the result only means
        // something after a measure pass; e.g. location (100, 200) with size 50 x 40 gives (125,
        // 220).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0] + view.getMeasuredWidth() / 2;
        int y = location[1] + view.getMeasuredHeight() / 2;
        return new Point(x, y);
    }


    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it is not
        // defined, and the method then returns 0.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * 高亮显示指定的文字
     */

    public static CharSequence highlightText(Context context, String src, String targetText) {
        // If either src or targetText is null or empty, src is returned as it is, with no spans.
        CharSequence text = src;
        if (!TextUtils.isEmpty(targetText) && !TextUtils.isEmpty(src)) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(src);
            // Each search resumes after the end of the previous match, so matches never overlap:
            // in "aaaa" with target "aa" the ranges 0-2 and 2-4 are coloured, while in "aaa" only
            // 0-2 is.
            for (int start = src.indexOf(targetText); start != -1; start = src.indexOf(targetText, start
                    + targetText.length())) {
                int end = start + targetText.length();
                // A new span object is made for each match, because setting the same span instance
                // again would move it instead of adding a second range.
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.app_theme_color));
                stringBuilder.setSpan(colorSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text = stringBuilder;
        }
        return text;
    }

    public static boolean isKeyboardShown(View rootView) {
        final int SOFT_KEYBOARD_MIN_HEIGHT = 100;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        /* heightDiff = rootView height - status bar height (r.top) - visible frame height (r.bottom - r.top) */
        int heightDiff = rootView.getBottom() - r.bottom;

        // Compares how far the root view's bottom lies below the bottom of the visible frame with
        // 100 dp in pixels; at density 3 the threshold is 300 px, so an 800 px gap counts as a
        // keyboard and a 126 px gap does not.
        boolean isKeyboardShown = heightDiff > SOFT_KEYBOARD_MIN_HEIGHT * dm.density;
        return isKeyboardShown;
    }

    /**
     * 列表分割线边距
     */
    public static int getListDividerMargin(Context context) {
        // Adds 0.5 before the int cast so the pixel dimension is rounded to the nearest value:
        // 15.6 becomes 16 and 15.4 becomes 15.
        return (int) (context.getResources().getDimension(
                R.dimen.list_divider_margin) + 0.5);
    }


    public static int parseColor(String colorString) {
        // Shorthand "#rgb" or "#argb" strings are widened by doubling each digit, e.g. "#f0c"
        // becomes "#ff00cc", because Color.parseColor only reads hex in 6 or 8 digit form. Any
        // other string is passed on unchanged, and Color.parseColor throws
        // IllegalArgumentException on input it cannot read. colorString must not be null.
        if (colorString.startsWith("#") && (colorString.length() == 4 || colorString.length() == 5)) {
            char[] address = new char[colorString.length() - 1];
            colorString.getChars(1, colorString.length(), address, 0);

            StringBuilder hex = new StringBuilder();
            hex.append("#");
            for (char a : address) {
                hex.append(a).append(a);
            }
            colorString = hex.toString();
        }

        return Color.parseColor(colorString);
    }

    public static RectF newRectF(float left, float top, float right, float bottom) {
        return new RectF(left, top, right, bottom);
    }

    @TargetApi(16)
    public static int getHorizontalSpacing(GridView gridView) {
        int horizontalSpacing = 0;
        // Below API 16 GridView has no public getter, so the private field is read by reflection.
        // Any failure is logged and leaves the result at 0, including a runtime class that does
        // not itself declare the field.
        if (android.os.Build.VERSION.SDK_INT<16){
            try {
                Class gridViewClass = gridView.getClass();
                Field mHorizontalSpacing = gridViewClass.getDeclaredField("mHorizontalSpacing");
                mHorizontalSpacing.setAccessible(true);
                horizontalSpacing = mHorizontalSpacing.getInt(gridView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            horizontalSpacing = gridView.getHorizontalSpacing();
        }

        return horizontalSpacing;
    }

    @TargetApi(21)
    public static void setTranslucentStatusBar(Activity activity) {
        // Only acts on API 23 and above; on older versions the window is left as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            //取消设置透明状态栏
            window.clearFlags(0x04000000);
            // Layout-fullscreen with layout-stable lets content extend under the status bar. The
            // draws-system-bar-backgrounds flag is what lets the transparent status bar colour and
            // the black navigation bar colour take effect.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            //设置NAV为黑色
            window.setNavigationBarColor(Color.BLACK);
        }
    }


    public static AnanProgressBar createLoadingBar(Context context) {
        final AnanProgressBar progressBar = new AnanProgressBar(context);
        progressBar.init();
        progressBar.setHintText(R.string.pull_up_more);
        progressBar.setBackgroundResource(R.color.act_bg);
        return progressBar;
    }

    public static void showDeletePopup(final Context context, final View anchorView,
                                         final View.OnClickListener listener) {
        int locations[] = new int[2];
        // The anchor's window coordinates are used both for horizontal centring and for the title
        // bar check below.
        anchorView.getLocationInWindow(locations);

        final PopupWindow popupWindow = new PopupWindow();
        final View deleteView = View.inflate(context, R.layout.system_message_delete_pop_view, null);

        ((TextView) deleteView.findViewById(R.id.popup_delete)).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(v);

                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                    }
                });

        // Measuring with unspecified specs before the popup is shown gives the content the
        // measured width and height that the offsets below need.
        deleteView.measure(0, 0);

        popupWindow.setContentView(deleteView);
        popupWindow.setWindowLayoutMode(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The popup has a transparent background, accepts outside touches and is not focusable, so
        // it does not take key focus from the screen beneath it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);

        // Centres the popup horizontally over the anchor and places its bottom edge at the
        // anchor's top: an anchor at x 300 that is 100 wide, with a popup 120 wide, gives x 290.
        int x = locations[0] - deleteView.getMeasuredWidth() / 2 + anchorView.getMeasuredWidth() / 2;
        int y = locations[1] - deleteView.getMeasuredHeight();

        // If the anchor's top is above the bottom of the title bar plus status bar, the popup is
        // pushed down so its bottom sits on that line: title 150 plus status 60 gives 210, and a
        // popup 80 high then gets y 130. This cast throws ClassCastException unless the context is
        // an IphoneTitleBarActivity.
        if (locations[1] < (((IphoneTitleBarActivity)context).getTitleHeight() + getStatusBarHeight(context))) {

            y = (((IphoneTitleBarActivity)context).getTitleHeight() + getStatusBarHeight(context)) - deleteView.getMeasuredHeight();
        }

        // The x and y offsets are measured from the top-left of the window that holds the anchor's
        // parent.
        popupWindow.showAtLocation((View)anchorView.getParent(), Gravity.LEFT
                | Gravity.TOP, x, y);

    }

    public static void confirmAppDelete(Context context, String appName, final View.OnClickListener listener) {
        showAppDialog(context, false, appName, listener);
    }

    public static void confirmAppDisable(Context context, String appName, final View.OnClickListener listener) {
        showAppDialog(context, true, appName, listener);
    }

    /**
     * Both public confirm methods end up here. Only the disable path sends the broadcast with the
     * app name, and it sends it before the dialog appears. The listener may be null, and then
     * nothing extra runs when the button is pressed.
     */
    private static void showAppDialog(Context context, boolean disable, String appName, final View.OnClickListener listener) {
        if (disable) {
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_app_disable", appName);
        }

        WhistleUtils.showSingleButtonDialog(context, R.string.tips, R.string.tips_app_delete_from_ms, R.string.ok,
                false, new ContinuousClickListener() {

                    @Override
                    public void onContinuousClick(View v) {
                        if(listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
    }

    //获取contentView的方法
    public static View getContentView(Activity activity) {
        return activity
                .findViewById(android.R.id.content);
    }

    public static void expandView(final View v,
                                    int targetHeight) {
        // The view is made visible first so that the animation from height 0 is drawn; no duration
        // is set, so the animator's default is used.
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = animateHeight(v, 0, targetHeight);
        animator.start();
    }

    /**
     * Animates from the current laid-out height down to 0 and sets GONE only at the end, so the
     * view keeps its place in layout while it shrinks. The layout height stays at 0 afterwards, so
     * a later expandView must be given the target height again.
     */
    public static void collapseView(final View v) {
        ValueAnimator animator = animateHeight(v, v.getHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * On each frame the animated int is written into the view's layout params, and the params are
     * set again to trigger a new layout. The view must already have layout params, or
     * params.height throws NullPointerException.
     */
    private static ValueAnimator animateHeight(final View v, int fromHeight, int toHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = value;
                v.setLayoutParams(params);
            }
        });
        return animator;
    }

    //隐藏导航栏,API 19及以上同时隐藏状态栏并进入沉浸模式
    public static void setLightStatusBar(Window window) {
        // These flags replace the decor view's whole system UI visibility instead of adding to it.
        // Because the immersive flag used is not the sticky variant, the hidden bars come back
        // when the user swipes in from an edge.
        window.getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= 19
                ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Shared by every captureView call; the lock in captureView keeps only one snapshot bitmap
     * bound to it at a time.
     */
    private static final Canvas drawCanvas = new Canvas();

    public static Bitmap captureView(View view) {
        // An ImageView holding a BitmapDrawable returns that drawable's bitmap and nothing is
        // drawn, so the result shows the image without the view's padding or background.
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }

        // A view with zero width or height, such as one not yet laid out, makes
        // Bitmap.createBitmap throw IllegalArgumentException, which is not caught here. An
        // out-of-memory failure that outlasts the retry gives null instead.
        view.clearFocus();
        Bitmap snapshot = createBitmapSafely(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888, 1);
        if (null != snapshot) {
            synchronized (drawCanvas) {
                Canvas canvas = drawCanvas;
                // The bitmap is detached after drawing so the shared canvas does not keep a
                // reference to the snapshot.
                canvas.setBitmap(snapshot);
                view.draw(drawCanvas);
                canvas.setBitmap(null);
            }
        }
        return snapshot;
    }

    private static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
        // Each OutOfMemoryError is logged. While retryCount is above 0, a garbage collection is
        // requested and the allocation is tried again, so captureView's count of 1 allows two
        // attempts before null is returned.
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            Log.e("Tools :", "OutOfMemoryError :", e);
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
            return null;
        }
    }

    /**
     * Returns the content view's top edge relative to its parent, which is 0 until layout has run.
     */
    public static int getContentTop(Activity activity) {
        Window window = activity.getWindow();
        View v = window.findViewById(Window.ID_ANDROID_CONTENT);
        return v.getTop();
    }
}
