package com.prirarix.whistle.module.chat.view;

import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUtils;
import com.prirarix.baselib.util.BroadcastUtils;

/**
 * Work-handler task that fetches the group from the server, off the main thread.
 */
final class ChatActivity$5 implements Runnable {
    final ChatActivity activity;
    final EMGroup group;

    ChatActivity$5(ChatActivity activity, EMGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void run() {
        EMGroup emGroup2 = EaseUtils.getGroupFromServer(activity.chatJid);
        // A reference comparison with the cached group: any new object, or null, sends the refresh
        // broadcast.
        if (group != emGroup2) {
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_fetch_group_info_succeed");
        }
    }
}
