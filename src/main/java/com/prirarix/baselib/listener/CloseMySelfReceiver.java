package com.prirarix.baselib.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes its activity when the "close myself" broadcast arrives.
 */
public class CloseMySelfReceiver extends BroadcastReceiver {
    private final Activity activity;

    public CloseMySelfReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
