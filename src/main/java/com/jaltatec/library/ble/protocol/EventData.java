/*
 * Decoded device event and its value; for find-phone, 1 starts and 0 stops.
 */
package com.jaltatec.library.ble.protocol;

public class EventData extends AData {

    public static final int VALUE_START_FIND_PHONE = 1;
    public static final int VALUE_STOP_FIND_PHONE = 0;
    public Event event;

    public int value;
}
