/*
 * Asks a bound service for step data over Messenger and passes the reply to a listener. When
 * serviceConnection connects, it wraps the binder in serviceMessenger and sends a message with
 * what 10001 whose replyTo is replyMessenger. Replies arrive at incomingHandler, which on what
 * 10002 hands the step history list and the pedometer flag to listener. Binding with
 * serviceConnection happens outside this class, and listener must be set before the reply arrives,
 * or the reply is dropped.
 */
package com.prirarix.whistle.common.manager;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.module.stepcount.StepBean;

import java.util.ArrayList;
import java.util.List;

public class StepCountManager {
    public static final String TAG = StepCountManager.class.getSimpleName();
    public WhistleApplication application;
    public Messenger serviceMessenger;
    /**
     * Null until set from outside; a reply that arrives while it is null is ignored.
     */
    public StepCountListener listener;

    public interface StepCountListener {
        void onStepsReceived(boolean isPedometerOn, List<StepBean> stepBeanList);
    }

    public StepCountManager(WhistleApplication application) {
        this.application = application;
    }

    @SuppressLint("HandlerLeak")
	private Handler incomingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // reply carrying the current steps
                case 10002:
                    // arg1 is logged here but not passed to the listener.
                    AppLogger.debug(TAG, "StepCountManager received MSG_GET_CURRENT_STEPS and steps is " + msg.arg1);
                    Bundle data = msg.getData();
                    // Passed on as it is, so the listener gets null if the reply has no
                    // "step_history" entry.
                    ArrayList<StepBean> stepBeanList = (ArrayList<StepBean>) data.getSerializable("step_history");
                    boolean isPedometerOn = data.getBoolean("is_pedometer_on", false);
                    if (null != listener) {
                        listener.onStepsReceived(isPedometerOn, stepBeanList);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sent as replyTo, so the service's answers reach incomingHandler.
     */
    public Messenger replyMessenger = new Messenger(incomingHandler);

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLogger.debug(TAG, "on service connected");
            // Kept in a field, where other code can reach it for later sends.
            serviceMessenger = new Messenger(service);

            // After succeed in connecting to the service, request the step count.
            Message msg = Message.obtain(null, 10001);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
}
