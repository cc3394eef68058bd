package com.prirarix.whistle.module.browser.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Wi-Fi hotspot (soft AP) state and switching. The AP calls are hidden WifiManager methods, so
 * they are reached by reflection; from Android O on a hotspot is opened as a local-only one.
 */
public class WifiApUtils {

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Any reflection failure, including a missing method, reads as off.
     */
    public static boolean isApEnabled(Context context) {
        try {
            WifiManager wifiManager = getWifiManager(context);
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike isApEnabled, lookup and invoke failures go to the caller.
     */
    public static WifiConfiguration getWifiApConfiguration(Context context) throws Exception {
        WifiManager wifiManager = getWifiManager(context);
        Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
        return (WifiConfiguration) method.invoke(wifiManager);
    }

    public static boolean closeWifiAp(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // No config is passed, since only false matters for turning the AP off.
            return (Boolean) method.invoke(wifiManager, null, false);
        } catch (NoSuchMethodException e) {
            // Android O and later stop the soft AP instead
            try {
                return (Boolean) wifiManager.getClass().getMethod("stopSoftAp").invoke(wifiManager);
            } catch (Exception e1) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a hotspot with the given name and password (type "open" needs none); Wi-Fi is turned
     * off first, as the two can't run together.
     */
    public static boolean openWifiAP(Context context, String ssid, String password, String type) throws Exception {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // Any type other than "open" becomes WPA-PSK with the password. For "open" the password is
        // not used.
        if ("open".equals(type)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = password;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // This has no fallback like closeWifiAp has: a missing method or a failing call throws to
        // the caller.
        Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        return (Boolean) method.invoke(wifiManager, config, true);
    }

    /**
     * Needs API 26, so callers must check the version first. The system picks the hotspot's name
     * and password.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void openLocalOnlyHotspot(Context context, WifiManager.LocalOnlyHotspotCallback callback) {
        getWifiManager(context).startLocalOnlyHotspot(callback, null);
    }
}
