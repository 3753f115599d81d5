/*
 * Maps one row of the track_today table: a date string plus aggregate figures that repeat
 * TrackEntity's totals, its max/avg/min triples for hrm, speed and v_speed, and its targets. It
 * has no array, type, mode, name, total_point or cadence columns. It extends SyncEntity directly
 * rather than TrackEntity, so new TrackEntity fields do not reach this table. The table is created
 * in onCreate or when upgrading from version 1, and no ALTER step touches it.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "track_today")
public class TrackTodayEntity extends SyncEntity {

    /**
     * Equals the date field's column name, since no columnName is set; the field is a String, so
     * SQL comparisons on this column are textual.
     */
    public static final String COL_DATE = "date";

    public TrackTodayEntity() {
    }

    @DatabaseField
    private String date;


    /**
     * Each field below has the same name and Java type as its TrackEntity counterpart, so values
     * can be copied between the two field by field without conversion.
     */
    @DatabaseField
    private int meter;

    @DatabaseField
    private int kcal;

    @DatabaseField
    private double area;

    @DatabaseField
    private int hrm_max;

    @DatabaseField
    private int hrm_avg;

    @DatabaseField
    private int hrm_min;

    @DatabaseField
    private double speed_max;

    @DatabaseField
    private double speed_avg;

    @DatabaseField
    private double speed_min;

    @DatabaseField
    private double v_speed_max;

    @DatabaseField
    private double v_speed_avg;

    @DatabaseField
    private double v_speed_min;

    @DatabaseField
    private int active_sec;

    @DatabaseField
    private int target_km;

    @DatabaseField
    private int target_kcal;

    @DatabaseField
    private int target_minute;

    @DatabaseField
    private double perimeter;

    @DatabaseField
    private int step;

    @DatabaseField
    private int target_step;

    /**
     * Plain accessors; ORMLite reads and writes the fields directly, not through these methods.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getMeter() {
        return meter;
    }

    public void setMeter(int meter) {
        this.meter = meter;
    }

    public int getKcal() {
        return kcal;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public int getActive_sec() {
        return active_sec;
    }

    public void setActive_sec(int active_sec) {
        this.active_sec = active_sec;
    }

    public double getSpeed_max() {
        return speed_max;
    }

    public void setSpeed_max(double speed_max) {
        this.speed_max = speed_max;
    }

    public double getSpeed_avg() {
        return speed_avg;
    }

    public void setSpeed_avg(double speed_avg) {
        this.speed_avg = speed_avg;
    }

    public double getSpeed_min() {
        return speed_min;
    }

    public void setSpeed_min(double speed_min) {
        this.speed_min = speed_min;
    }

    public double getV_speed_max() {
        return v_speed_max;
    }

    public void setV_speed_max(double v_speed_max) {
        this.v_speed_max = v_speed_max;
    }

    public double getV_speed_avg() {
        return v_speed_avg;
    }

    public void setV_speed_avg(double v_speed_avg) {
        this.v_speed_avg = v_speed_avg;
    }

    public double getV_speed_min() {
        return v_speed_min;
    }

    public void setV_speed_min(double v_speed_min) {
        this.v_speed_min = v_speed_min;
    }

    public int getHrm_max() {
        return hrm_max;
    }

    public void setHrm_max(int hrm_max) {
        this.hrm_max = hrm_max;
    }

    public int getHrm_avg() {
        return hrm_avg;
    }

    public void setHrm_avg(int hrm_avg) {
        this.hrm_avg = hrm_avg;
    }

    public int getHrm_min() {
        return hrm_min;
    }

    public void setHrm_min(int hrm_min) {
        this.hrm_min = hrm_min;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getTarget_km() {
        return target_km;
    }

    public void setTarget_km(int target_km) {
        this.target_km = target_km;
    }

    public int getTarget_kcal() {
        return target_kcal;
    }

    public void setTarget_kcal(int target_kcal) {
        this.target_kcal = target_kcal;
    }

    public int getTarget_minute() {
        return target_minute;
    }

    public void setTarget_minute(int target_minute) {
        this.target_minute = target_minute;
    }

    public int getTarget_step() {
        return target_step;
    }

    public void setTarget_step(int target_step) {
        this.target_step = target_step;
    }

    /**
     * perimeter is a double like area, not an int like meter.
     */
    public double getPerimeter() {
        return perimeter;
    }

    public void setPerimeter(double perimeter) {
        this.perimeter = perimeter;
    }
}
