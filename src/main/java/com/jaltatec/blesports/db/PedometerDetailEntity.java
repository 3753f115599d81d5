/*
 * ORMLite row of the pedometer_detail table holding one hour's step count of a day. A full day
 * therefore spreads over up to 24 rows that share the same date. The sync columns come from
 * SyncEntity.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Steps of one hour (0-23) of one compact date "yyyyMMdd".
 */
@DatabaseTable(tableName = "pedometer_detail")
public class PedometerDetailEntity extends SyncEntity {

    @DatabaseField
    private String date;

    @DatabaseField
    private int hour;

    @DatabaseField
    private int step;

    /**
     * No-argument constructor that ORMLite uses when reading rows back.
     */
    public PedometerDetailEntity() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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
