/*
 * Gives EaseUI's notifier the text and target of a chat notification. The title is the sender's
 * name from the app's cached users, or the app name if there is none. The launch intent opens
 * ChatActivity on the conversation and reuses getTitle for its "name" extra.
 */
package com.prirarix.whistle.common.utils;

import android.content.Intent;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.module.chat.view.ChatActivity;

/**
 * The notification of a chat message: the sender's name and the message digest; tapping it
 * opens the conversation.
 */
public final class ChatNotificationInfoProvider implements EaseNotifier.EaseNotificationInfoProvider {
    final ChatHelper chatHelper;
    final WhistleApplication application;

    public ChatNotificationInfoProvider(ChatHelper chatHelper, WhistleApplication application) {
        this.chatHelper = chatHelper;
        this.application = application;
    }

    @Override
    public String getTitle(EMMessage message) {
        // getFrom is the sender even in a group, so a group notification shows the member's name,
        // not the group's.
        UserBean sender = application.noticeManagerRef.getCachedUser(message.getFrom());
        return sender == null ? application.getString(R.string.app_name) : sender.getName();
    }

    @Override
    public String getDisplayedText(EMMessage message) {
        return EaseCommonUtils.getMessageDigest(message, application);
    }

    @Override
    public Intent getLaunchIntent(EMMessage message) {
        // In a group chat the conversation id is the message's recipient, which is the group;
        // otherwise it is the sender. chatType 2 marks a group and 1 a single chat.
        boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        Intent intent = new Intent(application, ChatActivity.class);
        intent.putExtra("uid", group ? message.getTo() : message.getFrom());
        intent.putExtra("chatType", group ? 2 : 1);
        intent.putExtra("name", getTitle(message));
        // The intent is started from the application context, outside any activity task, so it
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
