// Stand-in for the AltBeacon library: written for this project, not the library's code.
package org.altbeacon.beacon;

/**
 * An iBeacon advertisement: its identifiers, the calibrated power at one metre and the signal
 * strength it was received with.
 */
public class Beacon {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    private final int txPower;
    private final int rssi;
    private final String bluetoothAddress;

    Beacon(String uuid, int major, int minor, int txPower, int rssi, String bluetoothAddress) {
        this.id1 = new Identifier(uuid);
        this.id2 = new Identifier(String.valueOf(major));
        this.id3 = new Identifier(String.valueOf(minor));
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * Reads an iBeacon frame from Apple manufacturer data (0x02 0x15, UUID, major, minor, power);
     * null for anything else.
     */
    static Beacon fromManufacturerData(byte[] data, int rssi, String bluetoothAddress) {
        // Only iBeacon frames are read here. AltBeacon parses only its own layout by default and
        // needs a BeaconParser added for iBeacon.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format("%02x", data[i] & 0xff));
        }
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        return new Beacon(uuid.toString(), major, minor, data[22], rssi, bluetoothAddress);
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }
}
