package com.prirarix.whistle.common.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.badge.BadgeUtils;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.NoticeDbManager;

import java.util.Map;

public class BadgeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.prirarix.whistle.unread_count_changed")
                || action.equals("com.prirarix.whistle.converastion_unread_changed")) {
            updateBadge(context);
        }
    }

    public static void updateBadge(final Context context) {
        WhistleApplication.getInstance2().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int newCount = getTotalUnreadCount();
                BadgeUtils.applyCount(context, newCount);
            }
        });
    }

    public static int getTotalUnreadCount() {
        NoticeDbManager noticeDbManager = WhistleApplication.getInstance2().noticeManagerRef;
        int count = noticeDbManager.countScheduledNotices();
        count += noticeDbManager.countReceiptNotices();
        count += noticeDbManager.countCollectedNotices();
        count += getUnreadConversationCount();
        return count;
    }

    private static int getUnreadConversationCount() {
        int count = 0;
        Map<String, EMConversation> conversationMap = EMClient.getInstance().chatManager()
                .getAllConversations();
        synchronized (BadgeChangeReceiver.class) {
            for (EMConversation conversation : conversationMap.values()) {
                if (conversation.isGroup()
                        && WhistleApplication.getInstance2().imSettingManager.isGroupRejected(conversation.conversationId())) {
                    continue;
                }
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }
}
