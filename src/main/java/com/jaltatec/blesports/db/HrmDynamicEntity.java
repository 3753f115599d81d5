package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One dynamic heart-rate session keyed by its compact start date-time. bpm_array holds count
 * samples, each followed by a comma; minute is the session length and step its step count.
 */
@DatabaseTable(tableName = "hrm_dynamic")
public class HrmDynamicEntity extends SyncEntity {

    @DatabaseField
    private String start;

    @DatabaseField
    private int minute;

    @DatabaseField
    private int step;

    @DatabaseField
    private int count;

    @DatabaseField
    private String bpm_array;

    public HrmDynamicEntity() {
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getBpm_array() {
        return bpm_array;
    }

    public void setBpm_array(String bpm_array) {
        this.bpm_array = bpm_array;
    }
}
