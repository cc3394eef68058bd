/*
 * Turns the chat SDK's group callbacks for removal and dissolution into app broadcasts that carry
 * the group's id and name. Both callbacks go through sendGroupBroadcast and differ only in the
 * action string.
 */
package com.prirarix.whistle.common.utils;

import android.os.Bundle;

import com.hyphenate.EMGroupChangeListener;
import com.prirarix.baselib.util.BroadcastUtils;

/**
 * Tells the chat screens when the user leaves a group, by removal or because it was dissolved.
 */
public final class ChatGroupChangeListener implements EMGroupChangeListener {
    final ChatHelper chatHelper;

    public ChatGroupChangeListener(ChatHelper chatHelper) {
        this.chatHelper = chatHelper;
    }

    @Override
    public void onUserRemoved(String groupId, String groupName) {
        sendGroupBroadcast("com.prirarix.whistle.action_emgroup_user_removed", groupId, groupName);
    }

    @Override
    public void onGroupDestroyed(String groupId, String groupName) {
        sendGroupBroadcast("com.prirarix.whistle.action_emgroup_destroy", groupId, groupName);
    }

    /**
     * Receivers read the extras under the keys "groupId" and "groupName".
     */
    private static void sendGroupBroadcast(String action, String groupId, String groupName) {
        Bundle extras = new Bundle();
        extras.putString("groupId", groupId);
        extras.putString("groupName", groupName);
        BroadcastUtils.sendBroadcast(action, extras);
    }
}
