/*
 * Holds one heart-rate value plus a blood-pressure pair from the device.
 */
package com.jaltatec.library.ble.protocol;

public class HrmBpData extends AData {

	public int hrm;
	/**
	 * 收缩压
	 */
	public int sbp;

	/**
	 * 舒张压
	 */
	public int dbp;
}
