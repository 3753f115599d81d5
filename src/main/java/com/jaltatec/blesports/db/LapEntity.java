/*
 * Maps one row of the lap table, which ORMLite builds from every TrackEntity column plus the four
 * fields declared here, so a lap carries the same statistics columns as a whole track.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "lap")
public class LapEntity extends TrackEntity {

    /**
     * Each equals the name of its field below, because the annotations set no columnName.
     */
    public static final String COL_TRACK_START = "track_start";
    public static final String COL_LAP = "lap";


    @DatabaseField
    private int end_point;

    @DatabaseField
    private int start_point;

    @DatabaseField
    private int lap;

    @DatabaseField
    private String track_start;


    public LapEntity() {
    }


    public int getEnd_point() {
        return end_point;
    }

    public void setEnd_point(int end_point) {
        this.end_point = end_point;
    }

    public int getStart_point() {
        return start_point;
    }

    public void setStart_point(int start_point) {
        this.start_point = start_point;
    }

    public int getLap() {
        return lap;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }

    public String getTrack_start() {
        return track_start;
    }

    public void setTrack_start(String track_start) {
        this.track_start = track_start;
    }
}
