/*
 * Shows a full-screen popup listing phone numbers, each with its own icon, and opens the system
 * dialer for the number tapped. showCallPopup hides the soft keyboard, inflates one row per
 * number, and closes the popup on a row tap, on the cancel button or on a tap on the surrounding
 * panel. dial sends an ACTION_DIAL intent with a tel: URI, which fills in the dialer without
 * placing the call.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirarix.whistle.R;

import java.util.List;

public final class DialHelper {

    /**
     * numbers and drawableIds are paired by index, so drawableIds needs at least as many entries
     * as numbers.
     */
    public static void showCallPopup(final Activity context, List<String> numbers, List<Integer> drawableIds) {

        WhistleUtils.hideSoftInput(context);

        View layout = View.inflate(context, R.layout.popup_call_list, null);
        // -1 is MATCH_PARENT for width and height; the 0x8c alpha (about 55%) black background
        // dims the screen beneath.
        final PopupWindow popupWindow = new PopupWindow(layout, -1, -1);// 宽高
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x8c000000));
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Outside-touchable plus a background drawable lets a touch outside the popup dismiss it;
        // focusable lets it take key events such as back.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        LinearLayout numberContainer = (LinearLayout) layout.findViewById(R.id.ll_call_popup_list_content);

        for (int i = 0; i < numbers.size(); i++) {
            final String number = numbers.get(i);
            View numView = View.inflate(context, R.layout.item_call_popup, null);
            numView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    dial(context, number);
                }
            });
            TextView numText = (TextView) numView.findViewById(R.id.item_call_popup_number);
            numText.setCompoundDrawablePadding(DisplayUtils.dpToPx(4.0F, context));
            Drawable dr = context.getResources().getDrawable(drawableIds.get(i));
            
            // setCompoundDrawables draws nothing without bounds, so the icon's minimum size is set
            // explicitly.
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            numText.setCompoundDrawables(dr,null, null, null);
            numText.setText(numbers.get(i));
            numberContainer.addView(numView);
        }

        // Shown at the bottom of the decor view; with full-size dimensions the popup covers the
        // whole window.
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        popupWindow.update();

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        };
        layout.findViewById(R.id.popup_call_btn_cancel).setOnClickListener(clickListener);

        /*点击外部面板关闭*/
        layout.findViewById(R.id.popup_window_panel).setOnClickListener(clickListener);

    }

    public static void dial(Activity context, String number) {
        context.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + number)));

    }

}
