/*
 * Keeps a step-counter sensor listener in a sticky service and turns the sensor's running total
 * into step increments stored through StepRecord. Bound clients use a Messenger: 10003 turns the
 * pedometer on, 10004 saves the pending increment and turns it off, and 10002 replies with the on
 * flag and the history. onSensorChanged only caches the latest total. An increment is written when
 * the save broadcast arrives or on stop, as the total minus the "last_sensor_steps" reference in
 * the "pedometer" preferences. The on flag is also kept in preferences, so onCreate can restore it
 * after a restart.
 */
package com.prirarix.whistle.module.stepcount;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.db.StepRecord;
import com.prirarix.whistle.common.utils.AppLogger;

/**
 * 计步器和计步记录的Service
 */
public class StepCountService extends Service implements SensorEventListener {

    public static final String TAG = StepCountService.class.getSimpleName();

    private StepRecord stepRecord;

    /**
     * The preferences hold is_pedometer_on and last_sensor_steps; every write goes through this
     * one editor and is followed by commit.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Latest cumulative total from the sensor; it stays -1 until the first event, which the save
     * receiver checks before saving.
     */
    private int sensorSteps = -1;
    private boolean pedometerOn = false; //计步器是否已打开
    /**
     * Set once initBaseline has run with the pedometer on; cleared on stop and in onDestroy so the
     * next session sets its reference again.
     */
    private boolean baselineSaved = false; //是否已经保存background

    /**
     * 其他组件与本Service使用Messager传递信息用于通信
     */
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 10001:
                    AppLogger.debug(TAG, "received msg MSG_SERVICE_CONNECTED sensor steps is " + sensorSteps);
                    break;
                case 10002:
                    // 返回步数历史的消息

                    AppLogger.debug(TAG, "received msg MSG_GET_STEP_HISTORY");

                    // 发送请求的客户端的Messenger
                    Messenger client = msg.replyTo;
                    // The reply reuses code 10002 and is sent to msg.replyTo, so the requesting
                    // client must set replyTo; if the client is gone, the RemoteException is only
                    // printed.
                    Message reply = Message.obtain(null,
                            10002);

                    Bundle data = new Bundle();

                    data.putBoolean("is_pedometer_on", pedometerOn);
                    data.putSerializable("step_history", stepRecord.getHistory());

                    reply.setData(data);

