/*
 * Base activity that gives every screen the same window setup, status bar style, enter/exit
 * transitions and close-broadcast receiver, and records the resumed activity and analytics
 * pause/resume. onCreate either does this setup or finishes at once when the application state
 * asks activities to finish; the disclaimer screen is exempt. Each setContentView overload
 * reapplies the status bar style after the content is set, and finish() plays the exit transition
 * that mirrors the enter one chosen by getAnimType(). It can also forward activity results to one
 * stored listener and hide the keyboard when a touch lands outside the focused EditText.
 */
package com.prirarix.whistle.common.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.listener.ActivityCallbacks;
import com.prirarix.whistle.common.manager.CloseMySelfReceiver;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.module.welcome.view.DisclaimerActivity;
import com.prirarix.whistleui.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity<V extends BaseView, T extends BasePresenter<V>> extends BaseMvpActivity<V, T> implements ActivityCallbacks {
    public static final int ANIM_BOTTOM_IN = 1;
    public static final int ANIM_RIGHT_IN = 2;
    public static final int ANIM_ALPHA_IN = 3;

    public WhistleApplication application;

    /**
     * 收到关闭广播后结束当前界面
     */
    private CloseMySelfReceiver closeReceiver = new CloseMySelfReceiver(this);
    private boolean isResume = false;

    @Override
    public void onCreate(Bundle arg0) {
        application = (WhistleApplication) getApplicationContext();
        super.onCreate(arg0);
        // Setup runs when there is no app state, when finishing isn't requested, or for
        // DisclaimerActivity; otherwise the activity finishes itself at once, and because finish()
        // is overridden the exit transition still plays.
        if (application.appState == null || !application.appState.shouldFinishActivities || this instanceof DisclaimerActivity) {
            // 子类可通过isFullScreenEnable()开启全屏
            if (isFullScreenEnable()) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (Build.VERSION.SDK_INT >= 23) {
                this.getWindow().setNavigationBarColor(Color.BLACK);
            }
            beforeSetContentView();
            showEnterAnimation();
            if (shouldCloseByBroadcast()) {
                // Registered only when shouldCloseByBroadcast() is true, and onDestroy checks the
                // same method to unregister, so an override must return the same value for the
                // activity's whole life.
                BroadcastUtils.registerReceiver(closeReceiver, "com.prirarix.whistle.close_myself");
            }
        } else {
            finish();
        }
    }

    /**
     * 按id查找View，调用者不需要自己进行强制类型转换
     */
    public <I extends View> I $(int id) {
        View result = super.findViewById(id);
        // Unchecked cast: the type is inferred at the call site, so asking for the wrong view type
        // fails with ClassCastException there; an id that isn't found gives null.
        return (I) result;
    }

    /**
     * 是否全屏显示，默认否
     */
    public boolean isFullScreenEnable() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shouldCloseByBroadcast()) {
            BroadcastUtils.unregisterReceiver(closeReceiver);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to follow finish() directly to replace the default close
        // animation, so this order matters.
        showExitAnimation();
    }

    public void smoothSwitchScreen() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setStatusBar();
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setStatusBar();
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        setStatusBar();
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setLightMode(BaseActivity.this, true);
        } else {
            // Below API 23 a fixed color from app_statusbar_bg_color is applied instead of light
            // mode, with 178 passed as the last argument.
            StatusBarUtils.setColor(BaseActivity.this, getResources().getColor(R.color.app_statusbar_bg_color), 178);
        }
    }

    public void beforeSetContentView() {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void showEnterAnimation() {
        // With the default ANIM_RIGHT_IN the new screen slides in from the right while the
        // previous one leaves to the left; the bottom and alpha types animate only the incoming
        // screen, as 0 means no animation for the outgoing one.
        if (getAnimType() == ANIM_RIGHT_IN) {
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else if (getAnimType() == ANIM_BOTTOM_IN) {
            overridePendingTransition(R.anim.act_bottom_in, 0);
        } else if (getAnimType() == ANIM_ALPHA_IN) {
            overridePendingTransition(R.anim.act_alpha_in, 0);
        }
    }

    public void showExitAnimation() {
        // Mirrors showEnterAnimation: for ANIM_RIGHT_IN the returning screen comes in from the
        // left and this one leaves to the right; the other types animate only this closing screen.
        if (getAnimType() == ANIM_RIGHT_IN) {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else if (getAnimType() == ANIM_BOTTOM_IN) {
            overridePendingTransition(0, R.anim.act_bottom_out);
        } else if (getAnimType() == ANIM_ALPHA_IN) {
            overridePendingTransition(0, R.anim.act_alpha_out);
        }
    }

    public int getAnimType() {
        return ANIM_RIGHT_IN;
    }

    public boolean shouldCloseByBroadcast() {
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
    public void onPause() {
        super.onPause();
        isResume = false;
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        // Each resume makes this the application's current activity.
        application.currentActivity = this;
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also cleared in onStop, so isAlreadyResumed() reads false whenever the activity is not
        // in the foreground.
        isResume = false;
    }

    /**
     * 界面当前是否处于resume状态
     */
    public boolean isAlreadyResumed() {
        return isResume;
    }

    private PreferenceManager.OnActivityResultListener listener;

    /**
     * 启动界面并在onActivityResult时回调传入的监听器
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, PreferenceManager.OnActivityResultListener listener) {
        if (listener != null) {
            // A null listener leaves any earlier one in place, and the stored listener is not
            // cleared here, so it receives every later result whatever the request code.
            this.listener = listener;
        }
        // 继续走系统的startActivityForResult(Intent intent, int requestCode)
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("caca", "onActivityResult llllll");
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.debug("MemoryAnalysis", "Activity " + getClass().getSimpleName() + " is recycled");
    }

    @Override
    public T initPresenter() {
        return null;
    }

    private boolean isHideIMEWithoutEt;

    public void setHideIMEWithoutEt(boolean isHideIMEWithoutEt) {
        this.isHideIMEWithoutEt = isHideIMEWithoutEt;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isHideIMEWithoutEt) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    View v = getCurrentFocus();
                    // Only ACTION_DOWN is examined; the hide runs 100 ms later on the
                    // application's main handler, and the event always goes on to super so the
                    // tapped view still receives it.
                    if (isShouldHideInput(v, ev)) {
                        // 点击输入框以外的区域时延迟隐藏键盘
                        application.mainHandler.postDelayed(new HideImeRunnable(BaseActivity.this), 100);
                    }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断触摸点是否落在当前获得焦点的输入框之外
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        boolean result = false;
        // A null focus or a focused view that isn't an EditText never triggers hiding.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons make a touch on the exact border count as outside. Example: an
            // EditText at window position (40,200) sized 300x80 spans x 40–340 and y 200–280; a
            // touch at (100,250) returns false, one at (100,300) returns true.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return result;
            } else {
                return true;
            }
        }
        return result;
    }
}
