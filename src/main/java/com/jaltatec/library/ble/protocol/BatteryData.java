/*
 * Holds one battery level reading, printed as JSON by the inherited toString.
 */
package com.jaltatec.library.ble.protocol;

public class BatteryData extends AData {
    public int batteryLevel;// 电池电量

}
