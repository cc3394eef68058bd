package com.prirarix.whistle.common.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push SDK runs its connection in; the app adds nothing to it.
 */
public class GetuiPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start the service but never bind to it.
        return null;
    }
}
