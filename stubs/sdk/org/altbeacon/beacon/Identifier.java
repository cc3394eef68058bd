// Stand-in for the AltBeacon library: written for this project, not the library's code.
package org.altbeacon.beacon;

/**
 * One beacon identifier: the proximity UUID, or a major or minor number.
 */
public class Identifier {
    private final String value;

    Identifier(String value) {
        this.value = value;
    }

    public int toInt() {
        // A UUID throws NumberFormatException here, while AltBeacon throws
        // UnsupportedOperationException for identifiers over two bytes.
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && value.equals(((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
