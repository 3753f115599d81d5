/*
 * Abstract bound service that owns the BLE manager and serves as its callbacks. onCreate gets the
 * manager from initializeManager and registers itself with setGattCallbacks, so manager events
 * arrive in this service's BleManagerCallbacks methods. Three of them have empty defaults here and
 * concrete subclasses implement the others. Clients bind through onBind, cast to LocalBinder and
 * call getService, as BleActivity's ServiceConnection does.
 */
package com.jaltatec.library.ble;

import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jaltatec.library.ble.protocol.EMBleManager;
import com.jaltatec.library.utils.zhy.L;

import java.util.UUID;

public abstract class BleService extends Service implements
		BleManagerCallbacks {

	private static final String TAG = "BleService";

	protected IBinder binder = new LocalBinder();
	protected BleGoogleManager bleManager;

	public class LocalBinder extends Binder {
		public BleService getService() {
			return getServiceInstance();
		}
	}

	/**
	 * Supplies the instance that LocalBinder.getService hands to bound clients.
	 */
	protected abstract BleService getServiceInstance();

	protected abstract BleGoogleManager initializeManager();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		L.c();
		super.onCreate();
		// bleManager stays null until this runs, so getBleManager returns null before onCreate.
		bleManager = initializeManager();
		bleManager.setGattCallbacks(this);
	}

	public BleGoogleManager getBleManager() {
		return bleManager;
	}

	@Override
	public void onDestroy() {
		L.c();
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
	}

	@Override
	public void onServiceDisconnected(int profile) {
	}

	@Override
	public void onCharacteristicRead(UUID characteristic, byte[] value, EMBleManager.IDataListener dataListener) {
	}

}
