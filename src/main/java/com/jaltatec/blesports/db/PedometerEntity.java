/*
 * ORMLite row of the pedometer table with one day's totals: second, step, meter and kcal. The guid
 * key and the sync flags come from SyncEntity.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per day, keyed by the compact date string "yyyyMMdd".
 */
@DatabaseTable(tableName = "pedometer")
public class PedometerEntity extends SyncEntity {

    /**
     * Fixed-length "yyyyMMdd" text, so comparing two such strings gives the same order as
     * comparing the dates.
     */
    @DatabaseField
    private String date;

    @DatabaseField
    private int second;

    @DatabaseField
    private int step;

    @DatabaseField
    private int meter;

    /**
     * A double, unlike the whole-number totals, so fractional calories survive.
     */
    @DatabaseField
    private double kcal;

    /**
     * ORMLite needs this no-argument constructor to instantiate rows when reading.
     */
    public PedometerEntity() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getMeter() {
        return meter;
    }

    public void setMeter(int meter) {
        this.meter = meter;
    }

    public double getKcal() {
        return kcal;
    }

    public void setKcal(double kcal) {
        this.kcal = kcal;
    }
}
