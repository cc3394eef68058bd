package com.prirarix.whistle.module.browser.utils;

import org.altbeacon.beacon.Beacon;

/**
 * A beacon as the page gets it: identifiers, signal, estimated distance in metres and proximity
 * (0 unknown, 1 immediate, 2 near, 3 far).
 */
public class IBeacon {
    /**
     * These field names are the JSON keys the page sees, since IBeaconManager serialises this
     * class with Gson.
     */
    private String uuid;
    private int major;
    private int minor;
    private int rssi;
    private int txPower;
    private double accuracy;
    private int proximity;
    private String bluetoothAddress;

    public IBeacon() {
    }

    public IBeacon(Beacon beacon) {
        uuid = beacon.getId1().toString();
        major = beacon.getId2().toInt();
        minor = beacon.getId3().toInt();
        rssi = beacon.getRssi();
        txPower = beacon.getTxPower();
        // Accuracy and proximity are derived here by RssiAccuracy from txPower and rssi.
        accuracy = RssiAccuracy.calculateAccuracy(txPower, rssi);
        proximity = RssiAccuracy.toProximityLevel(accuracy);
        bluetoothAddress = beacon.getBluetoothAddress();
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }
}
