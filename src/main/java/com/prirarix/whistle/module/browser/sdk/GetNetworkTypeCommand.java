/*
 * Reports the current network type name to the page and, for Wi-Fi, adds the Wi-Fi IP address,
 * SSID and BSSID.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.util.NetworkUtils;

import org.json.JSONObject;

public class GetNetworkTypeCommand extends BrowserCommand {

    public GetNetworkTypeCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
    }

    @Override
    public void execute(JSONObject arg) {
        int type = NetworkUtils.getNetworkType2();

        JSONObject result = new JSONObject();
        // A type of -1 skips every field, and the page still gets a success carrying an empty
        // object.
        if (type != -1) {
            JsonHelper.putString(result, "networkType", NetworkUtils.getNetworkTypeName(type));
            // -101 为 wifi 网络
            if (type == -101) {
                JsonHelper.putString(result, "netaddress", NetworkUtils.getWifiIpAddress());
                JsonHelper.putString(result, "ssid", NetworkUtils.getWifiSsid());
                JsonHelper.putString(result, "bssid", NetworkUtils.getWifiBssid());
            }
        }
        sendSucceedResult(result);
    }
}
