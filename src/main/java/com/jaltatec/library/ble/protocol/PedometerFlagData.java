/*
 * Holds today's totals and the device's function and running bit flags, together with the masks
 * used to test them.
 */
package com.jaltatec.library.ble.protocol;

import com.alibaba.fastjson.JSON;

// running status
public class PedometerFlagData extends AData{
    public static final int FUNC_MASK_HRM = 0x0001;
    public static final int FUNC_MASK_SLEEP = 0x0002;
    public static final int FUNC_MASK_SPO2 = 0x0004;
    public static final int FUNC_MASK_UV = 0x0008;
    public static final int FUNC_MASK_BP = 0x0010;
    public static final int FUNC_MASK_GPS = 0x0020;
    public static final int FUNC_MASK_RUN = 0x0040;

    public int todayTotalStep;
    public int todayTotalSecond;
    public int functionFlag;
    public int runningFlag;
    public int spo2;
    public int uv;

    public static final int RUN_MASK_PEDO = 0x0001;
    public static final int RUN_MASK_MOVE = 0x0002;
    public static final int Run_MASK_HRM = 0x0020;
    public static final int RUN_MASK_HRM_RECORD = 0x0040;
    public static final int RUN_MASK_SPO2 = 0x0080;
    public static final int RUN_MASK_SLEEP = 0x0010;

    /**
     * Tests the mask against this object's own functionFlag.
     */
    public boolean haveFunction(int functionMask) {
        return haveFunction(functionMask, functionFlag);
    }

    /**
     * True when any bit of the mask is set: a flag of 0x0011 tested against 0x0010 gives 0x10 > 0,
     * so true; with a combined mask, one matching bit is enough.
     */
    public static boolean haveFunction(int functionMask, int functionFlag) {
        return (functionFlag & functionMask) > 0;
    }

    /**
     * Uses the same any-bit test as haveFunction, applied to runningFlag with the RUN_ masks.
     */
    public boolean isRunning(int runningMask) {
        return (runningFlag & runningMask) > 0;
    }

    @Override
    public String toString() {
        // Pretty-printed JSON of the public fields.
        return JSON.toJSONString(this, true);
    }
}
