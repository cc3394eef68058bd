package com.prirarix.whistle.module.notice.view;

import android.content.Context;
import android.view.View;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;

final class NoticePublishActivity$18$1 implements Runnable {
    final NoticePublishActivity$18 listener;
    NoticePublishActivity$18$1(NoticePublishActivity$18 listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        // When the keyboard opens and focus is not on the first input, the content panel is
        // scrolled up toward the top, offset by the status bar and a 56dp bar.
        if (listener.activity.getCurrentFocus() != null && listener.activity.getCurrentFocus() != listener.activity.inputViews[0]) {
            listener.activity.contentPanel.getLocationOnScreen(listener.location);
            listener.activity.pendingState = listener.location[1] - DisplayUtils.getStatusBarHeight((Context) listener.activity.context) - UiUtils.dpToPx(listener.activity.context, 56.0F);
            // No scroll is made when the panel already sits at or above that line.
            if (listener.activity.pendingState > 0) {
                listener.activity.scrollView.smoothScrollBy(0, listener.activity.pendingState);
            }
        }
        listener.activity.hideInputButton.setVisibility(View.VISIBLE);
    }
}
