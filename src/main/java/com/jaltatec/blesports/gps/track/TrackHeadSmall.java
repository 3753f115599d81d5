/*
 * Serializable bean that holds one workout summary. It covers start time, point count, calories,
 * meters, area, perimeter and length, and minimum, average and maximum for speed, vertical speed,
 * cadence and heart rate. It also holds the step count and the distance, calorie, minute and step
 * targets. The fields are protected so that TrackHead can copy into them directly. getMode is the
 * only accessor with logic: it replaces an unset mode with DEF_MODE.
 */
package com.jaltatec.blesports.gps.track;

import java.io.Serializable;

/**
 * 获取运动的摘要信息,compat表示兼容,head表示运动数据头文件.
 */
public class TrackHeadSmall implements Serializable {
	protected String compatStartDateTime;

	protected int pointCount;// 轨迹点数
	protected int kcal;// 消耗卡路里
	protected int meter;// 米
	/**
	 * area, perimeter and length are floats, while meter is an int; nothing in this class converts
	 * between them.
	 */
	protected float area;
	protected float perimeter;
	protected float length;
	protected int trackIndex;
	protected int activeSecond;
	protected float speedMax;
	protected float speedAvg;
	protected float speedMin;
	protected float verticalSpeedMax;
	protected float verticalSpeedAvg;
	protected float verticalSpeedMin;
	protected int cadenceAvg;// 步频 平均值
	protected int cadenceMax;// 步频 最大值
	protected int cadenceMin;// 步频 最小值
	protected int hrmMax;// 最大心率
	protected int hrmAvg;// 平均心率
	protected int hrmMin;// 最小心率
	protected int mode;// 未知作用
	protected int step;// 该次的步数
	protected int targetKm;// KM目标
	protected int targetKcal;// 卡路里目标
	protected int targetMinute;// 分钟目标
	protected int targetStep;// 步数目标

	/**
	 * Being static, DEF_MODE is not part of the serialized form.
	 */
	private static final int DEF_MODE = 1;

	public int getCadenceMax() {
		return cadenceMax;
	}

	public void setCadenceMax(int cadenceMax) {
		this.cadenceMax = cadenceMax;
	}

	public int getCadenceMin() {
		return cadenceMin;
	}

	public void setCadenceMin(int cadenceMin) {
		this.cadenceMin = cadenceMin;
	}

	public int getCadenceAvg() {
		return cadenceAvg;
	}

	public void setCadenceAvg(int cadenceAvg) {
		this.cadenceAvg = cadenceAvg;
	}

	public String getCompatStartDateTime() {
		return compatStartDateTime;
	}

	public void setCompatStartDateTime(String compatStartDateTime) {
		this.compatStartDateTime = compatStartDateTime;
	}

	public int getPointCount() {
		return pointCount;
	}

	public void setPointCount(int pointCount) {
		this.pointCount = pointCount;
	}

	public int getKcal() {
		return kcal;
	}

	public void setKcal(int kcal) {
		this.kcal = kcal;
	}

	public int getMeter() {
		return meter;
	}

	public void setMeter(int meter) {
		this.meter = meter;
	}

	public float getArea() {
		return area;
	}

	public void setArea(float area) {
		this.area = area;
	}

	public float getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(float perimeter) {
		this.perimeter = perimeter;
	}

	public float getLength() {
		return length;
	}

	public void setLength(float length) {
		this.length = length;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public int getActiveSecond() {
		return activeSecond;
	}

	public void setActiveSecond(int activeSecond) {
		this.activeSecond = activeSecond;
	}

	public float getSpeedMax() {
		return speedMax;
	}

	public void setSpeedMax(float speedMax) {
		this.speedMax = speedMax;
	}

	public float getSpeedAvg() {
		return speedAvg;
	}

	public void setSpeedAvg(float speedAvg) {
		this.speedAvg = speedAvg;
	}

	public float getSpeedMin() {
		return speedMin;
	}

	public void setSpeedMin(float speedMin) {
		this.speedMin = speedMin;
	}

	public float getVerticalSpeedMax() {
		return verticalSpeedMax;
	}

	public void setVerticalSpeedMax(float verticalSpeedMax) {
		this.verticalSpeedMax = verticalSpeedMax;
	}

	public float getVerticalSpeedAvg() {
		return verticalSpeedAvg;
	}

	public void setVerticalSpeedAvg(float verticalSpeedAvg) {
		this.verticalSpeedAvg = verticalSpeedAvg;
	}

	public float getVerticalSpeedMin() {
		return verticalSpeedMin;
	}

	public void setVerticalSpeedMin(float verticalSpeedMin) {
		this.verticalSpeedMin = verticalSpeedMin;
	}

	public int getHrmMax() {
		return hrmMax;
	}

	public void setHrmMax(int hrmMax) {
		this.hrmMax = hrmMax;
	}

	public int getHrmAvg() {
		return hrmAvg;
	}

	public void setHrmAvg(int hrmAvg) {
		this.hrmAvg = hrmAvg;
	}

	public int getHrmMin() {
		return hrmMin;
	}

	public void setHrmMin(int hrmMin) {
		this.hrmMin = hrmMin;
	}

	public int getMode() {
		// 未设定mode值(<=0)时返回默认值DEF_MODE
		return mode <= 0 ? DEF_MODE : mode;
	}

	/**
	 * Stores the value as given, including 0 or a negative number; only reads through getMode turn
	 * those into 1.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getTargetKm() {
		return targetKm;
	}

	public void setTargetKm(int targetKm) {
		this.targetKm = targetKm;
	}

	public int getTargetKcal() {
		return targetKcal;
	}

	public void setTargetKcal(int targetKcal) {
		this.targetKcal = targetKcal;
	}

	public int getTargetMinute() {
		return targetMinute;
	}

	public void setTargetMinute(int targetMinute) {
		this.targetMinute = targetMinute;
	}

	public int getTargetStep() {
		return targetStep;
	}

	public void setTargetStep(int targetStep) {
		this.targetStep = targetStep;
	}	
}
