/*
 * Opens a Wi-Fi hotspot when a page asks and reports its type, ssid, bssid and local address back.
 * execute parses params into HotPotBean with Gson. If an access point is already running, it fails
 * when the SSID matches and closes it otherwise. It then validates the bean and requests Wi-Fi and
 * location permissions. Once those are granted, and above API 22 once the app may write system
 * settings, tryToOptWifi runs. On Android O and later it starts a local-only hotspot whose
 * reservation supplies the configuration. On older versions it opens a configured access point,
 * whose details getReturnData reads back after a five-second delay.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.utils.WifiApUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class OpenWifiHotspotCommand extends BrowserCommand {

    public OpenWifiHotspotCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(final JSONObject params) {
        // Gson fills HotPotBean's private fields from the JSON keys ssid, password and type. Keys
        // that are absent leave their fields null.
        final HotPotBean bean = WhistleUtils.gson.fromJson(params.toString(), HotPotBean.class);
        // A running access point with the requested SSID ends the command. One with a different
        // SSID is closed so the new one can be opened.
        if (WifiApUtils.isApEnabled(application)) {
            try {
                if (WifiApUtils.getWifiApConfiguration(application).SSID.equals(bean.getSsid())) {
                    sendFailedResult("wifi ap is already opened");
                    return;
                } else {
                    WifiApUtils.closeWifiAp(application);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendFailedResult(e.getClass().getSimpleName());
            }
        }

        // checkParams sends its own failure message, so a false result only needs to stop here.
        if (!checkParams(bean)) {
            return;
        }

        proxy.getBrowser().requestPermission(new String[]{
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                new PermissionActivity.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        // Above API level 22 the app also needs permission to modify system
                        // settings. Without it, the user is sent to the system screen that grants
                        // that access for this package, instead of the hotspot being opened.
                        if (Build.VERSION.SDK_INT > 22) {
                            if (!Settings.System.canWrite(application)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + proxy.getBrowser().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                proxy.getBrowser().startActivity(intent);
                            } else {
                                tryToOptWifi(bean);
                            }
                        } else {
                            tryToOptWifi(bean);
                        }
                    }

                    @Override
                    public void onDenied(Context context, List<String> deniedPermissions) {
                        sendFailedResult("");
                    }

                    @Override
                    public boolean onNeverAsk(List<String> permissions) {
                        sendFailedResult("");
                        return true;
                    }
                });
    }


    /**
     * On Android O and later any bean is accepted, because the local-only hotspot uses the
     * configuration the system supplies rather than the bean's values. Earlier versions need a
     * non-empty ssid of at most 32 characters. A password of 8 to 63 characters is also required
     * unless type is "open". For example, type "wpa" with the 7-character password "1234567" fails
     * the minimum-length check.
     */
    private boolean checkParams(HotPotBean bean) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }

        // The comparison is case-sensitive, so only the exact value "open" skips the password. A
        // null or other type counts as a secured hotspot.
        if ("open".equals(bean.getType())) {
            if (TextUtils.isEmpty(bean.getSsid())) {
                sendFailedResult("热点ssid不能为空");
                return false;
            }
        } else {
            if (TextUtils.isEmpty(bean.getSsid()) || TextUtils.isEmpty(bean.getPassword())) {
                sendFailedResult("热点ssid和password都不能为空");
                return false;
            }
        }

        // 开放热点不需要密码
        if (!"open".equals(bean.getType())) {
            // Reached only with a non-empty password, since the check above fails otherwise, so
            // length() is never called on null here.
            if (bean.getPassword().length() < 8) {
                sendFailedResult("热点password不能少于8位");
                return false;
            }

            if (bean.getPassword().length() > 63) {
                sendFailedResult("");
                return false;
            }
        }

        // ssid is known to be non-empty here for the same reason.
        if (bean.getSsid().length() > 32) {
            sendFailedResult("");
            return false;
        }

        return true;
    }

    private void tryToOptWifi(final HotPotBean bean) {

        try {
            // The local-only hotspot reports through its callback later. The older path returns a
            // boolean at once and reads the details after a delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = proxy.getBrowser();
                WifiManager.LocalOnlyHotspotCallback callback = new WifiManager.LocalOnlyHotspotCallback() {
                    @TargetApi(Build.VERSION_CODES.O)
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                        super.onStarted(reservation);
                        // The reservation's configuration carries the SSID and pre-shared key in
                        // use, and these are returned instead of the bean's values. Only type is
                        // echoed from the request.
                        WifiConfiguration configuration = reservation.getWifiConfiguration();
                        try {
                            String ssid = configuration.SSID;
                            String bssid = NetworkUtils.getWifiMacAddress(application);
                            String ip = NetworkUtils.getLocalIpAddress();
                            String password = configuration.preSharedKey;
                            JSONObject result = new JSONObject();
                            result.put("type", bean.type);
                            result.put("ssid", ssid);
                            result.put("bssid", bssid);
                            result.put("", ip);
                            result.put("", password);
                            sendSucceedResult(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendFailedResult(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int reason) {
                        super.onFailed(reason);
                        // reason is WifiManager's integer failure code, appended to the message as
                        // a number.
                        sendFailedResult("开启热点失败" + reason);
                    }
                };

                WifiApUtils.openLocalOnlyHotspot(context, callback);
            } else {
                // openWifiAP gets the bean's ssid, password and type. A true result only starts
                // the delayed read of the hotspot's details.
                if (WifiApUtils.openWifiAP(application, bean.getSsid(), bean.getPassword(), bean.getType())) {
                    getReturnData(bean.getType());
                } else {
                    sendFailedResult("开启热点失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailedResult(e.getMessage());
        }
    }

    /**
     * Waits 5 × 1000 ms, which is five seconds, on the main handler before reading the access
     * point's SSID and the addresses, giving the hotspot time to come up. The result is sent from
     * that posted task. Any exception there becomes a failure named by its exception class.
     */
    private void getReturnData(final String type) {
        application.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String ssid = WifiApUtils.getWifiApConfiguration(application).SSID;
                    String bssid = NetworkUtils.getWifiMacAddress(application);
                    String ip = NetworkUtils.getLocalIpAddress();
                    JSONObject result = new JSONObject();
                    result.put("type", type);
                    result.put("ssid", ssid);
                    result.put("bssid", bssid);
                    result.put("", ip);
                    sendSucceedResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendFailedResult(e.getClass().getSimpleName());
                }
            }
        }, 5 * 1000);
    }

    /**
     * Gson deserialization target. It has no setters, so its fields are filled only from the
     * parsed JSON.
     */
    class HotPotBean implements Serializable {

        private String ssid;
        private String password;
        private String type;

        public String getPassword() {
            return password;
        }

        public String getSsid() {
            return ssid;
        }

        public String getType() {
            return type;
        }
    }
}
