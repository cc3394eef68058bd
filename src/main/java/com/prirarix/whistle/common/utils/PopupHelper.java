/*
 * Provides a reusable click listener that dismisses the PopupWindow it was built with, so any view
 * it is set on closes that popup when clicked.
 */
package com.prirarix.whistle.common.utils;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Holds the click listener that closes a popup.
 */
final public class PopupHelper {

    // 点击后关闭弹窗
    public static final class DismissClickListener implements View.OnClickListener {

        final PopupWindow window;

        public DismissClickListener(PopupWindow popupWindow) {
            this.window = popupWindow;
        }

        @Override
        public final void onClick(View v) {
            this.window.dismiss();
        }
    }
}
