/*
 * Extends the workout summary with version, magic, rsv, end time and title fields.
 * setTrackHeadSmall fills the inherited summary fields from another TrackHeadSmall, so a summary
 * read separately can be combined with these extra header fields in one object.
 */
package com.jaltatec.blesports.gps.track;

/**
 * 获取所有的运动详细数据，应该兼容所有累加计算最新数据字段(即需要累加起来在日运动统计中的字段定义，如里程数).
 */
public class TrackHead extends TrackHeadSmall {
	/**
	 * Held as an int even though the source value is a byte, as the existing note says.
	 */
	private int version;// java bean中用int替代byte
	private int magic;
	private int rsv;
	private String compatEndDateTime;
	private String title;

	/**
	 * trackHeadSmall must not be null. Values are copied field by field, so a field added to
	 * TrackHeadSmall stays at its default here until a line is added for it. mode is read through
	 * getMode, so a stored value of 0 or below arrives here as DEF_MODE, 1.
	 */
	public void setTrackHeadSmall(TrackHeadSmall trackHeadSmall) {
		compatStartDateTime = trackHeadSmall.getCompatStartDateTime();
		pointCount = trackHeadSmall.getPointCount();
		kcal = trackHeadSmall.getKcal();
		meter = trackHeadSmall.getMeter();
		area = trackHeadSmall.getArea();
		perimeter = trackHeadSmall.getPerimeter();
		length = trackHeadSmall.getLength();
		trackIndex = trackHeadSmall.getTrackIndex();
		activeSecond = trackHeadSmall.getActiveSecond();
		speedMax = trackHeadSmall.getSpeedMax();
		speedAvg = trackHeadSmall.getSpeedAvg();
		speedMin = trackHeadSmall.getSpeedMin();
		verticalSpeedMax = trackHeadSmall.getVerticalSpeedMax();
		verticalSpeedAvg = trackHeadSmall.getVerticalSpeedAvg();
		verticalSpeedMin = trackHeadSmall.getVerticalSpeedMin();
		cadenceAvg = trackHeadSmall.getCadenceAvg();
		cadenceMax = trackHeadSmall.getCadenceMax();
		cadenceMin = trackHeadSmall.getCadenceMin();
		hrmMax = trackHeadSmall.getHrmMax();
		hrmAvg = trackHeadSmall.getHrmAvg();
		hrmMin = trackHeadSmall.getHrmMin();
		mode = trackHeadSmall.getMode();
		step = trackHeadSmall.getStep();
		targetKm = trackHeadSmall.getTargetKm();
		targetKcal = trackHeadSmall.getTargetKcal();
		targetMinute = trackHeadSmall.getTargetMinute();
		targetStep = trackHeadSmall.getTargetStep();
	}
	
	public String getCompatEndDateTime() {
		return compatEndDateTime;
	}

	public void setCompatEndDateTime(String compatEndDateTime) {
		this.compatEndDateTime = compatEndDateTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getMagic() {
		return magic;
	}

	public void setMagic(int magic) {
		this.magic = magic;
	}

	public int getRsv() {
		return rsv;
	}

	public void setRsv(int rsv) {
		this.rsv = rsv;
	}
}
