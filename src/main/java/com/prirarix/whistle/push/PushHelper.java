/*
 * Static setup for the app's push channels. init picks a vendor channel from the ROM type, using
 * Xiaomi push on MIUI or the Huawei agent on Huawei-compatible systems, and initializes Getui and
 * its intent service on every ROM. connectHms, called with an activity, connects the Huawei agent,
 * requests a token, and asks for the push state once the token callback fires. The romName cache
 * is shared by both methods and recomputed when empty, so connectHms works even if init has not
 * run. connectHms tests for EMUI, which is a separate check from init's.
 */
package com.prirarix.whistle.push;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.igexin.sdk.PushManager;
import com.prirarix.whistle.common.app.GetuiIntentService;
import com.prirarix.whistle.common.app.GetuiPushService;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.OSUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

public class PushHelper {
    final static String TAG = PushHelper.class.getSimpleName();
    private static String romName;
    /**
     * Private constructor, because only the static members are used.
     */
    private PushHelper() {
        super();
    }
    public static void init(Application application) {
        romName = OSUtils.getRomType(application);
        if(OSUtils.ROM_TYPE.MIUI.getName().equals(romName)) {
            MiPushClient.registerPush(application, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");//Mi push
            AppLogger.debug(TAG, "Mi push init ");
        } else if (OSUtils.isHuaweiCompatible(application)) {
            HMSAgent.init(application);                      //Hua wei push
            AppLogger.debug(TAG, "Hua wei push init ");
        }
        // Getui is set up even when a vendor channel was initialized above.
        PushManager.getInstance().initialize(application, GetuiPushService.class); //getui push
        // 注册个推消息接收服务
        PushManager.getInstance().registerPushIntentService(application, GetuiIntentService.class);
    }

    public static void connectHms(final Activity activity) {
        if (TextUtils.isEmpty(romName)) {
            romName = OSUtils.getRomType(activity);
        }
        if(OSUtils.ROM_TYPE.EMUI.getName().equals(romName)) {
            //建立HMS链接
            HMSAgent.connect(activity, new com.huawei.android.hms.agent.common.handler.ConnectHandler() {
                @Override
                public void onConnect(final int rst) {
                    // The connect result is only logged.
                    AppLogger.debug(TAG, "HMSAgent onConnect call back --> " + rst);
                }
            });
            //获取token
            GetTokenHandler tokenCallback = new GetTokenHandler() {
                @Override
                public void onResult(final int rst) {
                    AppLogger.debug(TAG, "HMSAgent getToken call back state ---> " + rst);
                    // romName is checked again inside the callback before the state query. The
                    // query's result goes to PushStateCallback.
                    if (TextUtils.isEmpty(romName)) {
                        romName = OSUtils.getRomType(activity);
                    }
                    if(OSUtils.ROM_TYPE.EMUI.getName().equals(romName)) {
                        HMSAgent.Push.getPushState(new PushStateCallback());
                    }
                }
            };
            // The token request is sent right after connect, without waiting for the connect
            // callback.
            HMSAgent.Push.getToken(tokenCallback);
        }
    }
}
