/*
 * Switches the browser's full-screen state to the boolean state parameter, and fails when that key
 * is absent.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.util.JsonHelper;

import org.json.JSONObject;

public class RequestFullScreenCommand extends BrowserCommand {
    public RequestFullScreenCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(JSONObject params) {
        if (!params.has("state")) {
            sendFailedResult("");
            return;
        }
        final boolean fullScreen = JsonHelper.getBoolean(params, "state", false);
        // The change and its result are posted to the main handler, so the view is changed on the
        // UI thread and success is reported only after setFullScreen returns.
        application.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                proxy.setFullScreen(fullScreen);
                sendSucceedResult(new JSONObject());
            }
        });
    }
}
