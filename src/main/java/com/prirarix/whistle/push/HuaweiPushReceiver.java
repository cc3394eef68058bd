/*
 * Receiver for the Huawei push kit. It stores each delivered token on the application instance,
 * logs pass-through message bodies decoded as UTF-8, and logs connection state changes. Events are
 * ignored.
 */
package com.prirarix.whistle.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * 华为推送消息接收
 */
public class HuaweiPushReceiver extends PushReceiver {
    private final static String TAG = HuaweiPushReceiver.class.getSimpleName();

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is read from the extras only to be logged.
        String belongId = extras.getString("belongId");
        Log.i(TAG, "belongId:" + belongId);
        Log.i(TAG, "Token:" + token);
        //保存token
        WhistleApplication.getInstance2().setPushToken(token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            //接收服务器当前透传的消息
            String content = new String(msg, "UTF-8");
            Log.i(TAG, "Receive a push pass message with the message:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false after logging, whether or not decoding succeeded.
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {

    }

    @Override
    public void onPushState(Context context, boolean isPushState) {
        Log.i(TAG, "Push Connection Status is:" + isPushState);

    }
}
