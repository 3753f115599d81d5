package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One night. start and end are seconds since 2000; wake, bad and good are minutes. date is the
 * compact date "yyyyMMdd" of the day the night is shown on (SleepBiz.saveSleepData).
 */
@DatabaseTable(tableName = "sleep")
public class SleepEntity extends SyncEntity {

    @DatabaseField
    private String date;

    @DatabaseField
    private int start;

    @DatabaseField
    private int end;

    @DatabaseField
    private int wake;

    @DatabaseField
    private int bad;

    @DatabaseField
    private int good;

    public SleepEntity() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getWake() {
        return wake;
    }

    public void setWake(int wake) {
        this.wake = wake;
    }

    public int getBad() {
        return bad;
    }

    public void setBad(int bad) {
        this.bad = bad;
    }

    public int getGood() {
        return good;
    }

    public void setGood(int good) {
        this.good = good;
    }
}
