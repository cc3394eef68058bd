package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM card of the device.
 */
public final class SimUtils {

    private SimUtils() {
    }

    /**
     * The mobile carrier of the SIM, e.g. "中国移动" for operator 46000; the name the SIM gives
     * for other operators, "" without a SIM.
     */
    public static String getProviderName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a SIM this may be "", which reaches the default case.
        String operator = manager == null ? null : manager.getSimOperator();
        if (operator == null) {
            return "";
        }
        // The code is the MCC (460 for China) followed by the MNC; each carrier holds several
        // MNCs.
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return "中国移动";
            case "46001":
            case "46006":
            case "46009":
                return "中国联通";
            case "46003":
            case "46005":
            case "46011":
                return "中国电信";
            default:
                // Any other operator gets the name stored on the SIM; null becomes "".
                String name = manager.getSimOperatorName();
                return name == null ? "" : name;
        }
    }
}
