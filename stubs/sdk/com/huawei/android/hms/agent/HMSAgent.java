// Stand-in for the Huawei HMS push agent: written for this project, not the vendor's code.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

/**
 * Connection to the HMS core service. The stand-in has no HMS core to connect to, so every call
 * answers SERVICE_MISSING and no token reaches the app's PushReceiver.
 */
public final class HMSAgent {
    /** Result code: the HMS core service is not on the device. */
    private static final int SERVICE_MISSING = 1;

    private HMSAgent() {
    }

    public static void init(Application application) {
    }

    public static void connect(Activity activity, ConnectHandler callback) {
        callback.onConnect(SERVICE_MISSING);
    }

    /**
     * Push requests.
     */
    public static final class Push {
        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            handler.onResult(SERVICE_MISSING);
        }

        public static void getPushState(GetPushStateHandler handler) {
            handler.onResult(SERVICE_MISSING);
        }
    }
}
