/*
 * Asks the step counter service to stop by sending message code 10004, with no reply messenger,
 * through the application's step count manager, then reports success.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.os.Message;
import android.os.RemoteException;

import com.prirarix.whistle.common.manager.StepCountManager;

import org.json.JSONObject;

public class StopPedometerCommand extends BrowserCommand {


    public StopPedometerCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        JSONObject result = new JSONObject();
        StepCountManager scManager = application.stepCounterManagerRef;
        Message message = Message.obtain(null, 10004);
        try {
            scManager.serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Success is sent even when the send threw a RemoteException.
        sendSucceedResult(result);
    }
}
