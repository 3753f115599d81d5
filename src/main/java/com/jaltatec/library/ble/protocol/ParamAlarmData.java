/*
 * Holds the unit, language and three alarm slots; the alarms are created up front, so callers can
 * set their fields without creating them first.
 */
package com.jaltatec.library.ble.protocol;

public class ParamAlarmData extends AData {

    public Unit unit;
    public Language language;
    public Alarm alarm1 = new Alarm();
    public Alarm alarm2 = new Alarm();
    public Alarm alarm3 = new Alarm();

    public static class Alarm {
        /**
         * Hour and minute are stored separately with no range check.
         */
        public int alarmHour;
        public int alarmMinute;
        public int repeatInWeek;//bit flag
        public boolean isAlarmOn;
    }
}