                    try {
                        client.send(reply);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;
                case 10003:
                    // 计步并保存每次增加的步数和时间戳

                    AppLogger.debug(TAG, "received msg MSG_START_STEP_COUNTER");

                    // 记录是否开启计步器
                    prefsEditor.putBoolean("is_pedometer_on", true);
                    prefsEditor.commit();
                    pedometerOn = true;

                    // 注册监听
                    registerStepSensor();
                    // Registering again is harmless because registerStepSensor unregisters first.
                    AutoSaveAlarmHelper.schedule(getApplication());

                    break;
                case 10004:
                    // 就只是停止计步器，对于之前的计步记录应该保存

                    AppLogger.debug(TAG, "received msg MSG_STOP_STEP_COUNTER");

                    // 取消自动保存步数的定时器
                    Context context = getApplication();
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent i = new Intent(context, AutoSaveReceiver.class);
                    i.setAction("com.prirarix.whistle.auto_save_steps");
                    // This cancels the alarm only if AutoSaveAlarmHelper built its PendingIntent
                    // with the same component, action and request code 0.
                    alarmManager.cancel(PendingIntent.getBroadcast(
                            context, 0, i, PendingIntent.FLAG_IMMUTABLE));

                    if(pedometerOn) {

                        if (!baselineSaved)
                            initBaseline();

                        // 保存步数变化
                        int diff;
                        int lastSteps = prefs.getInt("last_sensor_steps", 0);
                        // Example: lastSteps 5000 and sensorSteps 5200 give diff 200. After a
                        // reboot the sensor total starts again from zero, so lastSteps 5000 and
                        // sensorSteps 120 take the whole 120 as the increment.
                        if (lastSteps > sensorSteps) {
                            // 传感器步数小于最后一次保存的步数
                            diff = sensorSteps;
                        } else {
                            diff = sensorSteps - lastSteps;
                        }
                        stepRecord.save(diff, AutoSaveAlarmHelper.getCurrentTime());

                        // 记录最新步数
                        prefsEditor.putInt("last_sensor_steps", sensorSteps);
                        prefsEditor.commit();

                        AppLogger.debug(TAG, "save current steps and the diff is " + diff);
                    }

                    // 停止监听传感器
                    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                    try {
                        sm.unregisterListener(StepCountService.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 记录最新的计步器状态
                    prefsEditor.putBoolean("is_pedometer_on", false);
                    prefsEditor.commit();
                    pedometerOn = false;

                    baselineSaved = false;

                    break;

            }
        }
    });
    private BroadcastReceiver saveStepsReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_save_current_steps".equals(intent.getAction())){
                // sensorSteps >= 0 skips saving until the sensor has reported at least once.
                if(pedometerOn && sensorSteps >= 0) {

                    if (!baselineSaved)
                        initBaseline();

                    // 保存步数变化
                    int diff;
                    // This is the same increment rule as in the stop message; the two copies must
                    // be changed together.
                    int lastSteps = prefs.getInt("last_sensor_steps", 0);
                    if (lastSteps > sensorSteps) {
                        // 传感器步数小于最后一次保存的步数
                        diff = sensorSteps;
                    } else {
                        diff = sensorSteps - lastSteps;
                    }
                    stepRecord.save(diff, AutoSaveAlarmHelper.getCurrentTime());

                    // 记录最新步数
                    prefsEditor.putInt("last_sensor_steps", sensorSteps);
                    prefsEditor.commit();

                    AppLogger.debug(TAG, "save current steps and the diff is " + diff);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences("pedometer", 0);
        prefsEditor = prefs.edit();

        // Restores the flag written by messages 10003 and 10004, so a recreated service resumes
        // counting and rescheduling.
        pedometerOn = prefs.getBoolean("is_pedometer_on", false);
        stepRecord = new StepRecord(getApplication());

        // The listener is registered even while the pedometer is off, so sensorSteps stays
        // current; saves are gated on pedometerOn.
        registerStepSensor();
        BroadcastUtils.registerReceiver(saveStepsReceiver, "com.prirarix.whistle.action_save_current_steps");

        if (pedometerOn) {
            //register alarm to save current steps
            AutoSaveAlarmHelper.schedule(getApplication());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and that runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.debug(TAG, "onBind");
        // Every binding gets the same Messenger, whose Handler runs on the thread that constructed
        // the service.
        return messenger.getBinder();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        AppLogger.debug(TAG, sensor.getName() + " accuracy changed: " + accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading too large for an int is logged and dropped instead of being cast.
        if (event.values[0] > Integer.MAX_VALUE) {
            AppLogger.debug(TAG, "probably not a real value: " + event.values[0]);
        } else {
            // 记录传感器步数
            sensorSteps = (int) event.values[0];

            // 及时保存background
            if (!baselineSaved) {
                // Running this on a session's first reading captures the starting total before any
                // save is made.
                initBaseline();
            }
        }
    }

    /**
     * 保存background
     */
    private void initBaseline() {

        if(pedometerOn) {
            // 初始化background
            int currentDayBaseline = stepRecord.getSteps(AutoSaveAlarmHelper.getCurrentTime());
            int lastSensorSteps = prefs.getInt("last_sensor_steps", 0);

            // With no stored reference, nothing stored for today, or a sensor total of 0, the
            // current total becomes the reference and earlier steps are not counted; otherwise the
            // old reference is kept, and the next save includes every step since it.
            if (lastSensorSteps == 0 || currentDayBaseline <= 0 || sensorSteps == 0) {

                // 记录最新background以及步数，但不保存步数到数据库
                prefsEditor.putInt("last_sensor_steps", sensorSteps);
                prefsEditor.commit();
            }
            // Only an exact 0 from getSteps saves an increment of 1; a negative result resets the
            // reference above but saves nothing.
            if (currentDayBaseline == 0) {
                stepRecord.save(1, AutoSaveAlarmHelper.getCurrentTime());
            }

            // Set only while the pedometer is on, so while it is off every sensor event calls this
            // method again.
            baselineSaved = true;
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // restart the service shortly after the task is removed
        AlarmManager alarmMngr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; request code 3 starts this service about 500 ms later, and
        // if it has been destroyed by then, onCreate restores its state from preferences.
        alarmMngr.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 500,
                PendingIntent.getService(
                        this,
                        3,
                        new Intent(this, StepCountService.class),
                        PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug(TAG, "onDestory -- service is destorying");

        BroadcastUtils.unregisterReceiver(saveStepsReceiver);
        // 停止传感器监听
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        try {
            sm.unregisterListener(StepCountService.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag is cleared so a new session sets its baseline again.
        baselineSaved = false;
    }

    private void registerStepSensor() {
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        try {
            // Unregistering first stops repeated calls, from onCreate and then message 10003, from
            // adding the listener twice.
            sm.unregisterListener(StepCountService.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sm.registerListener(StepCountService.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

}
