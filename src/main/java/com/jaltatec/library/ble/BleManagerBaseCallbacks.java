package com.jaltatec.library.ble;

/**
 * Connection lifecycle events a manager reports to its callbacks.
 */
public interface BleManagerBaseCallbacks {

	/** The GATT connection is up; service discovery follows. */
	void onDeviceConnected();

	void onDeviceDisconnected();

	/** Services were discovered and the device can be used. */
	void onServicesDiscovered();

	/** The device asks for bonding; it is in progress. */
	void onBondingRequired();

	void onBonded();

	/**
	 * @param message what failed
	 * @param errorCode the GATT status
	 */
	void onError(String message, int errorCode);

	/** The device lacks a service the app needs. */
	void onDeviceNotSupported();
}
