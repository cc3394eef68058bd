package com.prirarix.baselib.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.R;
import com.prirarix.baselib.widget.ToastUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;

/**
 * Network state: connectivity, the network type, and the Wi-Fi and IP addresses of the device.
 */
public final class NetworkUtils {
    /**
     * The type getNetworkType2 gives for no network.
     */
    private static final int TYPE_NONE = -1;
    /**
     * The type getNetworkType2 gives for Wi-Fi; other types are TelephonyManager network types.
     */
    private static final int TYPE_WIFI = -101;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Like isNetworkAvailable, and toasts when there is no network.
     */
    public static boolean checkNetworkWithToast(Context context) {
        boolean available = isNetworkAvailable(context);
        if (!available) {
            ToastUtils.show(context, R.string.network_Unavailable);
        }
        return available;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * TYPE_NONE, TYPE_WIFI, or the TelephonyManager type of the mobile network.
     */
    public static int getNetworkType2() {
        NetworkInfo info = getActiveNetworkInfo(BaseApplication.getInstance());
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        return info.getSubtype();
    }

    /**
     * "wifi", "2g", "3g", "4g", "none" or "unknown" for a type of getNetworkType2.
     */
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case TYPE_NONE:
                return "none";
            case TYPE_WIFI:
                return "wifi";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                return "unknown";
        }
    }

    /**
     * The device's address on the Wi-Fi network, e.g. "192.168.1.5"; empty when not on Wi-Fi.
     */
    public static String getWifiIpAddress() {
        WifiInfo info = getWifiInfo(BaseApplication.getInstance());
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return "";
        }
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }

    /**
     * The BSSID of the access point the device is connected to, or "".
     */
    public static String getWifiBssid() {
        WifiInfo info = getWifiInfo(BaseApplication.getInstance());
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    /**
     * The SSID of the connected Wi-Fi network without the quotes the system adds, or "".
     */
    public static String getWifiSsid() {
        WifiInfo info = getWifiInfo(BaseApplication.getInstance());
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null) {
            return "";
        }
        return ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /**
     * The MAC address of the device's own Wi-Fi interface (the BSSID of a hotspot it opens), or "".
     */
    public static String getWifiMacAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    /**
     * The first IPv4 address of a network interface that is up and not the loopback, or "".
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The IP address the host of the URL resolves to, or "" when it does not resolve. Blocks, so
     * call it off the main thread.
     */
    public static String resolveHostAddress(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The security of a scanned network from its capabilities, e.g. "[WPA2-PSK-CCMP][ESS]" gives
     * "wpa2-psk": one of "ieee8021x", "wpa-eap", "wpa2-psk", "wpa-psk", "wep" or "open".
     */
    public static String getWifiSecurityType(String capabilities) {
        String caps = capabilities == null ? "" : capabilities.toUpperCase(Locale.US);
        if (caps.contains("IEEE8021X")) {
            return "ieee8021x";
        } else if (caps.contains("EAP")) {
            return "wpa-eap";
        } else if (caps.contains("WPA2-PSK")) {
            return "wpa2-psk";
        } else if (caps.contains("WPA-PSK")) {
            return "wpa-psk";
        } else if (caps.contains("WEP")) {
            return "wep";
        }
        return "open";
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }
}
