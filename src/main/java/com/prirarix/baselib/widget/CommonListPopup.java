/*
 * Builds and immediately shows a full-screen PopupWindow over the given activity, with an optional
 * title and a menu panel holding one tappable text row per entry in texts. Each row runs the
 * listener at the same index and then dismisses the popup, while taps on the backdrop or the
 * cancel panel only dismiss it. After showing, the constructor measures the menu panel and
 * animates its bottom margin from minus its height up to zero, so the panel slides up from the
 * bottom edge. The popup is the only state used afterward, through setOnDismissListener.
 */
package com.prirarix.baselib.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.UiUtils;

import java.util.List;

/**
 * 弹出列表的对话框底部弹出
 */

public final class CommonListPopup {
    private Context context;
    private LinearLayout popupPanel;
    PopupWindow popupWindow;
    View menuPanel;
    private View cancelPanel;
    int panelHeight;
    boolean clickInProgress = false;
    private View rootView;

    public CommonListPopup(Activity activity, List<String> texts, List<View.OnClickListener> clickListener) {
        this(activity, "", texts, clickListener);
    }

    public CommonListPopup(Activity activity, String title, List<String> texts, List<View.OnClickListener> clickListener) {
        context = activity;

        rootView = LayoutInflater.from(activity).inflate(R.layout.popup_layout_common_list, null);

        //初始化标题，如果标题为空，就隐藏掉整个标题
        TextView popup_list_common_title_TV = (TextView) rootView.findViewById(R.id.popup_list_common_title);
        // TextUtils.isEmpty is true for both null and "", so the two-argument constructor, which
        // passes "", always hides the title and its divider.
        int isTitleVisible = TextUtils.isEmpty(title) == true ? View.GONE : View.VISIBLE;
        popup_list_common_title_TV.setVisibility(isTitleVisible);
        popup_list_common_title_TV.setText(title);

        //title 下面的分割线
        rootView.findViewById(R.id.view_title_divider).setVisibility(isTitleVisible);

        menuPanel = rootView.findViewById(R.id.menu_panel);

        popupPanel = (LinearLayout) rootView.findViewById(R.id.popup_panel);
        // The loop is driven by texts, so clickListener must have at least texts.size() entries or
        // get(index) throws IndexOutOfBoundsException; null entries are allowed and their rows
        // only dismiss the popup.
        for (int index = 0; index < texts.size(); index++) {

            String current_text = texts.get(index);
            View.OnClickListener tempListener = clickListener.get(index);

            LinearLayout popupPanel = this.popupPanel;

            final TextView item = new TextView(context);
            item.setText(current_text);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 44));

            item.setBackgroundResource(R.drawable.dialog_center_bg);
            item.setTextColor(context.getResources().getColorStateList(R.color.text_color_50));
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            item.setGravity(Gravity.CENTER);
            layoutParams.leftMargin = UiUtils.dpToPx(16,context);
            layoutParams.rightMargin = UiUtils.dpToPx(16,context);
            item.setLayoutParams(layoutParams);

            // The caller's listener receives the row TextView, and the popup is dismissed after it
            // returns, also when that listener is null.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tempListener != null) {
                        tempListener.onClick(item);
                    }

                    //点击消失弹窗
                    popupWindow.dismiss();
                    clickInProgress = false;
                }
            });

            popupPanel.addView(item);

            // A 1-pixel divider with the same 16dp side margins follows every row, including the
            // last one.
            View view = new View(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.leftMargin = UiUtils.dpToPx(16,context);
            lp.rightMargin = UiUtils.dpToPx(16,context);
            view.setLayoutParams(lp);
            view.setBackgroundResource(R.color.divider_color);

            this.popupPanel.addView(view);
        }

        // MATCH_PARENT in both directions makes rootView cover the whole window, so its click
        // handler below dismisses the popup on taps that miss the menu.
        popupWindow = new PopupWindow(rootView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x8C000000));
        // Style 0 turns off the window's own enter and exit animation; the slide-up comes from the
        // ValueAnimator below instead.
        popupWindow.setAnimationStyle(0);
        popupWindow.setOutsideTouchable(true); //可被外部点击消失
        popupWindow.setFocusable(true);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        cancelPanel = rootView.findViewById(R.id.cancel_panel);
        cancelPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The popup is shown from the constructor, so creating an instance is enough to display
        // it, and a dismiss listener can only be attached afterward.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        popupWindow.update();

        // measure(0, 0) passes UNSPECIFIED specs, so panelHeight is the panel's natural content
        // height, not a height limited by the screen.
        menuPanel.measure(0, 0);
        panelHeight = menuPanel.getMeasuredHeight();


        // Translate animation for the menu panel
        final RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menuPanel.getLayoutParams();
        menuParams.bottomMargin = -panelHeight;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Over 200 ms the margin rises from -panelHeight to 0; for example, with
                // panelHeight 300 and progress 0.5 it is -300 + 150 = -150. Reapplying the params
                // each frame triggers the relayout that moves the panel.
                menuParams.bottomMargin = (int) (-panelHeight + progress * panelHeight);
                menuPanel.setLayoutParams(menuParams);
            }
        });
        animator.start();

    }

    /**
     * Forwards to the popup created in the constructor, so the listener fires whichever path
     * dismisses it.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }
}
