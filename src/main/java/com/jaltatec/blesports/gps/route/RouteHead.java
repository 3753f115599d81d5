package com.jaltatec.blesports.gps.route;

/**
 * Head of one route as read from the watch: start time (compact date-time), title, number of
 * points, format version, a reserved word and the magic 0x4567 that marks a valid head.
 */
public class RouteHead {
  private String startDateTime;
  private String title;
  private int pointCount;
  private int version;
  private int rsv;
  private int magic;

  public String getStartDateTime() {
    return startDateTime;
  }

  public void setStartDateTime(String startDateTime) {
    this.startDateTime = startDateTime;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getPointCount() {
    return pointCount;
  }

  public void setPointCount(int pointCount) {
    this.pointCount = pointCount;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setRsv(int rsv) {
    this.rsv = rsv;
  }

  public int getMagic() {
    return magic;
  }

  public void setMagic(int magic) {
    this.magic = magic;
  }
}
