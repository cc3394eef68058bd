// Stand-in for the Huawei HMS push agent: written for this project, not the vendor's code.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.util.UUID;

/**
 * Connection to the HMS core service. There is no HMS core behind it: connect answers connected;
 * getToken makes a new token and getPushState reports push on, each handed to the app's
 * PushReceiver as HMS does, by a broadcast to the receiver the manifest declares.
 */
public final class HMSAgent {
    /** Result code: the request was sent. */
    private static final int SUCCESS = 0;

    /** the application of the activity that connected */
    private static Context context;

    private HMSAgent() {
    }

    public static void init(Application application) {
    }

    public static void connect(Activity activity, ConnectHandler callback) {
        context = activity.getApplicationContext();
        callback.onConnect(SUCCESS);
    }

    /**
     * Push requests, answered once connected.
     */
    public static final class Push {
        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(context.getPackageName())
                    .putExtra(PushReceiver.EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", "")));
            handler.onResult(SUCCESS);
        }

        public static void getPushState(GetPushStateHandler handler) {
            context.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_STATE).setPackage(context.getPackageName())
                    .putExtra(PushReceiver.EXTRA_PUSH_STATE, true));
            handler.onResult(SUCCESS);
        }
    }
}
