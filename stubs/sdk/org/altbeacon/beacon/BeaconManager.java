// Stand-in for the AltBeacon library: written for this project, not the library's code.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranges iBeacons with the device's Bluetooth LE scanner. Consumers bind, are told when ranging
 * can start, and the range notifiers get the beacons of each ranged region once a scan period.
 */
public class BeaconManager {
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final long SCAN_PERIOD = 1100;
    private static BeaconManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<>();
    private final List<Region> rangedRegions = new ArrayList<>();
    private final Map<String, Beacon> seen = new LinkedHashMap<>();
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            // This stub parses only iBeacon frames in Apple manufacturer data and needs no parser
            // set up, whereas AltBeacon by default detects only the AltBeacon layout and needs an
            // iBeacon BeaconParser added before it reports such beacons.
            Beacon beacon = Beacon.fromManufacturerData(record.getManufacturerSpecificData(APPLE_COMPANY_ID),
                    result.getRssi(), result.getDevice().getAddress());
            if (beacon != null) {
                seen.put(beacon.getBluetoothAddress(), beacon);
            }
        }
    };

    private final Runnable rangingCycle = new Runnable() {
        @Override
        public void run() {
            for (Region region : rangedRegions) {
                List<Beacon> beacons = new ArrayList<>();
                for (Beacon beacon : seen.values()) {
                    if (region.matchesBeacon(beacon)) {
                        beacons.add(beacon);
                    }
                }
                for (RangeNotifier notifier : new ArrayList<>(rangeNotifiers)) {
                    notifier.didRangeBeaconsInRegion(beacons, region);
                }
            }
            seen.clear();
            handler.postDelayed(this, SCAN_PERIOD);
        }
    };

    /**
     * The context argument is ignored in this stub, whereas AltBeacon keeps the application
     * context to run its scanning service.
     */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void bind(final BeaconConsumer consumer) {
        if (consumers.contains(consumer)) {
            return;
        }
        consumers.add(consumer);
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            stopScan();
        }
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (!rangeNotifiers.contains(notifier)) {
            rangeNotifiers.add(notifier);
        }
    }

    public void startRangingBeaconsInRegion(Region region) {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
        startScan();
    }

    public void stopRangingBeaconsInRegion(Region region) {
        rangedRegions.remove(region);
        if (rangedRegions.isEmpty()) {
            stopScan();
        }
    }

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanning || scanner == null) {
            return;
        }
        scanning = true;
        scanner.startScan(scanCallback);
        handler.postDelayed(rangingCycle, SCAN_PERIOD);
    }

    private void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(rangingCycle);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        seen.clear();
    }
}
