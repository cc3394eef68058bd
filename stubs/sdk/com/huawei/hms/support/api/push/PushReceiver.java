// Stand-in for the Huawei HMS push SDK: written for this project, not the vendor's code.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the app's HMS push receiver. No HMS core sends to it here, so its callbacks are never
 * called.
 */
public abstract class PushReceiver extends BroadcastReceiver {

    /**
     * Notification events; no HMS core raises any here.
     */
    public enum Event {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public abstract void onToken(Context context, String token, Bundle extras);

    public abstract boolean onPushMsg(Context context, byte[] msg, Bundle bundle);

    public abstract void onEvent(Context context, Event event, Bundle extras);

    public abstract void onPushState(Context context, boolean isPushState);
}
