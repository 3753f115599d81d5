package com.jaltatec.library.ble.protocol;

import android.util.SparseIntArray;

/**
 * Steps of one day by hour.
 */
public class HourStepData extends AData {
    /**
     * Keys are hours 0-23 and values the steps in that hour.
     */
    public SparseIntArray hourStepMap;
}
