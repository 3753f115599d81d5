package com.jaltatec.blesports.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of interest keyed by its compact start date-time. lat and lon are GPS (WGS-84)
 * degrees, ati the altitude in metres. Serializable (as a SyncEntity) so it can ride in a
 * marker's Bundle.
 */
@DatabaseTable(tableName = "poi")
public class PoiEntity extends SyncEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String start;

    @DatabaseField
    private String name;

    @DatabaseField
    private int icon;

    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private double ati;

    public PoiEntity() {
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAti() {
        return ati;
    }

    public void setAti(double ati) {
        this.ati = ati;
    }
}
