// Stand-in for the AMap location SDK: written for this project, not the vendor's code.
package com.amap.api.location;

import android.location.Location;

/**
 * A location result: a fix with error code 0, or an error code and its text. The stand-in does no
 * reverse geocoding, so the address parts are null.
 */
public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo;

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getStreetNum() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getAdCode() {
        return null;
    }
}
