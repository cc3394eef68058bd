// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts a status-bar notification for a new message, one per conversation, tagged with the
 * conversation id.
 */
public class EaseNotifier {
    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL_ID = "chat_message";

    private final Context appContext;
    private final NotificationManager notificationManager;
    private final Set<String> notifiedConversations = new HashSet<>();
    private EaseNotificationInfoProvider notificationInfoProvider;

    public EaseNotifier(Context context) {
        appContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "聊天消息",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        notificationInfoProvider = provider;
    }

    /**
     * Notifies the message, unless the settings provider forbids it. Without an info provider
     * there is nothing to show, so nothing is posted.
     */
    public synchronized void onNewMsg(EMMessage message) {
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        // Unlike the kit's notifier, which falls back to a title and text of its own when no info
        // provider is set, this stub posts no notification at all in that case.
        if (notificationInfoProvider == null || (settings != null && !settings.isMsgNotifyAllowed(message))) {
            return;
        }
        String conversationId = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, conversationId.hashCode(),
                notificationInfoProvider.getLaunchIntent(message), flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(appContext, CHANNEL_ID) : new Notification.Builder(appContext);
        int defaults = 0;
        if (settings == null || settings.isMsgSoundAllowed(message)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (settings == null || settings.isMsgVibrateAllowed(message)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setSmallIcon(appContext.getApplicationInfo().icon)
                .setContentTitle(notificationInfoProvider.getTitle(message))
                .setContentText(notificationInfoProvider.getDisplayedText(message))
                .setWhen(message.getMsgTime())
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(conversationId, NOTIFY_ID, builder.build());
        notifiedConversations.add(conversationId);
    }

    public synchronized void cancelNotification(String conversationId) {
        notificationManager.cancel(conversationId, NOTIFY_ID);
        notifiedConversations.remove(conversationId);
    }

    /**
     * Cancels every notification this notifier posted.
     */
    public synchronized void reset() {
        for (String conversationId : notifiedConversations) {
            notificationManager.cancel(conversationId, NOTIFY_ID);
        }
        notifiedConversations.clear();
    }

    /**
     * Supplies what a message notification shows and opens.
     */
    public interface EaseNotificationInfoProvider {

        String getTitle(EMMessage message);

        String getDisplayedText(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }
}
