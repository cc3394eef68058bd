// Stand-in for the Mi push SDK: written for this project, not the vendor's code.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Registration with Mi push. There is no Mi push server behind it: registerPush gives the app a
 * new registration id and hands the register result to the app's PushMessageReceiver as the Mi
 * push service does, by a broadcast to the receiver the manifest declares.
 */
public class MiPushClient {

    /**
     * Unlike Mi push, appId and appKey are ignored here.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new ArrayList<>(Collections.singletonList(regId))));
    }
}
