package com.prirarix.baselib.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.prirarix.baselib.BaseApplication;

import java.io.Serializable;

/**
 * In-app broadcasts. A sent value travels in the extra "data"; a Bundle is sent as the extras.
 */
public final class BroadcastUtils {

    private BroadcastUtils() {
    }

    public static void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public static void sendBroadcast(String action, Object data) {
        Intent intent = new Intent(action);
        if (data instanceof Bundle) {
            intent.putExtras((Bundle) data);
        } else if (data instanceof Parcelable) {
            intent.putExtra("data", (Parcelable) data);
        } else if (data instanceof Serializable) {
            intent.putExtra("data", (Serializable) data);
        }
        LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(BaseApplication.getInstance()).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(BaseApplication.getInstance()).unregisterReceiver(receiver);
    }
}
