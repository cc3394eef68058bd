/*
 * Receiver for Xiaomi push callbacks. Registration results and their arguments are written to the
 * debug log. onCommandResult saves the first argument as the push token on the application
 * instance when a register command succeeds. Notification clicks are only logged.
 */
package com.prirarix.whistle.push;

import android.content.Context;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.AppLogger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {
    private final static String TAG = MiPushReceiver.class.getSimpleName();
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        if ("register".equals(command)) {

            AppLogger.debug(TAG, "onReceiveRegisterResult: command --> " + command);
            // A result code of 0 counts as success, both here and in onCommandResult.
            if (message.getResultCode() == 0L) {
                AppLogger.debug(TAG, "onReceiveRegisterResult: regist success");
            }
        }
        AppLogger.debug(TAG, "onReceiveRegisterResult: "
                + " command --> " + command);
        List<String> arguments = message.getCommandArguments();
        // Each argument is logged with its index. A null list and an empty list are reported with
        // different text.
        if(arguments != null && arguments.size() > 0) {
            int count = 0;
            for(String argument : arguments) {
                AppLogger.debug(TAG, "onReceiveRegisterResult: argument"+count+" --> " + argument);
                count++;
            }
        } else {
            String tips = arguments == null ? "arguments == null " : "arguments size 0";
            AppLogger.debug(TAG, "onReceiveRegisterResult: arguments --> " + tips);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are read by position with size checks, so a missing argument becomes null
        // instead of throwing.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        AppLogger.debug(TAG, "onCommandResult: cmdArg1 --> " +  cmdArg1);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                // On a successful register the first argument is taken as the token. A register
                // result with no arguments would store null.
                WhistleApplication.getInstance2().setPushToken(cmdArg1);
            }
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        AppLogger.debug(TAG, "onNotificationMessageClicked: " + message.getContent());
    }
}
