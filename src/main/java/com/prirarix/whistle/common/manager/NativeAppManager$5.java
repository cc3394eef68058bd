package com.prirarix.whistle.common.manager;

import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;

/**
 * Wraps a caller callback and, on success, tells every listener that the app setting for appId is
 * now off.
 */
public final class NativeAppManager$5 extends HttpCallback {
    final NativeAppManager manager;
    final HttpCallback callback;
    final String appId;

    public NativeAppManager$5(NativeAppManager manager, HttpCallback callback, String appId) {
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
        // Listeners are told only when the response is OK, always with false.
        if (((DataObject) httpResponse2.data).isOk()) {
            for (NativeAppManager.AppStatusListener listener : manager.listeners) {
                listener.onAppStatusChanged(appId, false);
            }
        }
    }
}
