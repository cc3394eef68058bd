// Stand-in for the AMap location SDK: written for this project, not the vendor's code.
package com.amap.api.location;

/**
 * Told of each location result, on the main thread.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
