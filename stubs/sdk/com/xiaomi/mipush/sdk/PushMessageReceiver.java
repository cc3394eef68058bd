// Stand-in for the Mi push SDK: written for this project, not the vendor's code.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's Mi push receiver. Each broadcast of the Mi push service carries a command
 * that succeeded (the register of MiPushClient, with the registration id) or the content of a
 * pushed notification the user clicked, which is handed to the matching callback.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_ARGUMENTS = "arguments";
    static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command != null) {
            // The result code is always 0 here, while Mi push also reports failed commands with
            // nonzero codes.
            MiPushCommandMessage message = new MiPushCommandMessage(command, 0, intent.getStringArrayListExtra(EXTRA_ARGUMENTS));
            if ("register".equals(command)) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        }
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (content != null) {
            onNotificationMessageClicked(context, new MiPushMessage(content));
        }
    }

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);
}
