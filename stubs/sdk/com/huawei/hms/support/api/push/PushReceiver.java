// Stand-in for the Huawei HMS push SDK: written for this project, not the vendor's code.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the app's HMS push receiver. Each broadcast of HMS carries the token or the push state
 * HMSAgent asked for, or a pass-through message pushed to the device, which is handed to the
 * matching callback.
 */
public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_PUSH_STATE = "push_state";
    static final String EXTRA_MESSAGE = "msg_data";

    /**
     * Notification events; no HMS core raises any here.
     */
    public enum Event {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOKEN.equals(intent.getAction())) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN), intent.getExtras());
        } else if (ACTION_PUSH_STATE.equals(intent.getAction())) {
            onPushState(context, intent.getBooleanExtra(EXTRA_PUSH_STATE, false));
        } else {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), intent.getExtras());
        }
    }

    public abstract void onToken(Context context, String token, Bundle extras);

    public abstract boolean onPushMsg(Context context, byte[] msg, Bundle bundle);

    public abstract void onEvent(Context context, Event event, Bundle extras);

    public abstract void onPushState(Context context, boolean isPushState);
}
