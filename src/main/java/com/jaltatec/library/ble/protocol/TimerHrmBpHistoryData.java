package com.jaltatec.library.ble.protocol;

import java.util.Date;
import java.util.List;

/**
 * Heart-rate (and blood-pressure) records measured at timed intervals.
 */
public class TimerHrmBpHistoryData extends AData {
    public List<OneRecord> recordList;

    public static class OneRecord {
        /**
         * 0: samples are heart rate only; 1: samples also carry sbp and dbp.
         */
        public int dataType;
        /** Start time of the record. */
        public Date date;
        /**
         * Samples "hour:minute:bpm," or "hour:minute:bpm:sbp:dbp," each ending with a comma.
         */
        public String hrmBpString;
        public int sampleCount;
    }
}
