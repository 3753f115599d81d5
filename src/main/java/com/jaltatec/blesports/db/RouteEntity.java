/*
 * Maps one row of the route table: a start value, a name, and altitude and coordinate data each
 * stored as a single text column, on top of whatever SyncEntity contributes. The table is created
 * whole in onCreate or when upgrading from version 1, and no ALTER step touches it. Adding a field
 * here therefore leaves databases already past version 1 without that column.
 */
package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "route")
public class RouteEntity extends SyncEntity {

    /**
     * COL_NAME, COL_COORDINATE_ARRAY and COL_START equal the column names ORMLite derives from the
     * fields below, since no columnName is set.
     */
    public static final String COL_NAME = "name";
    public static final String COL_COORDINATE_ARRAY = "coordinate_array";
    public static final String COL_START_LAT = "start_lat";
    public static final String COL_START_LNG = "start_lng";
    public static final String COL_START_NAME = "start_name";
    public static final String COL_END_LAT = "end_lat";
    public static final String COL_END_LNG = "end_lng";
    public static final String COL_END_NAME = "end_name";
    public static final String COL_START = "start";


    public RouteEntity() {
    }

    @DatabaseField
    private String start;
    @DatabaseField
    private String altitude_array;
    @DatabaseField
    private String coordinate_array;
    @DatabaseField
    private String name;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getAltitude_array() {
        return altitude_array;
    }

    public void setAltitude_array(String altitude_array) {
        this.altitude_array = altitude_array;
    }

    public String getCoordinate_array() {
        return coordinate_array;
    }

    public void setCoordinate_array(String coordinate_array) {
        this.coordinate_array = coordinate_array;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
