/*
 * Bridges the AltBeacon library to the browser page. Once beaconManager is bound to this object,
 * for instance by BluetoothEnableListener after the user turns Bluetooth on,
 * onBeaconServiceConnect registers this as range notifier, starts ranging and reports success.
 * Each ranging round arrives in didRangeBeaconsInRegion, is converted to IBeacon objects and sent
 * to the page as a JSON array. release stops ranging and unbinds.
 */
package com.prirarix.whistle.module.browser.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.browser.view.InnerBrowser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The browser's beacon search: once bound to the beacon manager it ranges all iBeacons and
 * pushes each round to the page through BrowserProxy.onSearchBeacons, until release.
 */
public class IBeaconManager implements BeaconConsumer, RangeNotifier {

    public interface BeaconCallback {
        void onSuccess();

        void onFailed();
    }

    public InnerBrowser browser;
    public BluetoothAdapter bluetoothAdapter;
    public BeaconManager beaconManager;
    public BeaconCallback callback;
    private BrowserProxy proxy;
    /**
     * All three identifiers are null, so every beacon seen matches this region.
     */
    private Region region = new Region("whistle_all_beacons", null, null, null);

    public IBeaconManager(InnerBrowser browser, BrowserProxy proxy) {
        this.browser = browser;
        this.proxy = proxy;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        beaconManager = BeaconManager.getInstanceForApplication(browser);
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is added before ranging starts, so the first round is not missed.
        beaconManager.addRangeNotifier(this);
        beaconManager.startRangingBeaconsInRegion(region);
        // callback may be unset; success is reported only after ranging has started.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // An empty round still reaches the page, as an empty array.
        List<IBeacon> list = new ArrayList<>();
        for (Beacon beacon : beacons) {
            list.add(new IBeacon(beacon));
        }
        try {
            // Gson writes the IBeacon fields under their field names, and the text is parsed back
            // into a JSONArray for the proxy; on a JSONException the round is only logged and
            // dropped.
            proxy.onSearchBeacons(new JSONArray(WhistleUtils.gson.toJson(list)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getApplicationContext() {
        return browser.getApplicationContext();
    }

    public void release() {
        // Ranging is stopped and the binding dropped only while bound, so release may be called
        // more than once or before any bind.
        if (beaconManager.isBound(this)) {
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.unbind(this);
        }
        // Clearing the callback keeps a later connect from reporting success to a caller that has
        // released.
        callback = null;
    }

    /**
     * Result of the request to turn Bluetooth on: binds the beacon search when the user agreed.
     */
    public static class BluetoothEnableListener implements PreferenceManager.OnActivityResultListener {
        private IBeaconManager manager;
        private IBeaconManager.BeaconCallback callback;

        public BluetoothEnableListener(IBeaconManager manager, IBeaconManager.BeaconCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1111 is handled; returning false leaves other results to other
            // listeners.
            if (requestCode != 1111) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                // Binding leads to onBeaconServiceConnect, which reports success through the
                // manager's own callback, not the one held here.
                manager.beaconManager.bind(manager);
            } else {
                callback.onFailed();
            }
            return true;
        }
    }
}
