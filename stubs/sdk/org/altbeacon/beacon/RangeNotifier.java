// Stand-in for the AltBeacon library: written for this project, not the library's code.
package org.altbeacon.beacon;

import java.util.Collection;

/**
 * Receives the beacons seen in a ranged region, about once a second.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
