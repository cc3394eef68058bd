// Stand-in for the Mi push SDK: written for this project, not the vendor's code.
package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Registration with Mi push. The stand-in has no Mi push service to register with, so no register
 * result ever reaches the app's PushMessageReceiver.
 */
public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }
}
