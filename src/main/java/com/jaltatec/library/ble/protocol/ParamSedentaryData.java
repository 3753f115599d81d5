/*
 * Holds sedentary-alarm settings and heart-rate or blood-pressure alarm thresholds; both nested
 * objects are created up front.
 */
package com.jaltatec.library.ble.protocol;

public class ParamSedentaryData extends AData {

    public Unit unit;
    public SedentaryAlarm sedentaryAlarm = new SedentaryAlarm();
    public HrmBpAlarm hrmBpAlarm = new HrmBpAlarm();

    /**
     * The active time is split into a morning span and an afternoon span, each given only in whole
     * hours.
     */
    public static class SedentaryAlarm {
        public int startEffectiveHourAm;
        public int endEffectiveHourAm;
        public int startEffectiveHourPm;
        public int endEffectiveHourPm;
        public int repeatInWeek; //bit flag
        public boolean isAlarmOn;
    }
    /**
     * Heart-rate and blood-pressure alarms have separate on flags, and blood pressure has separate
     * systolic and diastolic thresholds.
     */
    public static class HrmBpAlarm {
        public boolean isHrmAlarmOn;
        public int triggerHrmAlarmValue;
        public boolean isBpAlarmOn;
        public int triggerSbpAlarmValue;
        public int triggerDbpAlarmValue;
    }
}
