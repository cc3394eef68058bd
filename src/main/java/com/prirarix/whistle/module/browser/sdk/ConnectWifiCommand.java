/*
 * Connects the device to one of several Wi-Fi networks listed by a page, trying them in order
 * until one works. execute turns the wifis array into WifiBean objects and replies at once if the
 * device is already on one of them; otherwise it asks for permissions before scanning. searchWifis
 * keeps only the networks found in the scan whose advertised security matches the requested type.
 * connectWifi then tries each one on a new thread and, after a failure, calls itself again with
 * the remaining list. Success is reported through notifySucceed as {"wifiInfo":{"ssid":...}}.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.reflect.TypeToken;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.utils.WifiConnector;
import com.prirarix.whistle.module.browser.utils.WifiSearcher;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectWifiCommand extends BrowserCommand {
    private final String TAG = ConnectWifiCommand.class.getSimpleName();

    public ConnectWifiCommand(BrowserProxy proxy, String name, String callbackId) {
        super(proxy, name, callbackId);
    }

    @Override
    public void execute(final JSONObject params) {
        AppLogger.debug(TAG, "execute connect wifi command");
        // A missing wifis key, or a value that is not an array, fails before anything is parsed.
        if (params.optJSONArray("wifis") == null) {
            sendFailedResult("参数错误");
        } else {
            JSONArray wifis = params.optJSONArray("wifis");
            Type objectListType = new TypeToken<List<WifiBean>>() {
            }.getType();
            // Gson fills each WifiBean's ssid, type and extraInfo from the objects in the array.
            final List<WifiBean> wifiBeen = WhistleUtils.gson.fromJson(wifis.toString(), objectListType);

            if (ListUtils.isEmpty(wifiBeen)) {
                sendFailedResult("参数错误");
            } else {
                // Below API 18 the whole list is rejected if any entry asks for an EAP type:
                // WPA_EAP is matched with contains and IEEE8021X with exact equals.
                if (Build.VERSION.SDK_INT < 18) {
                    for (WifiBean wifi : wifiBeen) {
                        if (wifi.getType().contains(WifiConnector.SecurityMode.WPA_EAP.getMode()) || wifi.getType().equals(WifiConnector.SecurityMode.IEEE8021X.getMode())) {
                            sendFailedResult("安卓4.3以下暂不支持连接wpa_eap和ieee8021x类型的wifi");
                            return;
                        }
                    }
                }

                //判断当前是否已经链接了指定wifi
                WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Only a completed supplicant association counts as connected.
                    if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        for (WifiBean wifiBean : wifiBeen) {
                            AppLogger.debug(TAG, "connectedWifiSSID --> " + wifiInfo.getSSID() + "   ****   wifiSSID --> " + wifiBean.getSsid());
                            // The reported SSID may be wrapped in double quotes, which are removed
                            // before comparing; a match sends success without asking for
                            // permissions or scanning.
                            if (wifiInfo.getSSID().replaceAll("\"", "").equals(wifiBean.getSsid())) {
                                notifySucceed(wifiBean.getSsid());
                                return;
                            }
                        }
                    }

                }

                String[] permissions = new String[]{Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                // Scanning starts only after the permissions are granted.
                proxy.getBrowser().requestPermission(permissions, new PermissionActivity.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        searchWifis(wifiBeen);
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

        }
    }

    private void searchWifis(final List<WifiBean> wifiBeen) {
        final WifiSearcher.ScanListener scanListener = new WifiSearcher.ScanListener() {
            @Override
            public void onSearchSuccess(List<ScanResult> results) {
                AppLogger.debug(TAG, "on search wifi success : " + results.toString());
                List<WifiBean> existWifis = new ArrayList<>();
                Map<String, ScanResult> existWifiMsg = new HashMap<>();
                // Each scan result with the same SSID adds the bean again, so a network seen from
                // several access points appears several times, and its capabilities and map entry
                // come from the last such result.
                for (WifiBean wifi : wifiBeen) {
                    //比较周围是否有与参数中一样的wifi关系，可以连接的条件是周围用一致的wifi是实际可以连接的wifi
                    for (ScanResult result : results) {
                        if (result.SSID.equals(wifi.getSsid())) {
                            existWifis.add(wifi);
                            wifi.setCapabilities(result.capabilities);
                            existWifiMsg.put(wifi.getSsid(), result);
                        }
                    }
                }

                if (existWifis.isEmpty()) {
                    sendFailedResult("未找到指定的wifi");
                } else {
                    //删除连接类型与实际不匹配的wifi
                    for (int i = existWifis.size() - 1; i >= 0; i--) {
                        WifiBean wifi = existWifis.get(i);
                        ScanResult existWifiMode = existWifiMsg.get(wifi.getSsid());

                        if (wifi.getType().equalsIgnoreCase(WifiConnector.SecurityMode.OPEN.getMode())) {
                            // An open network must advertise exactly [ESS]; any extra flag, for
                            // example [WPS][ESS], removes it.
                            if (!existWifiMode.capabilities.equals("[ESS]")) {
                                AppLogger.debug(TAG, "wifi mode error --> ssid : " + wifi.getSsid() + "; destWifiMode : " + wifi.getType() + " and existWifiMode : " + existWifiMode.capabilities);
                                existWifis.remove(i);
                            }
                        } else if (wifi.getType().equalsIgnoreCase(WifiConnector.SecurityMode.IEEE8021X.getMode()) || wifi.getType().equalsIgnoreCase(WifiConnector.SecurityMode.WPA_EAP.getMode())) {
                            // EAP and 802.1X requests are kept when the capabilities contain "EAP"
                            // or the IEEE8021X mode string.
                            if ((!existWifiMode.capabilities.contains("EAP")) && !existWifiMode.capabilities.contains(WifiConnector.SecurityMode.IEEE8021X.getMode())) {
                                AppLogger.debug(TAG, "wifi mode error --> ssid : " + wifi.getSsid() + "; destWifiMode : " + wifi.getType() + " and existWifiMode : " + existWifiMode.capabilities);
                                existWifis.remove(i);
                            }
                        } else {
                            // Other types match as a substring of the type in upper case; for
                            // example type wpa2 matches capabilities [WPA2-PSK-CCMP][ESS].
                            if (!existWifiMode.capabilities.contains(wifi.getType().toUpperCase())) {
                                AppLogger.debug(TAG, "wifi mode error --> ssid : " + wifi.getSsid() + "; destWifiMode : " + wifi.getType() + " and existWifiMode : " + existWifiMode.capabilities);
                                existWifis.remove(i);
                            }
                        }
                    }

                    if (existWifis.isEmpty()) {
                        sendFailedResult("wifi指定类型错误");
                    } else {
                        connectWifi(existWifis);
                    }
                }
            }

            @Override
            public void onSearchFailed(WifiSearcher.ErrorType errType) {
                AppLogger.debug(TAG, "on search wifi failed " + errType.getErrMsg());
                sendFailedResult(errType.getErrMsg());
            }
        };

        WifiSearcher wifiSearcher = new WifiSearcher(proxy.getBrowser(), scanListener);
        // Wi-Fi is switched on first if it is off, because the scan starts right after.
        if (!wifiSearcher.wifiManager.isWifiEnabled()) wifiSearcher.enableWifi();
        wifiSearcher.startScan();
    }

    private void connectWifi(final List<WifiBean> wifis) {
        final WifiConnector wifiConnector = new WifiConnector(proxy.getBrowser());
        // An empty list means every candidate failed; the page gets a failure and the Wi-Fi
        // settings screen is opened, with any error from that swallowed.
        if (wifis.isEmpty()) {
            sendFailedResult("连接失败");
            try {
                proxy.getBrowser().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (Throwable e) {
                //ignore
            }

        } else {
            // The head is removed from the shared list before connecting, so the recursive call in
            // the callback sees only the entries not yet tried.
            final WifiBean wifiBean = wifis.get(0);
            wifis.remove(0);
            final String ssid = wifiBean.getSsid();
            // A missing extraInfo gives an empty user name and password.
            final String userName = wifiBean.getExtraInfo() == null ? "" : wifiBean.getExtraInfo().getUserName();
            final String password = wifiBean.getExtraInfo() == null ? "" : wifiBean.getExtraInfo().getPassword();
            final String capabilities = wifiBean.getCapabilities();
            final String destWifiType = wifiBean.getType();
            final WifiConnector.ConnectionCallback callback = new WifiConnector.ConnectionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        notifySucceed(wifiBean.getSsid());
                    } else {
                        connectWifi(wifis);
                    }
                }
            };

            // connect and the callback both run on this new thread, so any retry and the final
            // result are sent from off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(wifiConnector.connect(ssid, userName, password, WifiConnector.SecurityMode.wrap(destWifiType)));
                }
            }).start();
        }
    }

    /**
     * Wraps the connected SSID as {"wifiInfo":{"ssid":...}}; a JSONException is only printed, and
     * no result is sent.
     */
    private void notifySucceed(String connectedSsid) {
        try {
            JSONObject result = new JSONObject();
            JSONObject wifiInfo = new JSONObject();
            wifiInfo.put("ssid", connectedSsid);
            result.put("wifiInfo", wifiInfo);
            sendSucceedResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ssid, type and extraInfo come from the page's JSON; capabilities is filled in by searchWifis
     * from the matching scan result.
     */
    class WifiBean implements Serializable {

        private String ssid;

        private String type;

        private ExtraInfo extraInfo;

        private String capabilities;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ExtraInfo getExtraInfo() {
            return extraInfo;
        }

        public void setExtraInfo(ExtraInfo extraInfo) {
            this.extraInfo = extraInfo;
        }

        public String getCapabilities() {
            return capabilities;
        }

        public void setCapabilities(String capabilities) {
            this.capabilities = capabilities;
        }
    }

    /**
     * Credentials for a network, read by connectWifi when it calls the connector.
     */
    class ExtraInfo implements Serializable {

        String userName, password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
