/*
 * Maps one heart-rate session to a row of the heart_rate table through ORMLite. The guid key and
 * the sync columns come from SyncEntity. The session's figures are plain fields with a getter and
 * setter each.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One heart-rate session keyed by its compact start date-time. The zone times and total_sec are
 * seconds; bpm_array holds the samples, each followed by a comma.
 */
@DatabaseTable(tableName = "heart_rate")
public class HeartRateEntity extends SyncEntity {

    @DatabaseField
    private String start;

    /**
     * Whole session length in seconds, kept as an int.
     */
    @DatabaseField
    private int total_sec;

    /**
     * Seconds spent in this zone; weightloss, aerobic and athletic hold the other zones the same
     * way.
     */
    @DatabaseField
    private int warmup;

    @DatabaseField
    private int weightloss;

    @DatabaseField
    private int aerobic;

    @DatabaseField
    private int athletic;

    @DatabaseField
    private int avg_bpm;

    @DatabaseField
    private int max_bpm;

    /**
     * The only double among the figures, so fractional calories are kept.
     */
    @DatabaseField
    private double kcal;

    /**
     * With samples 72 and 75 this is "72,75,"; String.split(",") drops the trailing empty piece
     * and gives two values.
     */
    @DatabaseField
    private String bpm_array;

    /**
     * ORMLite needs this no-argument constructor to build objects for rows it reads back.
     */
    public HeartRateEntity() {
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public int getTotal_sec() {
        return total_sec;
    }

    public void setTotal_sec(int total_sec) {
        this.total_sec = total_sec;
    }

    public int getWarmup() {
        return warmup;
    }

    public void setWarmup(int warmup) {
        this.warmup = warmup;
    }

    public int getWeightloss() {
        return weightloss;
    }

    public void setWeightloss(int weightloss) {
        this.weightloss = weightloss;
    }

    public int getAerobic() {
        return aerobic;
    }

    public void setAerobic(int aerobic) {
        this.aerobic = aerobic;
    }

    public int getAthletic() {
        return athletic;
    }

    public void setAthletic(int athletic) {
        this.athletic = athletic;
    }

    public int getAvg_bpm() {
        return avg_bpm;
    }

    public void setAvg_bpm(int avg_bpm) {
        this.avg_bpm = avg_bpm;
    }

    public int getMax_bpm() {
        return max_bpm;
    }

    public void setMax_bpm(int max_bpm) {
        this.max_bpm = max_bpm;
    }

    public double getKcal() {
        return kcal;
    }

    public void setKcal(double kcal) {
        this.kcal = kcal;
    }

    public String getBpm_array() {
        return bpm_array;
    }

    public void setBpm_array(String bpm_array) {
        this.bpm_array = bpm_array;
    }
}
