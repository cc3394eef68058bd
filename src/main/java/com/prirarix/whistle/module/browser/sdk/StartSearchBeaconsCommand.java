/*
 * Starts iBeacon scanning for a page after a chain of checks: API 18 or later, Bluetooth LE
 * support, a Bluetooth adapter, the Bluetooth and location permissions, and on Android 6.0 and
 * later an enabled GPS. Each failed check sends a failure result. When all checks pass,
 * startSearchBeacon enables Bluetooth if needed and binds the shared IBeaconManager from the
 * proxy, which carries the result callback. sendTestData and sendCallback instead push made-up
 * beacon lists to the page through proxy.onSearchBeacons.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.whistle.R;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.utils.IBeacon;
import com.prirarix.whistle.module.browser.utils.IBeaconManager;
import com.prirarix.whistle.module.browser.view.InnerBrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartSearchBeaconsCommand extends BrowserCommand {

    /**
     * This is a running counter for the fake beacon addresses; each sendCallback call uses two
     * values.
     */
    private int beaconCount = 0;

    public StartSearchBeaconsCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        if (Build.VERSION.SDK_INT < 18) {
            sendFailedResult("安卓系統版本过低，不支持相关功能");
            return;
        }

        PackageManager packageManager = application.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            sendFailedResult("设备不支持相关功能");
            return;
        }

        IBeaconManager iBeaconManager = proxy.getiBeaconManager();
        // A null adapter is reported with the same failure text as a missing LE feature.
        if (iBeaconManager.bluetoothAdapter == null) {
            sendFailedResult("设备不支持相关功能");
            return;
        }

        String[] permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both location permissions are requested together with the Bluetooth ones, and the same
        // tryToStart runs whether they were already held or have just been granted.
        if (PermissionUtils.hasPermissions(application, permissions)) {
            tryToStart();
        } else {
            InnerBrowser browser = proxy.getBrowser();
            browser.requestPermission(permissions,
                    new PermissionActivity.PermissionHandler() {
                        @Override
                        public void onGranted() {
                            tryToStart();
                        }

                        @Override
                        public void onDenied(Context ctx, List<String> permissions) {
                            sendFailedResult("未获取到蓝牙权限");
                        }

                        @Override
                        public boolean onNeverAsk(List<String> permissions) {
                            // Denial and never-ask send the same failure text.
                            sendFailedResult("未获取到蓝牙权限");
                            return true;
                        }
                    });
        }
    }

    /**
     * On Android 6.0 and later, beacon search is gated on GPS. If GPS is off, a dialog offers the
     * location settings screen, and the search starts only if GPS is on when that screen returns.
     * Cancelling the dialog, or returning with GPS still off, sends a failure.
     */
    private void tryToStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !NetworkUtils.isGpsEnabled(application)) {
            InnerBrowser browser = proxy.getBrowser();
            WhistleUtils.showCenterDialog(browser, R.string.tips,
                    R.string.dialog_msg_need_gps, R.string.ok, R.string.cancel, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            proxy.getBrowser().startActivityForResult(intent, 10002,
                                    new PreferenceManager.OnActivityResultListener() {
                                        @Override
                                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                            // Only request 10002 is handled and returns true; any
                                            // other request code returns false untouched.
                                            if (requestCode == 10002) {
                                                if (NetworkUtils.isGpsEnabled(application)) {
                                                    startSearchBeacon();
                                                } else {
                                                    //通知js
                                                    sendFailedResult("安卓6.0已知问题，需开启GPS才能搜索Beacon");
                                                }
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendFailedResult("安卓6.0已知问题，需开启GPS才能搜索Beacon");
                        }
                    });
        } else {
            startSearchBeacon();
        }
    }

    /**
     * Stores the callback on the shared manager first, so it is in place for whichever path
     * follows. With Bluetooth on, an already bound manager reports success at once and an unbound
     * one is bound. With Bluetooth off, the system enable request 1111 is started, and
     * BluetoothEnableListener receives the manager and callback to continue.
     */
    private void startSearchBeacon() {
        IBeaconManager iBeaconManager = proxy.getiBeaconManager();

        //会开启蓝牙服务
        IBeaconManager.BeaconCallback callback = new IBeaconManager.BeaconCallback() {
            @Override
            public void onSuccess() {
                sendSucceedResult(new JSONObject());
            }

            @Override
            public void onFailed() {
                sendFailedResult("蓝牙未开启");
            }
        };
        // This repeats the API 18 check from execute, so nothing here runs on older devices.
        if (Build.VERSION.SDK_INT >= 18) {
            iBeaconManager.callback = callback;
            if (iBeaconManager.bluetoothAdapter.isEnabled()) {
                if (iBeaconManager.beaconManager.isBound(iBeaconManager)) {
                    callback.onSuccess();
                } else {
                    iBeaconManager.beaconManager.bind(iBeaconManager);
                }
            } else {
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                iBeaconManager.browser.startActivityForResult(intent, 1111, new IBeaconManager.BluetoothEnableListener(iBeaconManager, callback));
            }
        }
    }

    private void sendTestData() {
        // Calls sendCallback every 2000 ms starting at once, plus one direct call, so two batches
        // go out almost immediately.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                sendCallback();
            }
        }, 0, 2000);

        sendCallback();
    }

    /**
     * Builds two IBeacon objects with only an address set, e.g. beacon0 and beacon1 on the first
     * call and beacon2 and beacon3 on the next. It serializes the list with Gson and hands the
     * resulting JSONArray to the proxy.
     */
    private void sendCallback() {
        IBeacon beacon = new IBeacon();
        beacon.setBluetoothAddress("beacon" + beaconCount);
        beaconCount++;

        IBeacon beacon2 = new IBeacon();
        beacon2.setBluetoothAddress("beacon" + beaconCount);
        beaconCount++;

        ArrayList<IBeacon> list = new ArrayList<>();
        list.add(beacon);
        list.add(beacon2);

        try {
            JSONArray array = new JSONArray(WhistleUtils.gson.toJson(list));
            proxy.onSearchBeacons(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
