package com.jaltatec.library.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Connection lifecycle of a manager. E is the callback type passed to setGattCallbacks; BleService
 * passes itself.
 */
public interface BleManagerBase<E extends BleManagerBaseCallbacks> {
	/**
	 * Sets the callbacks for the Ble Manager.
	 *
	 * @param callbacks the callbacks to be set
	 */
	void setGattCallbacks(E callbacks);
	
	/**
	 * Connects to the given device.
	 *
	 * @param device
	 *            the device to connect to.
	 * @param isOpenGattServer
	 *            whether to open the GATT server instead of connecting.
	 */
	void connect(BluetoothDevice device, boolean isOpenGattServer);
	
	/**
	 * Disconnects the bluetooth GATT
	 */
	void disconnect();

	/**
	 * Closes BluetoothGatt
	 *
	 * @param isRemoveBond
	 *            whether to remove the bond before closing.
	 */
	void closeBluetoothGatt(boolean isRemoveBond);
	
}
