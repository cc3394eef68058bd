/*
 * Estimates a distance from a signal strength reading and its calibrated transmit power, then
 * sorts that estimate into proximity levels 0 to 3.
 */
package com.prirarix.whistle.module.browser.utils;

import com.prirarix.whistle.common.utils.AppLogger;

public class RssiAccuracy {

    final public static String TAG = RssiAccuracy.class.getSimpleName();
    private static final char[] EMPTY_CHARS = new char[0];

    /**
     * 根据信号强度估算距离
     *
     * @param txPower
     * @param rssi
     * @return 估算的距离，无法估算时返回 -1
     */
    protected static double calculateAccuracy(int txPower, double rssi) {
        // A zero reading is treated as no measurement and returns -1, which toProximityLevel maps
        // to level 0.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        AppLogger.debug(TAG, "calculating accuracy based on rssi of " + rssi);

        // Both values are normally negative dBm, so the ratio is positive. For example, txPower
        // -59 and rssi -65 give a ratio of about 1.10, which takes the else branch: 0.89976 ×
        // 1.10^7.7095 + 0.111 ≈ 2.01.
        double ratio = rssi * 1.0 / txPower;
        double accuracy;
        if (ratio < 1.0) {
            // For a reading stronger than txPower, e.g. rssi -50 and txPower -59, the ratio is
            // about 0.847, and 0.847^10 ≈ 0.19.
            accuracy = Math.pow(ratio, 10);
        } else {
            accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            AppLogger.debug(TAG, " avg rssi: " + rssi + " accuracy: " + accuracy);
        }
        return accuracy;
    }

    /**
     * Below 0 gives 0, [0, 0.5) gives 1, [0.5, 4] gives 2 and anything larger gives 3. For
     * example, 2.01 maps to 2.
     */
    protected static int toProximityLevel(double acc) {
        int proximityLevel = 0; // 0 for unknown
        if (acc < 0) {
            proximityLevel = 0;
        } else if (acc < 0.5) {
            proximityLevel = 1;
        } else if (acc <= 4) {
            proximityLevel = 2;
        } else {
            proximityLevel = 3;
        }
        return proximityLevel;
    }


}
