/*
 * Joins a Wi-Fi network by SSID and blocks until the supplicant reports the connection completed
 * or 20 seconds pass. connect builds a WifiConfiguration for the chosen SecurityMode, adds it, or
 * falls back to an existing entry with the same quoted SSID, and enables it while disabling the
 * others. A broadcast receiver registered only for the duration of the call compares the current
 * connection with networkId. When they match, it sets the shared connected flag and signals the
 * condition under the same lock that connect waits on.
 */
package com.prirarix.whistle.module.browser.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.module.browser.sdk.ConnectWifiCommand;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 用于连接指定SSID的WiFi热点
 */
public final class WifiConnector {
    /**
     * Log output from this class appears under the ConnectWifiCommand tag.
     */
    final String TAG = ConnectWifiCommand.class.getSimpleName();

    public interface ConnectionCallback {
        void onResult(boolean success);
    }

    Context context;
    WifiManager wifiManager;

    /**
     * 支持的安全认证方式
     */
    public static enum SecurityMode {
        OPEN("open"), WEP("wep"), WPA_PSK("wpa-psk"), WPA_EAP("wpa-eap"), WPA2_PSK("wpa2-psk"), IEEE8021X("ieee8021x"),

        ;

        String mode;

        private SecurityMode(String mode) {
            this.mode = mode;
        }

        public final String getMode() {
            return mode;
        }

        /**
         * Matching against the mode strings ignores case, so "WPA2-PSK" gives WPA2_PSK. Null,
         * empty or unknown strings all fall back to OPEN.
         */
        public static SecurityMode wrap(String securityStr) {
            if (TextUtils.isEmpty(securityStr))
                return OPEN;

            for (SecurityMode mode : values()) {
                if (mode.mode.equalsIgnoreCase(securityStr))
                    return mode;
            }

            return OPEN;
        }
    }

    // 网络状态监听器
    WiFiConncetReceiver  receiver;
    /**
     * The lock and condition guard connected and carry the signal from the receiver thread to the
     * thread blocked in connect.
     */
    Lock                 lock;
    Condition            connectedCondition;
    boolean              connected   = false;
    /**
     * Holds the id of the network most recently added or found. The receiver compares against it,
     * so it must be set before the receiver is registered.
     */
    int                  networkId = -1;

    public WifiConnector(Context context) {
        this.context = context;
        lock = new ReentrantLock();
        connectedCondition = lock.newCondition();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        receiver = new WiFiConncetReceiver();
    }

    /**
     * 连接指定SSID的wifi网络，
     * @param ssid 热点名
     * @param identity 身份identity，仅 802.1X 和 WPA-EAP 的加密方式需要
     * @param password   密码
     * @param securityMode 加密方式
     * @return true-连接成功；false-连接失败
     */
    public final boolean connect(String ssid, String identity, String password, SecurityMode securityMode) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // WifiConfiguration expects an ASCII SSID wrapped in double quotes. The same quoted form
        // is used for the lookup below.
        config.SSID = "\"" + ssid + "\"";

        switch (securityMode) {
            case WPA_PSK:
            case WPA2_PSK:
                // Like the SSID, a passphrase-style pre-shared key is given in quotes. Both WPA
                // and RSN (WPA2) with CCMP and TKIP are allowed, so WPA_PSK and WPA2_PSK build
                // identical configs.
                config.preSharedKey = "\"" + password + "\"";
                config.hiddenSSID = true;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.status = WifiConfiguration.Status.ENABLED;
                break;
            case WPA_EAP:
            case IEEE8021X:
                config.hiddenSSID = true;
                // WifiEnterpriseConfig exists only from API 18. On older systems no identity,
                // password or EAP method is set, and only the key-management flags below apply.
                if (Build.VERSION.SDK_INT >= 18) {
                    config.enterpriseConfig = new WifiEnterpriseConfig();
                    config.enterpriseConfig.setIdentity(identity);
                    config.enterpriseConfig.setPassword(password);
                    config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                }
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.status = WifiConfiguration.Status.ENABLED;
                break;
            case WEP:
                // The WEP key goes in slot 0, and that slot is used for sending.
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case OPEN:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        networkId = wifiManager.addNetwork(config);

        // addNetwork returns -1 when it fails, for example when a config for this SSID already
        // exists. The existing entry's id is then reused. If none is found, networkId stays -1.
        if (networkId == -1)
            networkId = findConfiguredNetworkId(config.SSID);

        wifiManager.saveConfiguration();

        // Registered just before enabling, so no state change caused by enableNetwork is missed.
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        lock.lock();
        // connected is reset under the lock. The receiver also needs the lock, so it cannot set
        // the flag until await releases it, and a completion cannot be lost between enableNetwork
        // and await.
        connected = false;
        try {
            // The true argument disables all other configured networks, so the device attempts
            // only this one.
            if (wifiManager.enableNetwork(networkId, true)) {
                try {
                    // Returns on a signal, a timeout or an interrupt. The result is whatever
                    // connected holds at that point, so a timeout gives false.
                    connectedCondition.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return connected;
            } else {
                return false;
            }
        } finally {
            // The finally block runs on every return path, so the lock is released and the
            // receiver unregistered even when enableNetwork fails.
            lock.unlock();
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * 查看指定 ssid 连接配置的网络id
     */
    private int findConfiguredNetworkId(String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                // Compared against the quoted SSID, ignoring case, and the first match wins.
                if (ssid.equalsIgnoreCase(wifiConfiguration.SSID)) {
                    return wifiConfiguration.networkId;
                }
            }
        }
        return -1;
    }

    /*
     * 网络状态监听的接收器
     */
    protected class WiFiConncetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                lock.lock();
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                AppLogger.debug(TAG, "WifiConnectReceiver onReceive : networkId ?= "
                        + (wifiInfo.getNetworkId() == networkId) + " supplicantState = " + wifiInfo.getSupplicantState());

                // Only a COMPLETED supplicant state on the network this call enabled counts.
                // Intermediate states and other networks are ignored.
                if (wifiInfo.getNetworkId() == networkId
                                && (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)) {

                    connected = true;
                    connectedCondition.signalAll();
                }
                lock.unlock();
            }
        }

    }
}
