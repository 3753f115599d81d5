package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Timed heart-rate samples of one compact date "yyyyMMdd". bpm_array holds count entries
 * "hour:minute:bpm", each followed by a comma.
 */
@DatabaseTable(tableName = "hrm_interval")
public class HrmIntervalEntity extends SyncEntity {

    @DatabaseField
    private String date;

    @DatabaseField
    private int count;

    @DatabaseField
    private String bpm_array;

    public HrmIntervalEntity() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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
