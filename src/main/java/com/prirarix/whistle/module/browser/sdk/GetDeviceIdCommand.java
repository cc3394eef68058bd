/*
 * Returns the device's UTDID as whistleId and the application's device token as deviceId to the
 * page, failing only when both are empty.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.text.TextUtils;

import com.prirarix.baselib.util.JsonHelper;
import com.ta.utdid2.device.UTDevice;

import org.json.JSONObject;

public class GetDeviceIdCommand extends BrowserCommand {

    public GetDeviceIdCommand(BrowserProxy browserProxy, String functionName, String successCallBack) {
        super(browserProxy, functionName, successCallBack);
    }

    @Override
    public void execute(JSONObject arg) {
        JSONObject result = new JSONObject();
        String whistleId = UTDevice.getUtdid(application);
        // Either value may still be empty in a success result, because only the case where both
        // are empty is rejected.
        if (TextUtils.isEmpty(application.getDeviceToken()) && TextUtils.isEmpty(whistleId)) {
            sendFailedResult("");
        } else {
            JsonHelper.putString(result, "whistleId", whistleId);
            JsonHelper.putString(result, "deviceId", application.getDeviceToken());
            sendSucceedResult(result);
        }
    }
}
