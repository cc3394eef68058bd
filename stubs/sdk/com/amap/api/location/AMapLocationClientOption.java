// Stand-in for the AMap location SDK: written for this project, not the vendor's code.
package com.amap.api.location;

/**
 * Settings of a location request. The stand-in answers once per start with the device's last
 * fix, whatever these say, so it keeps none of them.
 */
public class AMapLocationClientOption {

    /**
     * How the location is found.
     */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(AMapLocationMode locationMode) {
    }

    public void setNeedAddress(boolean needAddress) {
    }

    public void setOnceLocation(boolean onceLocation) {
    }

    public void setWifiActiveScan(boolean wifiActiveScan) {
    }

    public void setMockEnable(boolean mockEnable) {
    }

    public void setInterval(long interval) {
    }
}
