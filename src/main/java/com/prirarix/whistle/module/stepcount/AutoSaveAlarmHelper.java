package com.prirarix.whistle.module.stepcount;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The auto-save alarm of the step counter: it fires once at the end of each hour (hh:59), so the
 * steps counted are saved under the day they were walked on.
 */
public class AutoSaveAlarmHelper {

    /**
     * The alarm fires once, at the next hh:59:00. Because the PendingIntent is rebuilt with the
     * same component, action and request code 0, calling this again replaces the pending alarm
     * rather than adding a second one.
     */
    public static void schedule(Context context) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, 59);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // At 10:59:30 the target 10:59:00 has already passed, so it moves to 11:59:00. Exactly
        // 10:59:00.000 also moves on, because the check is <=.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.HOUR_OF_DAY, 1);
        }
        Intent intent = new Intent(context, AutoSaveReceiver.class);
        intent.setAction("com.prirarix.whistle.auto_save_steps");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The start of today, the key the steps of today are kept under.
     */
    public static long getCurrentTime() {
        // At 15:20 this gives today's 00:00:00.000 in the device time zone. Any moment of the same
        // day maps to the same key.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }
}
