/*
 * Base activity that folds shared setup into the lifecycle. onCreate fills route fields, then runs
 * the window tweaks, the beforeSetContentView hook and the enter transition, and registers the
 * close receiver. Every setContentView overload then styles the status bar and clears the decor
 * background. Subclasses change behaviour by overriding getAnimType, isFullScreenEnable and
 * shouldCloseByBroadcast. Resume and pause record resume state, the top activity and analytics
 * sessions, and an optional touch hook hides the keyboard when a tap lands outside the focused
 * EditText.
 */
package com.prirarix.baselib.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.R;
import com.prirarix.baselib.listener.ActivityListener;
import com.prirarix.baselib.listener.CloseMySelfReceiver;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.FileLogger;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity<V extends BaseView2, T extends BasePresenter2<V>> extends BaseMvpActivity<V, T> implements ActivityListener {
    /**
     * These values pick a transition pair in showEnterAnimation and showExitAnimation; if
     * getAnimType returns any other value, the platform default transition is kept.
     */
    public static final int ANIM_BOTTOM_IN = 1;
    public static final int ANIM_RIGHT_IN = 2;
    public static final int ANIM_ALPHA_IN = 3;

    public Context context;
    public BaseApplication baseApp;
    /**
     * Built with this activity as its argument. It is registered in onCreate and unregistered in
     * onDestroy only when shouldCloseByBroadcast returns true, so an override must give the same
     * answer at both points.
     */
    private CloseMySelfReceiver closeReceiver = new CloseMySelfReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onResume and dispatchTouchEvent read baseApp later. The cast throws ClassCastException
        // unless the application class is a BaseApplication.
        baseApp = ((BaseApplication) getApplicationContext());
        context = this;
        // ARouter fills this activity's injected fields from the launching intent before any
        // superclass or subclass setup reads them.
        ARouter.getInstance().inject(this);
        super.onCreate(savedInstanceState);
        // setFlags with the same value as flag and mask turns fullscreen on without touching other
        // window flags.
        if (isFullScreenEnable()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setNavigationBarColor(0xFF000000);
        }
        // requestWindowFeature throws if it runs after content is added, so the no-title request
        // must come here. That is before any subclass calls setContentView after super.onCreate.
        beforeSetContentView();
        // Calling overridePendingTransition during onCreate sets the animation used for opening
        // this activity.
        showEnterAnimation();

        if (shouldCloseByBroadcast()) {
            BroadcastUtils.registerReceiver(closeReceiver, "com.prirarix.whistle.close_myself");
        }
    }

    /**
     * The return type is inferred from the assignment target, so a mismatched target type fails
     * with ClassCastException where the result is used.
     */
    public <I extends View> I $(int id) {
        return super.findViewById(id);
    }

    protected boolean isFullScreenEnable() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shouldCloseByBroadcast()) {
            BroadcastUtils.unregisterReceiver(closeReceiver);
        }
    }

    @Override
    public void finish() {
        // The exit transition is requested right after finish so that it replaces the default
        // closing animation.
        super.finish();
        showExitAnimation();
    }

    protected void smoothSwitchScreen() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setStatusBar();
        // Removes the window background drawable, so each content layout must paint its own
        // background.
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setStatusBar();
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setStatusBar();
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    /**
     * API 23 and up gets a translucent status bar. Older versions get the app status bar colour
     * resource instead.
     */
    protected void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setStatusBarTranslucent(this, true);
        } else {
            StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.app_statusbar_bg_color), 178);
        }
    }

    protected void beforeSetContentView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * RIGHT_IN slides this activity in from the right while the previous one slides left. For
     * BOTTOM_IN and ALPHA_IN the 0 means the outgoing activity gets no animation.
     */
    protected void showEnterAnimation() {
        if (getAnimType() == ANIM_RIGHT_IN) {
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else if (getAnimType() == ANIM_BOTTOM_IN) {
            overridePendingTransition(R.anim.act_bottom_in, 0);
        } else if (getAnimType() == ANIM_ALPHA_IN) {
            overridePendingTransition(R.anim.act_alpha_in, 0);
        }
    }

    /**
     * Mirrors showEnterAnimation, so getAnimType must return the same value on entry and exit for
     * the two animations to pair up.
     */
    protected void showExitAnimation() {
        if (getAnimType() == ANIM_RIGHT_IN) {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else if (getAnimType() == ANIM_BOTTOM_IN) {
            overridePendingTransition(0, R.anim.act_bottom_out);
        } else if (getAnimType() == ANIM_ALPHA_IN) {
            overridePendingTransition(0, R.anim.act_alpha_out);
        }
    }

    protected int getAnimType() {
        return ANIM_RIGHT_IN;
    }

    protected boolean shouldCloseByBroadcast() {
        return true;
    }

    protected boolean checkStatusBarWhileLifecycleChanged() {
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isResume is true only between onResume and the next onPause.
        isResume = false;
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Records the most recently resumed BaseActivity on the application object.
        baseApp.topActivity = this;
        // Pairs with MobclickAgent.onPause in onPause so the analytics library can measure the
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        isResume = false;
    }

    private boolean isResume = false;

    public boolean isAlreadyResumed() {
        return isResume;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, PreferenceManager.OnActivityResultListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
        super.startActivityForResult(intent, requestCode);
    }

    private PreferenceManager.OnActivityResultListener listener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileLogger.debug("caca", "onActivityResult llllll");
        // The stored listener receives every result, whatever its request code, so it must check
        // requestCode itself. It runs before the superclass handler.
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the garbage collector finalizes the instance, so leaked activities can be
        // spotted by a missing line.
        FileLogger.debug("MemoryAnalysis", "Activity " + getClass().getSimpleName() + " is recycled");
    }

    @Override
    public T initPresenter() {
        return null;
    }

    /**
     * Off by default; setHideIMEWithoutEt turns on the keyboard-hiding logic in
     * dispatchTouchEvent.
     */
    private boolean isHideIMEWithoutEt;

    /**
     * 设置点击非输入框区域时关闭键盘
     */
    public void setHideIMEWithoutEt(boolean fold) {
        isHideIMEWithoutEt = fold;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isHideIMEWithoutEt) {
            // Only the initial ACTION_DOWN is checked, and only when isShouldHideInput finds the
            // focused view is an EditText and the touch lies outside it.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                final View v = getCurrentFocus();
                if (isShouldHideInput(v, ev)) {
                    // The 100 ms delay lets the touch be dispatched first, so a tap on another
                    // EditText has time to move focus before the runnable checks it.
                    baseApp.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View focused = getCurrentFocus();
                            // If the tap moved focus to a different EditText, the keyboard stays
                            // up for that field.
                            if (focused != v && focused instanceof EditText) {
                                return;
                            }
                            //将焦点移到内容view上
                            View content = findViewById(android.R.id.content);
                            // Making the root content view focusable lets it take focus away from
                            // the EditText. The keyboard is then hidden with the window token of
                            // whatever now holds focus.
                            content.setFocusable(true);
                            content.setFocusableInTouchMode(true);
                            content.requestFocus();

                            Context context = BaseActivity.this;
                            InputMethodManager inputMethodManager = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (context != null
                                    && context instanceof Activity) {
                                View v = ((Activity) context)
                                        .getCurrentFocus();
                                if (v != null
                                        && inputMethodManager.isActive()) {
                                    inputMethodManager
                                            .hideSoftInputFromWindow(
                                                    v.getWindowToken(),
                                                    0);
                                }
                            }
                        }
                    }, 100);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断点击位置是否在当前输入框之外
     */
    public boolean isShouldHideInput(View v, MotionEvent ev) {
        // Returns false for a null or non-EditText view. Example: an EditText at window position
        // (20, 300) of size 200x50 gives left 20, right 220, top 300, bottom 350. A touch at (100,
        // 320) is inside and gives false; a touch at (100, 400) gives true. The comparisons are
        // strict, so a touch exactly on an edge counts as outside.
        boolean result = false;
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top
                    && ev.getY() < bottom) {

            } else {
                result = true;
            }
        }
        return result;
    }

}
