/*
 * Gathers the four parameter blocks into one object; each field stays null until it is assigned.
 */
package com.jaltatec.library.ble.protocol;

public class ParamData extends AData {

    public ParamPersonalData personalData;
    public ParamReminderData reminderData;
    public ParamSedentaryData sedentaryData;
    public ParamAlarmData alarmData;

}
