package com.prirarix.whistle.module.notice.view;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.widget.ResizeRelativeLayout;

final class NoticePublishActivity$18 implements ResizeRelativeLayout.OnResizeListener {
    final NoticePublishActivity activity;
    final int[] location;
    
    NoticePublishActivity$18(NoticePublishActivity noticepublishactivity, int[] location) {
        activity = noticepublishactivity;
        this.location = location;
    }

    @Override
    public final void onResize(int oldHeight, int newHeight) {
        // Height changes under 50dp are ignored. Growth runs the keyboard-opened handler and
        // shrink runs the keyboard-closed handler, each delayed 50ms so layout settles first.
        if (Math.abs(newHeight - oldHeight) >= UiUtils.dpToPx(activity.context, 50.0F)) {
            if (newHeight - oldHeight > 0) {
                activity.application.getMainHandler().postDelayed(new NoticePublishActivity$18$1(this), 50L);
            } else {
                activity.application.getMainHandler().postDelayed(new NoticePublishActivity$18$2(this), 50L);
            }
        }
    }
}
