package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * The user's notification settings for the app.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * False when the user has turned the app's notifications off in the system settings.
     */
    public static boolean isNotificationEnabled(Context context) {
        // The compat class gives an answer on old Android versions as well.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
