package com.prirarix.whistle.common.utils;

import android.view.View;
import android.widget.PopupWindow;

// 点击后关闭弹窗
public final class PopupHelper$1 implements View.OnClickListener {

    /**
     * The popup that a click on the attached view closes.
     */
    final PopupWindow window;

    public PopupHelper$1(PopupWindow popupWindow) {
        this.window = popupWindow;
    }

    @Override
    public final void onClick(View v) {
        this.window.dismiss();
    }
}
