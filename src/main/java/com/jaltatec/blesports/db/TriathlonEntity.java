/*
 * Maps one row of the triathlon table: every TrackEntity column plus an int index and a
 * track_start string, created by onCreate or the version-6 upgrade step.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "triathlon")
public class TriathlonEntity extends TrackEntity {

    public static final String COL_TRACK_START = "track_start";

    /**
     * index is an SQL keyword, so raw SQL naming this column needs it quoted; ORMLite's generated
     * queries escape column names themselves.
     */
    public static final String COL_INDEX = "index";

    public TriathlonEntity() {
    }

    @DatabaseField
    private int index;

    @DatabaseField
    private String track_start;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTrack_start() {
        return track_start;
    }

    public void setTrack_start(String track_start) {
        this.track_start = track_start;
    }
}
