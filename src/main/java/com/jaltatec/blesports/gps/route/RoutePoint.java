/*
 * Holds one route's points as two strings: comma-separated "lat lng" pairs and comma-separated
 * altitudes. The only code is plain getters and setters, with no parsing or checks.
 */
package com.jaltatec.blesports.gps.route;

/**
 * className:RoutePoint
 * description: 路线中的一个点
 */

public class RoutePoint {
  /**
   * 每个点使用逗号来分隔，比如   ”29.899230 116.327428,29.899230   116.327428,29.899230   116.327428“
   * **/
  private String LatLongArray;

  /**
   * altitu 的每个分量使用逗号分隔，比如“211\r\n,200\r\n,123 ,345, 288\r\n  ”
   * **/
  private String altitudArray;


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
}
