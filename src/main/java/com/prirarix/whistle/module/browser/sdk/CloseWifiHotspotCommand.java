/*
 * Turns off the device's Wi-Fi hotspot when a page asks, can switch Wi-Fi back on, and reports the
 * Wi-Fi state as {"wifiStatus": bool}. execute reads the openWifi flag and asks for the Wi-Fi and
 * location permissions, and all the work happens in onGranted. A denial, or a "never ask" answer,
 * fails with the same message.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.module.browser.utils.WifiApUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseWifiHotspotCommand extends BrowserCommand {

    public CloseWifiHotspotCommand(BrowserProxy proxy, String packageName, String callId) {
        super(proxy, packageName, callId);
    }

    @Override
    public void execute(JSONObject params) {
        // openWifi defaults to true, so only an explicit false leaves Wi-Fi off.
        boolean needOpenWifi = true;
        if (params.has("openWifi")) {
            needOpenWifi = JsonHelper.getBoolean(params, "openWifi", true);
        }

        final boolean shouldOpen = needOpenWifi;

        String[] permissions = new String[]{Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        proxy.getBrowser().requestPermission(permissions, new PermissionActivity.PermissionHandler() {
            @Override
            public void onGranted() {
                try {
                    final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
                    if (WifiApUtils.isApEnabled(application)) {
                        WifiApUtils.closeWifiAp(application);
                        //判断是否需要在关闭热点后打开wifi
                        if (shouldOpen) {
                            // Wi-Fi is turned on 5000 ms after the hotspot is closed, via the main
                            // handler, and true is reported without reading the state back.
                            application.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wifiManager.setWifiEnabled(true);
                                    sendSucceedResult(true);
                                }
                            }, 5000);

                        } else {
                            // With openWifi false, the reply is whatever Wi-Fi state holds right
                            // after the hotspot is closed.
                            sendSucceedResult(wifiManager.isWifiEnabled());
                        }
                    } else {
                        // When no hotspot is running, Wi-Fi is turned on only if that was asked
                        // for and it is currently off; otherwise the current state is reported
                        // unchanged.
                        if (shouldOpen && !wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                            sendSucceedResult(true);
                        } else {
                            sendSucceedResult(wifiManager.isWifiEnabled());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure text is only the exception's simple class name, for example
                    // SecurityException.
                    sendFailedResult(e.getClass().getSimpleName());
                }
            }

            @Override
            public void onDenied(Context context, List<String> permissions) {
                sendFailedResult("未获取到wifi权限");
            }

            @Override
            public boolean onNeverAsk(List<String> permissions) {
                sendFailedResult("未获取到wifi权限");
                return true;
            }
        });
    }

    /**
     * Boolean overload that wraps the state under wifiStatus before passing it to the base class
     * JSONObject version.
     */
    private void sendSucceedResult(boolean open) {
        JSONObject result = new JSONObject();
        try {
            result.put("wifiStatus", open);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendSucceedResult(result);
    }
}
