/*
 * Static helpers that inflate a guide layout into a PopupWindow and show it right away, either as
 * a wrap-content drop-down under an anchor view or as a full-screen overlay centred on an
 * activity. Neither helper returns the popup, so it is closed by outside touches or, for the
 * full-screen guide, by its button.
 */
package com.prirarix.baselib.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.prirarix.baselib.R;

/**
 * 引导用户使用一些功能的popupWindow
 */

public final class PopupGuide {
    /**
     * Public aliases for three guide background drawables.
     */
    public static final int MAIN_GUIDE_BG = R.drawable.bg_popup_guide_main;
    public static final int CHAT_GUIDE_BG = R.drawable.bg_popup_guide_chat;
    public static final int NOTICE_GUIDE_BG = R.drawable.bg_popup_guide_notice;

    public static void showGuideDropDown(Context context, View dropDownTarget, @DrawableRes int iconId, int offsetY) {
        showGuideDropDown(context, dropDownTarget, iconId, offsetY, null);
    }

    public static void showGuideDropDown(Context context, View dropDownTarget, @DrawableRes int iconId, int offsetY, PopupWindow.OnDismissListener popupDismissListener) {
        View popupRoot = View.inflate(context, R.layout.popup_user_guide, null);
        ImageView iconView = (ImageView) popupRoot.findViewById(R.id.iv_popup_user_guide);
        iconView.setImageResource(iconId);

        // The popup is created at MATCH_PARENT and then narrowed to WRAP_CONTENT before showing,
        // so the drop-down takes the size of the inflated icon layout.
        PopupWindow popupWindow = new PopupWindow(popupRoot, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(0);
        popupWindow.setOutsideTouchable(true); //可被外部点击消失
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // offsetY moves the popup vertically from its default place below dropDownTarget; the x
        // offset is fixed at 0.
        popupWindow.showAsDropDown(dropDownTarget, 0, offsetY);
        // The dismiss listener is attached after showing and only when one is given; the
        // four-argument overload passes null.
        if (popupDismissListener != null) {
            popupWindow.setOnDismissListener(popupDismissListener);
        }
        popupWindow.update();
    }

    public static void showMyAppGuide(Activity activity, final OnKnowClickListener listener) {
        View root = View.inflate(activity, R.layout.popup_user_guide_my_app, null);
        PopupWindow popupWindow = new PopupWindow(root, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(0);
        popupWindow.setOutsideTouchable(true); //可被外部点击消失
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.update();

        final PopupWindow finalPopupWindow = popupWindow;
        // The popup is dismissed before listener.onKnowClick runs; listener is not null-checked,
        // so a null listener throws on the button tap.
        root.findViewById(R.id.iv_btn_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalPopupWindow.dismiss();
                listener.onKnowClick();
            }
        });
    }

    public interface OnKnowClickListener {
        void onKnowClick();
    }
}
