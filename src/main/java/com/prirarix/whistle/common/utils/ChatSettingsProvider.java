/*
 * Answers EaseUI's per-message notification checks from the application's IM settings.
 */
package com.prirarix.whistle.common.utils;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * Notifies chat messages by the user's settings: muted groups stay silent, sound and vibration
 * follow the switches in the settings.
 */
public final class ChatSettingsProvider implements EaseUI.EaseSettingsProvider {
    final ChatHelper chatHelper;
    final WhistleApplication application;

    public ChatSettingsProvider(ChatHelper chatHelper, WhistleApplication application) {
        this.chatHelper = chatHelper;
        this.application = application;
    }

    @Override
    public boolean isMsgNotifyAllowed(EMMessage message) {
        // Single chats are always allowed. For a group, getTo is the group id, which is checked
        // against the groups the user rejected.
        return message.getChatType() != EMMessage.ChatType.GroupChat
                || !application.imSettingManager.isGroupRejected(message.getTo());
    }

    @Override
    public boolean isMsgSoundAllowed(EMMessage message) {
        // Sound and vibration do not depend on the message; they follow the global switches only.
        return application.imSettingManager.isSoundEnabled();
    }

    @Override
    public boolean isMsgVibrateAllowed(EMMessage message) {
        return application.imSettingManager.isVibrateEnabled();
    }
}
