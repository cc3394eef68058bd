package com.prirarix.whistle.common.manager;

import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;

/**
 * Same as NativeAppManager$5 except that listeners are told the setting is now on.
 */
public final class NativeAppManager$6 extends HttpCallback {
    final NativeAppManager manager;
    final HttpCallback callback;
    final String appId;

    public NativeAppManager$6(NativeAppManager manager, HttpCallback callback, String appId) {
        super();
        this.manager = manager;
        this.callback = callback;
        this.appId = appId;
    }

    @Override
    public final void onResponse(HttpResponse2 httpResponse2) {
        // The caller is notified on every response, success or not, before the listeners.
        if (callback != null) {
            callback.onResponse(httpResponse2);
        }
        // Listeners are told only when the response is OK, always with true.
        if (((DataObject) httpResponse2.data).isOk()) {
            for (NativeAppManager.AppStatusListener listener : manager.listeners) {
                listener.onAppStatusChanged(appId, true);
            }
        }
    }
}
