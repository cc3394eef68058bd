/*
 * Asks the app's step counter service to start counting. It does this only on API 19 and later,
 * and only when the device has a step counter sensor; otherwise it reports the feature as
 * unsupported.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;

import com.prirarix.whistle.common.manager.StepCountManager;
import com.prirarix.whistle.common.utils.AppLogger;

import org.json.JSONObject;

public class StartPedometerCommand extends BrowserCommand {

    public StartPedometerCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        JSONObject result = new JSONObject();
        SensorManager sManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 19 && sManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
            StepCountManager scManager = application.stepCounterManagerRef;
            AppLogger.debug(StepCountManager.TAG, "start step counter");
            Message message = Message.obtain(null, 10003);
            // Setting replyTo lets the service answer on the step count manager's reply messenger.
            message.replyTo = scManager.replyMessenger;
            try {
                scManager.serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Success is reported even when sending the message failed with a RemoteException
            // above.
            sendSucceedResult(result);
        } else {
            sendFailedResult("本设备不支持该功能！");
        }
    }
}
