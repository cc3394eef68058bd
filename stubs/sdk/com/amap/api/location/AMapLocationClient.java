// Stand-in for the AMap location SDK: written for this project, not the vendor's code.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Location client. startLocation answers, on the main thread, with the newest last known fix of
 * the device's location providers, or with an error when there is none or no permission.
 */
public class AMapLocationClient {
    /** Error codes of the results. */
    private static final int ERROR_NO_FIX = 4;
    private static final int ERROR_NO_PERMISSION = 12;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private Runnable pendingResult;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        stopLocation();
        final AMapLocation result = locate();
        pendingResult = new Runnable() {
            @Override
            public void run() {
                pendingResult = null;
                if (listener != null) {
                    listener.onLocationChanged(result);
                }
            }
        };
        handler.post(pendingResult);
    }

    public void stopLocation() {
        if (pendingResult != null) {
            handler.removeCallbacks(pendingResult);
            pendingResult = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(ERROR_NO_PERMISSION, "no location permission");
        }
        return newest == null ? new AMapLocation(ERROR_NO_FIX, "no location fix on this device")
                : new AMapLocation(newest);
    }
}
