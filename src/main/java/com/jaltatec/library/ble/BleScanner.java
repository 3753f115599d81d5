/*
 * Process-wide singleton that runs LE scans through BluetoothAdapter.startLeScan. Each device
 * found goes out as a local broadcast with name, address, raw scan record and RSSI. When a
 * callback is set and the advertisement carries UDS_SERVICE_UUID, it is also handed over as a
 * ScanResult. Unless duplicates are allowed, an address is reported once per scan, tracked in
 * scanedDevices and cleared by startScan. scanOrConnect also removes the bond of the first bonded
 * device whose UUIDs all belong to a fixed set of standard services.
 */
package com.jaltatec.library.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatec.library.ble.util.BleUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleScanner {

	private static final String TAG = "BleScanner";

	//scanner发现设备之后对外发送广播使用
	public static final String BROADCAST_DEVICE_FOUND = "com.jaltatec.libraray.deviceFound";
	public static final String EXTRA_DEVICE_NAME = "com.jaltatec.libraray.deviceName";
	public static final String EXTRA_DEVICE_ADDRESS = "com.jaltatec.libraray.deviceMac";
	public static final String EXTRA_SCAN_RECORD= "com.jaltatec.libraray.scanRecord";
	public static final String EXTRA_DEVICE_RSSI = "com.jaltatec.libraray.rssi";
	public static final String EXTRA_AUTO_CONNECT = "com.jaltatec.libraray.fromScanner";
	/**
	 * Created on the first getInstance call and kept afterwards; its context is the one given on
	 * that first call.
	 */
	private static BleScanner mScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mIsScanning;
	private Context mContext;
    private boolean isDuplicateAllowed;

	public static BleScanner getInstance(Context ctx) {
		return getInstance(ctx, false);
	}

	/**
	 * Every call overwrites isDuplicateAllowed, so a call through the one-argument form switches
	 * duplicate reports off for all users of the singleton.
	 */
	public static BleScanner getInstance(Context ctx, boolean isDuplicateAllowed) {
		if (mScanner == null) {
			mScanner = new BleScanner();
			mScanner.initBluetoothAdapter(ctx);
		}
        mScanner.isDuplicateAllowed = isDuplicateAllowed;
		return mScanner;
	}

	private BleScanner() {
	}

	private void initBluetoothAdapter(Context ctx) {
		mContext = ctx;
		BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	private ScannerCallback mCallback;

	/**
	 * Returns the singleton for chaining. stopScan clears the callback, so it has to be set again
	 * before each scan that needs it.
	 */
	public BleScanner setCallback(ScannerCallback callback) {
		mCallback = callback;
		return mScanner;
	}

	/**
	 * Addresses already reported in the current scan; only touched inside the synchronized block
	 * or cleared in startScan.
	 */
	private List<String> scanedDevices = new ArrayList<String>();

	public void startScan() {
		L.c();
		// Does nothing while the adapter is off or a scan is already running, so repeated calls
		// don't restart the scan or clear the list.
		if (!mBluetoothAdapter.isEnabled()) {
			if (L.isDebug) L.w("bluetooth did not enabled");
			return;
		}
		if (mIsScanning) {
			if (L.isDebug) L.d("ble scanner is already running");
			return;
		}
		if(L.isDebug) L.i("start ble scan");
		// Cleared before starting so devices seen in an earlier scan are reported again.
		scanedDevices.clear();
		mBluetoothAdapter.startLeScan(mLEScanCallback);
		mIsScanning = true;
	}

	/**
	 * Returns early while the adapter is off, after clearing mIsScanning and the callback.
	 */
	public void stopScan() {
		L.c();
		// With the adapter off, stopLeScan is not called; only the local flag and callback are
		// reset.
		if (!mBluetoothAdapter.isEnabled()) {
			mIsScanning = false;
			mCallback = null;
			return;
		}
		if (mIsScanning) {
			if(L.isDebug) L.i("stop ble scan");
			mBluetoothAdapter.stopLeScan(mLEScanCallback);
			mIsScanning = false;
			mCallback = null;
		}
	}

	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device == null) {
				return;
			}

			String name = device.getName();
			// getName can return null, for example before the name is known; the name is then
			// taken from the scan record through BleUtil.
			if (name == null) {
				name = BleUtil.decodeDeviceName(scanRecord);
			}
			String address = device.getAddress();
			if(L.isDebug) L.d("found ble device, name=%s, address=%s, rssi=%d", name, address,rssi);
			sendDeviceFoundBroadcast(name, address, scanRecord, rssi);
		}
	};

	public void sendDeviceFoundBroadcast(String deviceName, String deviceAddress, byte[] scanRecored, int rssi) {

		// Check and add happen under one lock so two reports of the same address can't both pass.
		// For example, when address A arrives twice, the second call finds it in the list and
		// returns before broadcasting.
		synchronized (this) {
			if (!isDuplicateAllowed) {
				if (scanedDevices.contains(deviceAddress)) {//判断MAC地址是否已经存在
					return;
				}
				scanedDevices.add(deviceAddress);//将MAC地址保存到链表当中
			}
		}
		if (L.isDebug)
			L.v("device=%s will return...", deviceName);

		Intent intent = new Intent(BROADCAST_DEVICE_FOUND);
		intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
		intent.putExtra(EXTRA_SCAN_RECORD, scanRecored);
		intent.putExtra(EXTRA_DEVICE_RSSI, rssi);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);//发送广播信息

		// Copied to a local so a stopScan nulling mCallback between the check and the call can't
		// cause a NullPointerException.
		ScannerCallback callback = mCallback;
		if (callback != null) {
			// Devices whose advertisement lacks UDS_SERVICE_UUID were still broadcast above but
			// are never passed to the callback.
			if (!BleUtil.decodeDeviceAdvData(scanRecored, NordicBleUUID.UDS_SERVICE_UUID)) {
				if(L.isDebug) L.w("device=%s no FFC0 in broadcast",deviceName);
			} else {
				ScanResult result = new ScanResult();
				result.name = deviceName;
				result.macAddress = deviceAddress;
				result.rssi = rssi;
				// The scan record array is stored as given, not copied.
				result.scanRecored = scanRecored;
				callback.onDeviceFound(result);
			}
		}
	}

	public static class ScanResult {
		public String name;
		public String macAddress;
		public byte[] scanRecored;
		public int rssi;
	}

	public interface ScannerCallback {
		void onDeviceFound(ScanResult result);
	}

	public void scanOrConnect() {
		// Bond removal runs even when startScan returned early because a scan was already going.
		startScan();
		removeBondOfOurPairedDevice();
	}

	/**
	 * Only bonded devices are checked, and the loop stops after the first match, so at most one
	 * bond is removed per call.
	 */
	private void removeBondOfOurPairedDevice() {
		if (!mBluetoothAdapter.isEnabled()) {
			return;
		}
		Set<BluetoothDevice> set = getPairedDeviceList();
		for (BluetoothDevice d : set) {
			int state = d.getBondState();
			if (L.isDebug) L.d("getPairedDeviceList: device name=%s, bond state=%d", d.getName(), state);
			if (state == BluetoothDevice.BOND_BONDED) {
				if (isOurDevice(d)) {
					BleUtil.removeBond(d);
					return;
				} else {
					if (L.isDebug) L.d("getPairedDeviceList: device name=%s is not our device", d.getName());
				}
			}
		}
	}

	/**
	 * A device counts as ours only when every UUID it reports is in isOurUuid's list: one foreign
	 * UUID gives false, a null array gives false, and an empty array gives true.
	 */
	private boolean isOurDevice(BluetoothDevice d) {
		ParcelUuid[] ids = d.getUuids();
		if (ids != null) {
			for (ParcelUuid id : ids) {
				if (L.isDebug) L.d("getPairedDeviceList: uuid=%s", id);
				if (!isOurUuid(id.getUuid())) {//判断UUID是否相同
					if (L.isDebug) L.d("isOurDevice: this is not our uuid=%s", id);
					return false;//这个UUID不是我们可以识别的
				}
			}
			return true;
		}
		if (L.isDebug) L.d("isOurDevice: uuids is null, device not connected...");
		return false;
	}

	private boolean isOurUuid(UUID uuid) {
		// Linear search over ten StandardBleUUID constants; the array is rebuilt on each call.
		UUID[] ids = {StandardBleUUID.GAS_SERVICE_UUID,
				StandardBleUUID.GA_SERVICE_UUID,
				StandardBleUUID.IA_SERVICE_UUID,
				StandardBleUUID.LL_SERVICE_UUID,
				StandardBleUUID.TP_SERVICE_UUID,
				StandardBleUUID.DIS_SERVICE_UUID,
				StandardBleUUID.HRM_SERVICE_UUID,
				StandardBleUUID.BS_SERVICE_UUID,
				StandardBleUUID.RSC_SERVICE_UUID,
				StandardBleUUID.BP_SERVICE_UUID};
		for (UUID id : ids) {
			if (id.equals(uuid)) {
				return true;
			}
		}
		return false;
	}

	public Set<BluetoothDevice> getPairedDeviceList() {
		L.c();
		return mBluetoothAdapter.getBondedDevices();
	}
}
