/*
 * Keeps process-wide state for the current band connection: the connection, bond, DFU, find-me and
 * unbinding flags, the device info strings read from the band, the registered BluetoothIntf and
 * one CachedDeviceInfo. onCreate stores the instance in a static field, and getInstance and
 * getConfig depend on that field, so they can only be used after the Application has been created.
 * BleSportsService writes these fields from its callbacks. Its disconnect path calls cleanUp to
 * reset the per-connection part.
 */
package com.jaltatec.blesports;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatec.blesports.antilost.LocationProvider;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.library.ble.operation.BleOperation;
import com.jaltatec.library.utils.Foreground;
import com.jaltatec.library.utils.zhy.L;
import com.facebook.stetho.Stetho;

public class BleSportsApplication extends Application{
	/**
	 * Set only in onCreate; until then getInstance returns null and getConfig throws a
	 * NullPointerException.
	 */
	private static BleSportsApplication app;
	private boolean isBleConnected;
	private boolean isBleBonded;
	private boolean isEnteredDFU;
	/**
	 * When true, the service's onBonded waits 3000 ms instead of 300 ms before bonding work, then
	 * clears it.
	 */
	private boolean isDfuCompleted;
	private boolean isFindingMe;
	/**
	 * Device strings start as "" so their getters return a non-null value until a setter passes
	 * null.
	 */
	private String deviceSoftwareVersion = "";
	private String deviceManufacturer = "";
	private String deviceModel = "";
	private String deviceHardware = "";
	private String deviceName = "";
	private BluetoothIntf mainActivity;
	private boolean isUnbinding;
	
	/**
	 * Created once with the Application and kept across connections; cleanUp empties it in place
	 * instead of replacing it.
	 */
	private CachedDeviceInfo cachedDeviceInfo = new CachedDeviceInfo();
	
	
	public boolean isUnbinding() {
		return isUnbinding;
	}

	public void setUnbinding(boolean isUnbinding) {
		this.isUnbinding = isUnbinding;
	}

	public BluetoothIntf getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(BluetoothIntf mainActivity) {
		this.mainActivity = mainActivity;
	}

	public CachedDeviceInfo getCachedDeviceInfo() {
		return cachedDeviceInfo;
	}

	public boolean isBleBonded() {
		return isBleBonded;
	}

	public void setBleBonded(boolean isBleBonded) {
		this.isBleBonded = isBleBonded;
	}

	
	
	public boolean isDfuCompleted() {
		return isDfuCompleted;
	}

	public void setDfuCompleted(boolean isDfuCompleted) {
		this.isDfuCompleted = isDfuCompleted;
	}

	public boolean isEnteredDFU() {
		return isEnteredDFU;
	}

	public void setEnteredDFU(boolean isEnteredDFU) {
		this.isEnteredDFU = isEnteredDFU;
	}
	
	

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public void setDeviceManufacturer(String deviceManufacturer) {
		this.deviceManufacturer = deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceHardware() {
		return deviceHardware;
	}

	public void setDeviceHardware(String deviceHardware) {
		this.deviceHardware = deviceHardware;
	}

	public boolean isFindingMe() {
		return isFindingMe;
	}

	public void setFindingMe(boolean isFindingMe) {
		this.isFindingMe = isFindingMe;
	}

	public boolean isBleConnected() {
		return isBleConnected;
	}

	public void setBleConnected(boolean isBleConnected) {
		this.isBleConnected = isBleConnected;
	}

	public String getDeviceSoftwareVersion() {
		return deviceSoftwareVersion;
	}

	public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
		this.deviceSoftwareVersion = deviceSoftwareVersion;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the other init calls so any code they run can already reach getInstance
		// and getConfig.
		BleSportsApplication.app = this;
		L.setUp(false);
		Foreground.init(this);
		
		//init gps data
		LocationProvider.getInstance(this).initLocation();
		
		Stetho.initializeWithDefaults(this);
	}
	
	/**
	 * Resets only the per-connection state: the connected and bonded flags, the cache, the
	 * DFU-completed flag and the device name. isEnteredDFU, isUnbinding, isFindingMe, the version,
	 * manufacturer, model and hardware strings, and mainActivity keep their values.
	 */
	public void cleanUp(){
		L.c();
		isBleConnected = false;
		isBleBonded = false;
		
		cachedDeviceInfo.clearAllCache();
		isDfuCompleted = false;
		deviceName = "";
		BleOperation.MassDataCmd.cleanUp();
	}
	
	public static BleSportsApplication getInstance(){
		return app;
	}
	
	public static SharedPreferences getConfig(){
		// Always opens the private "setting" preferences file.
		return app.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}
}
