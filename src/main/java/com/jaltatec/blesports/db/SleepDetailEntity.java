package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Movement count of one hour of a night; start is the night's start in seconds since 2000, the
 * same value as SleepEntity start.
 */
@DatabaseTable(tableName = "sleep_detail")
public class SleepDetailEntity extends SyncEntity {

    @DatabaseField
    private int start;

    @DatabaseField
    private int hour;

    @DatabaseField
    private int step;

    public SleepDetailEntity() {
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
