/*
 * Handles received and recalled chat messages from the SDK. Received messages are notified through
 * EaseUI's notifier only while the app is in the background. Both received and recalled messages
 * broadcast an unread-changed action so listeners recount. Command, read, delivered and changed
 * events do nothing.
 */
package com.prirarix.whistle.common.utils;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.app.WhistleApplication;

import java.util.List;

/**
 * New chat messages: the unread counts are refreshed, and while the app is in the background
 * each message is notified.
 */
public final class ChatMessageListener implements EMMessageListener {
    final ChatHelper chatHelper;
    final WhistleApplication application;
    final EaseUI easeUI;

    public ChatMessageListener(ChatHelper chatHelper, WhistleApplication application, EaseUI easeUI) {
        this.chatHelper = chatHelper;
        this.application = application;
        this.easeUI = easeUI;
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        // In the foreground no notification is raised, but the broadcast below is sent either way.
        if (CommonUtils.isAppInBackground(application)) {
            for (EMMessage message : messages) {
                easeUI.getNotifier().onNewMsg(message);
            }
        }
        // Sent once per batch, not once per message.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {
    }

    @Override
    public void onMessageRecalled(List<EMMessage> messages) {
        // A recall can change an unread count, so the same broadcast as on receipt is sent.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
    }
}
