/*
 * Scans nearby Wi-Fi networks and returns their SSID, BSSID and security type as wifiList. execute
 * refuses while the device hotspot is on and asks for Wi-Fi and location permissions; scanWifiList
 * then requires location (GPS) to be on for Android 6.0 and later; beginScan turns Wi-Fi on if
 * needed and starts a WifiSearcher whose listener sends the result. Each refused step ends with a
 * failure result instead.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.whistle.R;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.utils.WifiApUtils;
import com.prirarix.whistle.module.browser.utils.WifiSearcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWifiScanListCommand extends BrowserCommand {

    /**
     * Identifies the location-settings activity result, so the result listener below handles only
     * its own request.
     */
    private final int REQUEST_CODE = 914;
    /**
     * Shared by scan callbacks, each of which clears it first so networks from an earlier scan are
     * not repeated.
     */
    private List<WifiBean> wifiBeanList = new ArrayList<>();

    public GetWifiScanListCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
    }

    @Override
    public void execute(JSONObject arg) {

        // The scan is refused while the hotspot is on, with a failure saying the Wi-Fi list cannot
        // be scanned in that state.
        if (WifiApUtils.isApEnabled(application)) {
            sendFailedResult("wifi热点已开启，无法扫描wifi列表");
            return;
        }
        String[] perms = {
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        proxy.getBrowser().requestPermission(perms, new PermissionActivity.PermissionHandler() {
            @Override
            public void onGranted() {
                scanWifiList();
            }

            @Override
            public void onDenied(Context context, List<String> permissions) {
                sendFailedResult("未获取到wifi权限");
            }

            @Override
            public boolean onNeverAsk(List<String> permissions) {
                // Permanently refused permissions get the same failure as a plain denial.
                sendFailedResult("未获取到wifi权限");
                return true;
            }
        });

    }

    private void scanWifiList() {
        // On API 23 and above the scan starts only with location turned on; below 23 the GPS check
        // is skipped.
        if (Build.VERSION.SDK_INT >= 23 && !NetworkUtils.isGpsEnabled(application)) {
            WhistleUtils.showCenterDialog(proxy.getBrowser(), R.string.tips, R.string.dialog_msg_wifi_need_gps, R.string.ok, R.string.cancel, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Runs when the user returns from the system location settings; GPS is checked
                    // again, and if it is still off the page gets the Android 6.0 GPS failure.
                    proxy.getBrowser().startActivityForResult(intent, REQUEST_CODE, new PreferenceManager.OnActivityResultListener() {
                        @Override
                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (requestCode == REQUEST_CODE) {
                                if (NetworkUtils.isGpsEnabled(application)) {
                                    beginScan();
                                } else {
                                    sendFailedResult("安卓6.0已知问题，需开启GPS才能搜索Beacon");
                                }
                                // Returns true only for REQUEST_CODE results; results of other
                                // requests return false.
                                return true;
                            }
                            return false;
                        }
                    });

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling the dialog fails the request without opening settings.
                    sendFailedResult("安卓6.0已知问题，需开启GPS才能搜索Beacon");
                }
            });

        } else {
            beginScan();
        }
    }

    private void beginScan() {
        WifiSearcher wifiSearcher = new WifiSearcher(proxy.getBrowser(), listener);
        // Wi-Fi is switched on first when it is off, since a scan needs the radio enabled.
        if (!wifiSearcher.wifiManager.isWifiEnabled()) {
            wifiSearcher.enableWifi();
        }
        wifiSearcher.startScan();
    }


    /**
     * Created along with the command so beginScan can hand it to the searcher; success serializes
     * the list, failure forwards the searcher's error message.
     */
    private WifiSearcher.ScanListener listener = new WifiSearcher.ScanListener() {
        @Override
        public void onSearchSuccess(List<ScanResult> results) {
            wifiBeanList.clear();
            for (ScanResult result : results) {
                WifiBean wifiBean = new WifiBean();
                wifiBean.setSsid(result.SSID);
                wifiBean.setBssid(result.BSSID);
                wifiBean.setType(NetworkUtils.getWifiSecurityType(result.capabilities));
                wifiBeanList.add(wifiBean);
            }

            try {
                // Gson writes each WifiBean's private fields, giving objects with ssid, bssid and
                // type keys; the text is re-parsed so it can be nested in the org.json reply.
                String jsonDatas = WhistleUtils.gson.toJson(wifiBeanList);
                JSONArray data = new JSONArray(jsonDatas);
                JSONObject json = new JSONObject();
                json.put("wifiList", data);
                sendSucceedResult(json);
            } catch (Exception e) {
                e.printStackTrace();
                sendFailedResult(e.getClass().getSimpleName());
            }
        }

        @Override
        public void onSearchFailed(WifiSearcher.ErrorType type) {
            sendFailedResult(type.getErrMsg());
        }
    };

    /**
     * Holds one network for serialization; it has only setters because Gson reads the fields
     * directly.
     */
    class WifiBean implements Serializable {
        private String ssid;
        private String bssid;
        private String type;

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
