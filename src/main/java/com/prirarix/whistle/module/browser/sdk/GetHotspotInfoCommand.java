/*
 * Reports whether the device's Wi-Fi hotspot is on, its configured SSID, the Wi-Fi MAC address and
 * the local IP address; any exception while gathering them, such as a null hotspot configuration,
 * becomes a failure named by the exception's simple class name.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.module.browser.utils.WifiApUtils;

import org.json.JSONObject;

public class GetHotspotInfoCommand extends BrowserCommand {

    public GetHotspotInfoCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
    }

    @Override
    public void execute(JSONObject arg) {
        getData();
    }

    private void getData() {

        try {
            // Every lookup runs inside the try, so one failing value cancels the whole reply
            // instead of sending a partial object.
            boolean status = WifiApUtils.isApEnabled(application);
            String ssid = WifiApUtils.getWifiApConfiguration(application).SSID;
            String bssid = NetworkUtils.getWifiMacAddress(application);
            String netaddress = NetworkUtils.getLocalIpAddress();
            JSONObject result = new JSONObject();
            result.put("status", status);
            result.put("ssid", ssid);
            result.put("bssid", bssid);
            result.put("", netaddress);
            sendSucceedResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            sendFailedResult(e.getClass().getSimpleName());
        }
    }
}
