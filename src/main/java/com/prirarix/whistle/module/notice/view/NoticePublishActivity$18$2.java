package com.prirarix.whistle.module.notice.view;

import android.view.View;

final class NoticePublishActivity$18$2 implements Runnable {
    final NoticePublishActivity$18 listener;
    NoticePublishActivity$18$2(NoticePublishActivity$18 listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        // Once the keyboard has closed, the input method is hidden and the hide-keyboard button is
        // removed.
        listener.activity.hideInputMethod();
        listener.activity.hideInputButton.setVisibility(View.GONE);
    }
}
