package com.prirarix.whistle.module.chat.view;

import com.prirarix.baselib.swipeback.SwipeBackLayout;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.ListUtils;

/**
 * Cancels pending downloads when the screen is swiped away, since swiping skips handleExit.
 */
final class ChatActivity$6 implements SwipeBackLayout.SwipeListener {
    final ChatActivity activity;

    ChatActivity$6(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipeStart() {

    }

    @Override
    public void onSwipeFinish() {
        if (!ListUtils.isEmpty(activity.callbacks)) {
            for (DownloadUtils.DownloadTask callback : activity.callbacks) {
                callback.cancel();
            }
            // Clears the list so later code sees no pending tasks. The downloading flag is left
            // unchanged.
            activity.callbacks.clear();
        }
    }
}
