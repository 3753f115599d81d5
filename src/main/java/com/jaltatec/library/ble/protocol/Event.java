/*
 * Event codes carried in device event packets, numbered 1 to 5; valueToEvent maps a code by
 * declaration order.
 */
package com.jaltatec.library.ble.protocol;

public enum Event {
    ACK(1), NACK(2), STOP(3), FIND_PHONE(4	), PRESS_KEY(5);

    public static Event valueToEvent(final int value) {
        return values()[value - 1];
    }

    private final int mValue;

    Event(final int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
}
