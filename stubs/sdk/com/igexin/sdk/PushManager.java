// Stand-in for the Getui push SDK: written for this project, not the vendor's code.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Entry point of the push SDK. There is no push server behind it: initialize gives the device a
 * client id, kept in prefs so it stays the same across starts, and registerPushIntentService hands
 * that id to the app's intent service.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();

    private String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * @param userServiceClass the app's shell service; the stand-in has no push core to run in it
     */
    public void initialize(Context context, Class<?> userServiceClass) {
        SharedPreferences prefs = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).apply();
        }
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> intentServiceClass) {
        if (clientId != null) {
            context.startService(new Intent(context, intentServiceClass)
                    .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
    }
}
