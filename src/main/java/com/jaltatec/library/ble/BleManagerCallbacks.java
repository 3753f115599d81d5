/*
 * Events a manager reports back: characteristic read, write and change and descriptor writes keyed
 * by UUID, RSSI readings, GATT server events such as added services and write requests without
 * response, and profile proxy connect/disconnect. BleService implements it and registers itself
 * through setGattCallbacks.
 */
package com.jaltatec.library.ble;

import android.bluetooth.BluetoothProfile;

import com.jaltatec.library.ble.protocol.EMBleManager;

import java.util.UUID;

public interface BleManagerCallbacks extends BleManagerBaseCallbacks {

	/**
	 * Overload taking a data listener; BleService gives it an empty default, while the
	 * two-argument form below is left to subclasses.
	 */
	void onCharacteristicRead(UUID characteristic, byte[] value, EMBleManager.IDataListener dataListener);
	public void onCharacteristicRead(UUID charUUID, byte[] value);
	public void onDescriptorWrite(UUID descUUID);
	public void onCharacteristicChanged(UUID charUUID, byte[] value);
	public void onCharacteristicWrite(UUID charUUID, UUID serviceUUID);
	
	void onReadRemoteRssi(int rssi);

	void onServiceAdded(UUID serviceUUID);
	
	void onAddFirstService();

	void onGattServerOpened();

	void onCharacteristicWriteRequestNoResponse(UUID characteristic, byte[] value);

	void onServiceConnected(int profile, BluetoothProfile proxy);

	void onServiceDisconnected(int profile);
	
}
