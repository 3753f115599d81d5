// Plain stand-in for the Baidu location SDK (not served); see README.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    String coorType;
    int scanSpan;
    boolean isNeedAddress;

    /** "bd09ll" gives Baidu map coordinates; any other type gives the raw GPS (WGS-84) ones. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Interval between fixes in milliseconds. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** The client always uses both the GPS and the network provider. */
    public void setLocationMode(LocationMode mode) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
