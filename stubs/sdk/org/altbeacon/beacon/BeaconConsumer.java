// Stand-in for the AltBeacon library: written for this project, not the library's code.
package org.altbeacon.beacon;

import android.content.Context;

/**
 * What binds to the BeaconManager; told when ranging can start.
 */
public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();
}
