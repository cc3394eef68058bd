/*
 * Gives EaseUI the nickname of a chat user from the app's cached user records.
 */
package com.prirarix.whistle.common.utils;

import com.hyphenate.easeui.controller.EaseUI;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;

/**
 * Names chat users by the user records the app keeps.
 */
public final class ChatUserProfileProvider implements EaseUI.EaseUserProfileProvider {
    final ChatHelper chatHelper;

    public ChatUserProfileProvider(ChatHelper chatHelper) {
        this.chatHelper = chatHelper;
    }

    @Override
    public String getUserNick(String username) {
        UserBean user = WhistleApplication.getInstance2().noticeManagerRef.getCachedUser(username);
        // Null when no cached record exists for the username.
        return user == null ? null : user.getName();
    }
}
