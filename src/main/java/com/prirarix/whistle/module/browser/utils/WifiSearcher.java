/*
 * Runs one Wi-Fi scan and reports it once. startScan checks that Wi-Fi is on, registers for the
 * scan-results broadcast and starts the scan with a 15 s timeout on the main looper. Whichever of
 * broadcast or timeout comes first calls finish, which unregisters, cancels the timeout and hands
 * the current results, or NO_WIFI_FOUND, to the listener. Failures before the scan starts are
 * reported straight from startScan.
 */
package com.prirarix.whistle.module.browser.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * One Wi-Fi scan: startScan answers the listener once, with the results the system reports, or
 * with the reason it failed. A scan that reports nothing within 15 s ends with what is known.
 */
public class WifiSearcher {
    /**
     * Timeout in milliseconds, 15,000.
     */
    private static final long SCAN_TIMEOUT = 15 * 1000;

    /**
     * Failure kinds, each with a message for the user.
     */
    public enum ErrorType {
        WIFI_DISABLED("wifi未开启"),
        SCAN_FAILED("扫描wifi失败"),
        NO_WIFI_FOUND("未扫描到wifi");

        private String errMsg;

        ErrorType(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    public interface ScanListener {
        void onSearchSuccess(List<ScanResult> results);

        void onSearchFailed(ErrorType errType);
    }

    public WifiManager wifiManager;
    private Context context;
    private ScanListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finish and never reset, so a broadcast and a timeout together still give
     * one answer.
     */
    private boolean finished;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public WifiSearcher(Context context, ScanListener listener) {
        // The receiver is registered and unregistered on this same application context.
        this.context = context.getApplicationContext();
        this.listener = listener;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only asks for Wi-Fi to be turned on; startScan still fails with WIFI_DISABLED until the
     * adapter reports enabled.
     */
    public void enableWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void startScan() {
        if (!wifiManager.isWifiEnabled()) {
            listener.onSearchFailed(ErrorType.WIFI_DISABLED);
            return;
        }
        // Registered before the scan starts, so a fast result broadcast is not missed.
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.startScan()) {
            // A refused scan sends no broadcast, so the receiver is removed here and no timeout is
            // posted.
            context.unregisterReceiver(receiver);
            listener.onSearchFailed(ErrorType.SCAN_FAILED);
            return;
        }
        handler.postDelayed(timeout, SCAN_TIMEOUT);
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        context.unregisterReceiver(receiver);
        // After a timeout these are the last results the system kept, which may predate this scan.
        List<ScanResult> results = wifiManager.getScanResults();
        // Null and empty are both reported as NO_WIFI_FOUND.
        if (results == null || results.isEmpty()) {
            listener.onSearchFailed(ErrorType.NO_WIFI_FOUND);
        } else {
            listener.onSearchSuccess(results);
        }
    }
}
