/*
 * Converts the unit numbers 0 and 1 to METRIC and IMPERIAL and back.
 */
package com.jaltatec.library.ble.protocol;

public enum Unit {
    METRIC(0), IMPERIAL(1);

    public static Unit valueToUnit(final int value) {
        // Looks up by declaration position, so each value must equal its ordinal; any other number
        // throws.
        return values()[value];
    }

    private final int mValue;

    Unit(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
