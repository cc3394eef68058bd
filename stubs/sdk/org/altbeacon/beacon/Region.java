// Stand-in for the AltBeacon library: written for this project, not the library's code.
package org.altbeacon.beacon;

/**
 * The beacons to range: those matching the given identifiers; a null identifier matches any.
 */
public class Region {
    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    /**
     * Regions are compared by identity here, while AltBeacon treats regions as equal when their
     * uniqueId is.
     */
    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matchesBeacon(Beacon beacon) {
        return (id1 == null || id1.equals(beacon.getId1()))
                && (id2 == null || id2.equals(beacon.getId2()))
                && (id3 == null || id3.equals(beacon.getId3()));
    }
}
