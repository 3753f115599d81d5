/*
 * Maps one row of the track table. It holds totals such as meter, kcal and step, and max/avg/min
 * triples for hrm, speed, v_speed and cadence. It also holds target values and the coordinate,
 * altitude, bpm and speed arrays, each kept as one text column. TriathlonEntity and LapEntity
 * extend this class, so every field here is also a column of the triathlon and lap tables. Columns
 * take the field names because no annotation sets columnName.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "track")
public class TrackEntity extends SyncEntity {

    /**
     * Each constant equals its field's name, so renaming a field changes its column name and
     * leaves these constants pointing at a column the entity no longer maps.
     */
    public static final String COL_NAME = "name";
    public static final String COL_TYPE = "type";
    public static final String COL_MODE = "mode";
    public static final String COL_START = "start";


    public TrackEntity() {
    }

    @DatabaseField
    private String start;

    @DatabaseField
    private String end;

    @DatabaseField
    private int type;

    @DatabaseField
    private double area;

    @DatabaseField
    private int meter;

    @DatabaseField
    private int kcal;

    @DatabaseField
    private int step;

    /**
     * Each series is stored as a single text value, so its encoding is decided by the code that
     * writes and reads it; the database only sees strings.
     */
    @DatabaseField
    private String coordinate_array;

    @DatabaseField
    private String altitude_array;

    @DatabaseField
    private String bpm_array;

    /**
     * The hrm triple is int while the speed and v_speed triples are double, so only the speed
     * figures keep fractional values.
     */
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
    private int mode;

    @DatabaseField
    private String speed_array;

    /**
     * Targets are all ints, including target_km, so a fractional target_km cannot be stored.
     */
    @DatabaseField
    private int target_km;

    @DatabaseField
    private int target_kcal;

    @DatabaseField
    private int target_minute;

    @DatabaseField
    private int target_step;

    @DatabaseField
    private double v_speed_max;

    @DatabaseField
    private double v_speed_avg;

    @DatabaseField
    private double v_speed_min;

    @DatabaseField
    private int active_sec;

    @DatabaseField
    private double perimeter;

    /**
     * name and total_point reach older track tables through the version-3 upgrade step. Any new
     * field here likewise needs ALTER steps for track and also for existing triathlon and lap
     * tables, since those tables carry these columns too.
     */
    @DatabaseField
    private String name;

    @DatabaseField
    private int total_point;

    /**
     * The cadence columns reach older track tables through the version-5 upgrade step, added as
     * INT to match these int fields.
     */
    @DatabaseField
    private int cadence_max;

    @DatabaseField
    private int cadence_min;

    @DatabaseField
    private int cadence_avg;

    /**
     * The accessors below only read or write their field; ORMLite sets fields directly by
     * reflection, so values loaded from the database do not pass through the setters.
     */
    public int getCadence_max() {
        return cadence_max;
    }

    public void setCadence_max(int cadence_max) {
        this.cadence_max = cadence_max;
    }

    public int getCadence_min() {
        return cadence_min;
    }

    public void setCadence_min(int cadence_min) {
        this.cadence_min = cadence_min;
    }

    public int getCadence_avg() {
        return cadence_avg;
    }

    public void setCadence_avg(int cadence_avg) {
        this.cadence_avg = cadence_avg;
    }

    public int getTotal_point() {
        return total_point;
    }

    public void setTotal_point(int total_point) {
        this.total_point = total_point;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public double getPerimeter() {
        return perimeter;
    }

    public void setPerimeter(double perimeter) {
        this.perimeter = perimeter;
    }

    public int getActive_sec() {
        return active_sec;
    }

    public void setActive_sec(int active_sec) {
        this.active_sec = active_sec;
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

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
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

    public String getSpeed_array() {
        return speed_array;
    }

    public void setSpeed_array(String speed_array) {
        this.speed_array = speed_array;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getBpm_array() {
        return bpm_array;
    }

    public void setBpm_array(String bpm_array) {
        this.bpm_array = bpm_array;
    }

    /**
     * Returns the stored text as is; no parsing happens here.
     */
    public String getCoordinate_array() {
        return coordinate_array;
    }

    public void setCoordinate_array(String coordinate_array) {
        this.coordinate_array = coordinate_array;
    }

    public String getAltitude_array() {
        return altitude_array;
    }

    public void setAltitude_array(String altitude_array) {
        this.altitude_array = altitude_array;
    }
}
