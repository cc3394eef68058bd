/*
 * Returns the app's version name to the page under whistle_version, read with the browser activity
 * as context.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.utils.WhistleUtils;

import org.json.JSONObject;

public class GetVersionCommand extends BrowserCommand {

    public GetVersionCommand(BrowserProxy browserProxy, String functionName, String successCallBack) {
        super(browserProxy, functionName, successCallBack);
    }

    @Override
    public void execute(JSONObject arg) {
        JSONObject result = new JSONObject();
        JsonHelper.putString(result, "whistle_version", WhistleUtils.getVersionName(proxy.getBrowser()));
        sendSucceedResult(result);
    }
}
