// Stand-in for the Mi push SDK: written for this project, not the vendor's code.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's Mi push receiver. No Mi push service sends to it here, so its callbacks are
 * never called.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);
}
