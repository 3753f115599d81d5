/*
 * Serializable value object holding three flags, a uv value, and today's step count and seconds,
 * each with a plain getter and setter that does no checking.
 */
package com.jaltatec.blesports.pedometer;

import java.io.Serializable;

public class TransparentVO implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unused")
	private int pedometerFlag;
	@SuppressWarnings("unused")
	private int sleepFlag;
	@SuppressWarnings("unused")
	private int heartRateFlag;
	
	private int uv;

	public int getUv() {
		return uv;
	}
	public void setUv(int uv) {
		this.uv = uv;
	}
	public int getTodayStep() {
		return todayStep;
	}
	public void setTodayStep(int todayStep) {
		this.todayStep = todayStep;
	}
	public int getTodaySecond() {
		return todaySecond;
	}
	public void setTodaySecond(int todaySecond) {
		this.todaySecond = todaySecond;
	}
	/**
	 * Declaring these fields after their accessors is legal in Java; field order does not affect
	 * the accessors.
	 */
	@SuppressWarnings("unused")
	private int todayStep;
	@SuppressWarnings("unused")
	private int todaySecond;
	
	public int getPedometerFlag() {
		return pedometerFlag;
	}
	public void setPedometerFlag(int pedometerFlag) {
		this.pedometerFlag = pedometerFlag;
	}
	public int getSleepFlag() {
		return sleepFlag;
	}
	public void setSleepFlag(int sleepFlag) {
		this.sleepFlag = sleepFlag;
	}
	public int getHeartRateFlag() {
		return heartRateFlag;
	}
	public void setHeartRateFlag(int heartRateFlag) {
		this.heartRateFlag = heartRateFlag;
	}
}
