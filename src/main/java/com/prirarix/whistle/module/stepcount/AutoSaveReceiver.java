/*
 * Handles the auto-save alarm broadcast by sending the save-current-steps action, which
 * StepCountService's receiver turns into a stored increment, and then calls
 * AutoSaveAlarmHelper.schedule so saving repeats.
 */
package com.prirarix.whistle.module.stepcount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.utils.AppLogger;

public class AutoSaveReceiver extends BroadcastReceiver {
    public static final String TAG = AutoSaveReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored: nothing is broadcast and nothing is
        // rescheduled.
        if ("com.prirarix.whistle.auto_save_steps".equals(intent.getAction())) {
            AppLogger.debug(TAG, "received alarm event ");
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_save_current_steps");
            AutoSaveAlarmHelper.schedule(context);  // schedule the next auto-save alarm
        }
    }
}
