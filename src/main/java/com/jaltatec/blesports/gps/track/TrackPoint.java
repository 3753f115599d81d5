/*
 * Plain holder for one point exchanged with the device: four strings for lat/long, altitude,
 * heart-rate and speed arrays plus an int magic, each with a getter and setter.
 */
package com.jaltatec.blesports.gps.track;

/**
 * 和设备同步的 一个点
 */
public class TrackPoint {

    /**
     * magic值，作为数据包的校验位
     */
    public static final int MAGIC_VALID = 0xcdef;

    private String LatLongArray;
    private String altitudArray;
    private String hrmArray;
    private String speedArray;

    /**
     * Neither setMagic nor anything else in this class compares the value with MAGIC_VALID; any
     * int is stored as given.
     */
    private int magic;

    public String getLatLongArray() {
        return LatLongArray;
    }

    public void setLatLongArray(String latLongArray) {
        LatLongArray = latLongArray;
    }

    public String getAltitudArray() {
        return altitudArray;
    }

    public void setAltitudArray(String altitudArray) {
        this.altitudArray = altitudArray;
    }

    public String getHrmArray() {
        return hrmArray;
    }

    public void setHrmArray(String hrmArray) {
        this.hrmArray = hrmArray;
    }

    public String getSpeedArray() {
        return speedArray;
    }

    public void setSpeedArray(String speedArray) {
        this.speedArray = speedArray;
    }

    public int getMagic() {
        return magic;
    }

    public void setMagic(int magic) {
        this.magic = magic;
    }
}
