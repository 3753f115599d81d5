/*
 * Manages one Bluetooth LE link as a GATT client, optionally with a local GATT server, and
 * forwards every event to a BleManagerCallbacks set through setGattCallbacks. The constructor gets
 * the shared adapter, registers a bond-state receiver and may open the server. connect posts to
 * the main-looper handler, which either opens the server and asks the callbacks for a first
 * service, or starts the client connection. Reads, writes and notify or indicate enables go into
 * allQueue under mLock; only the head runs, and each completion callback or immediate failure
 * removes it and starts the next. closeBluetoothGatt tears everything down and nulls the callback
 * objects, which ends use of the instance.
 */
package com.jaltatec.library.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.jaltatec.library.ble.protocol.EMBleManager;
import com.jaltatec.library.utils.zhy.L;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * TargetApi(18) only silences lint for the API 18 BLE calls; it adds no runtime version check.
 */
@TargetApi(18)
public class BleGoogleManager implements BleManager<BleManagerCallbacks> 
{
	/**
	 * Error texts passed to onError together with the GATT status code of the failing operation.
	 */
	private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
	private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
	private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
	private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
	private static final String ERROR_WRITE_DESCRIPTION = "Error on writing description";
	private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
	private static final String ERROR_READ_RSSI = "Error on reading rssi";

	private Context mContext;

	private BluetoothProfile mProfileProxy;

	@SuppressWarnings("unused")
	private int mProfile;
	private final String TAG = "BleGoogleManager";
	/**
	 * Static, so one adapter is shared by every instance; initBluetoothAdapter fills it once and
	 * later instances reuse it.
	 */
	private static BluetoothAdapter mBtAdapter;
	private BluetoothDevice mDeviceToConnect;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Local GATT server, opened lazily by openGattServer and set back to null when closed.
	 */
	private BluetoothGattServer mBluetoothGattServer;
	/**
	 * Server-side callbacks. Write requests and service-added events are forwarded to mCallbacks;
	 * the other events are only logged.
	 */
	private BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback()
	{

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
			if (L.isDebug) {
				L.d("[Gatt Server] onCharacteristicReadRequest " + device.getName());
			}
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
				int offset, byte[] value) {
			if (L.isDebug) {
				L.d("[Gatt Server] onCharacteristicWriteRequest " + device.getName());
			}
			// When the client asks for a response, GATT_SUCCESS is sent back echoing the received
			// offset and value before the data is forwarded. Both branches forward through the
			// same no-response callback method.
			if (responseNeeded) {
				if (L.isDebug) {
					L.d("[Gatt Server] onCharacteristicWriteRequest : responseNeeded");
				}
				if (mBluetoothGattServer != null) {
					mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
				}
				mCallbacks.onCharacteristicWriteRequestNoResponse(characteristic.getUuid(), value);
			}
			else
			{
				mCallbacks.onCharacteristicWriteRequestNoResponse(characteristic.getUuid(), value);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			if (L.isDebug) {
				L.d("[Gatt Server] onConnectionStateChange device:%s, status:%d, new state:%d" , device.getName(), status, newState);
			}
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
			if (L.isDebug) {
				L.d("[Gatt Server] onDescriptorReadRequest " + device.getName());
			}
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			if (L.isDebug) {
				L.d("[Gatt Server] onDescriptorWriteRequest " + device.getName());
			}
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
			if (L.isDebug) {
				L.d("[Gatt Server] onExecuteWrite " + device.getName());
			}
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			if (L.isDebug) {
				L.d("[Gatt Server] Service Added uuid=,%s", service.getUuid());
			}
			// Forwards the UUID whatever the status, so the callbacks also hear about services
			// that failed to add.
			mCallbacks.onServiceAdded(service.getUuid());
		}
	};
	/**
	 * Bound to the main looper, so every posted connect, add-service and queued-command step runs
	 * on the main thread.
	 */
	private Handler mHandler;
	/**
	 * Pending retry of addService, kept in a field so closeBluetoothGatt can cancel it.
	 */
	private AddServiceTimer addServiceTimer;
	private final boolean isOpenGattServer;

	public BleGoogleManager(Context context, boolean isOpenGattServer)
	{
		if (L.isDebug)
		{
			L.d("create BleGoogleManager instance, is open gatt server=%s", isOpenGattServer);
		}
		mContext = context;
		mHandler = new Handler(mContext.getApplicationContext().getMainLooper());
		// Must be assigned before openBluetoothGatt, which reads it to decide whether to open the
		// server.
		this.isOpenGattServer = isOpenGattServer;
		initBluetoothAdapter();
		openBluetoothGatt();

	}

	/**
	 * 记录当前正在使用的GATT实例的数量
	 */
	private static int gattInstanceCount = 0;

	/**
	 * Client-side callbacks. Read, write and descriptor-write completions each advance the command
	 * queue; notifications, RSSI and connection changes do not.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			// A non-success status reports an error only: no connected or disconnected event fires
			// and the queue is not cleared.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					if (L.isDebug)
					{
						L.d("Device connected device=" + mBluetoothGatt.getDevice().getAddress());
					}

					mCallbacks.onDeviceConnected();

					// Discovery starts 600 ms after connecting. If the device is still bonding at
					// that moment, this runnable does not start discovery at all.
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (L.isDebug)
								L.d("bond state=" + gatt.getDevice().getBondState());
							if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING)
							{
								if (L.isDebug)
								{
									L.i("Discovering Services...");
								}
								gatt.discoverServices();
							}
						}
					}, 600);
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					if (L.isDebug)
					{
						L.d("Device disconnected");
					}
					mCallbacks.onDeviceDisconnected();
					// Dropping pending commands on disconnect keeps a stale head, whose completion
					// callback will never come, from blocking commands sent after a reconnect.
					synchronized (mLock)
					{
						allQueue.clear();
					}
				}
			}
			else
			{
				mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{

			if (L.isDebug)
			{
				L.d("onServicesDiscovered in device=" + gatt.getDevice().getAddress());

			}

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				mCallbacks.onServicesDiscovered();

			}
			else
			{
				mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// The head of the queue is taken to be the read command that issued this read. If
				// the head is not a read command, or the queue has been emptied, the listener-less
				// callback is used.
				GattCmd headCmd;
				synchronized (mLock)
				{
					headCmd = allQueue.peek();
				}
				BleGoogleManager.GattReadCharacCmd readCmd = headCmd instanceof BleGoogleManager.GattReadCharacCmd ? (BleGoogleManager.GattReadCharacCmd) headCmd : null;
				if (readCmd != null && readCmd.getDataListener() != null)
				{
					mCallbacks.onCharacteristicRead(characteristic.getUuid(), characteristic.getValue(), readCmd.getDataListener());
				}
				else
				{
					mCallbacks.onCharacteristicRead(characteristic.getUuid(), characteristic.getValue());
				}
			}
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
			{
				if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
				{
					Log.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
					mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
				}
			}
			else
			{
				mCallbacks.onError(ERROR_READ_CHARACTERISTIC, status);
			}
			// Called for every outcome, so a failed read never stalls the commands behind it.
			gattCmdExecuteSucceed();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Reports both the characteristic UUID and the UUID of the service that owns it.
				mCallbacks.onCharacteristicWrite(characteristic.getUuid(), characteristic.getService().getUuid());
			}
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
			{
				if (L.isDebug)
				{
					L.w("onCharacteristicWrite: GATT_INSUFFICIENT_AUTHENTICATION");
				}
				if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
				{
					Log.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
					mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
				}
			}
			else
			{
				mCallbacks.onError(ERROR_WRITE_CHARACTERISTIC + ", uuid=" + characteristic.getUuid(), status);
			}

			gattCmdExecuteSucceed();

		}

		// Notifications and indications are not queued commands, so the queue is left alone here.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			mCallbacks.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
		}

		// RSSI reads bypass the queue, so this callback does not advance it; failures other than
		// authentication are only logged.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				mCallbacks.onReadRemoteRssi(rssi);
			}
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
			{
				if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
				{
					if (L.isDebug)
					{
						L.e(ERROR_AUTH_ERROR_WHILE_BONDED);
					}
					mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
				}
			}
			else
			{
				if (L.isDebug) L.e("error:" + ERROR_READ_RSSI + ", errorCode=" + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				mCallbacks.onDescriptorWrite(descriptor.getUuid());
			}
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
			{
				if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
				{
					if (L.isDebug)
					{
						Log.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
					}
					mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
				}
			}
			else
			{
				mCallbacks.onError(ERROR_WRITE_DESCRIPTION, status);
			}

			// Completes the queued enable or disable command, whatever the status.
			gattCmdExecuteSucceed();
		}

	};

	/**
	 * Receives all events; it must be set before connecting, since the callbacks dereference it
	 * without a null check, and closeBluetoothGatt clears it.
	 */
	private BleManagerCallbacks mCallbacks;
	
	/**
	 * Synchronized and idempotent: a second call while a server is open does nothing. The server
	 * is opened with the given context, while the manager comes from mContext.
	 */
	private synchronized void openGattServer(Context context) {
		if (this.mBluetoothGattServer == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothGattServer = bluetoothManager.openGattServer(context, mGattServerCallbacks);
			if (L.isDebug) {
				L.i("[ Gatt Server] opened, server=%s", mBluetoothGattServer);
			}
		}
	}
	
	/**
	 * Closes the server and clears the field so a later openGattServer creates a new one.
	 */
	private void closeGattServer() {
		if (mBluetoothGattServer != null) {
			mBluetoothGattServer.close();
			mBluetoothGattServer = null;
		}
	}
	
	@Override
	public void setGattCallbacks(BleManagerCallbacks callbacks)
	{
		mCallbacks = callbacks;
	}

	/**
	 * Connects with autoConnect false.
	 */
	@Override
	public void connect(BluetoothDevice device, final boolean isOpenGattServer)
	{
		connect(device, isOpenGattServer, false);
	}

	public void connect(BluetoothDevice device, final boolean isOpenGattServer, final boolean autoConnect)
	{
		if (L.isDebug)
		{
			L.d("prepare to connect device=%s, name=%s, should open gatt server=%s, autoConnect=%s", device.getAddress(), device.getName(), isOpenGattServer, autoConnect);
		}
		// Resolves the device again by address through this adapter and keeps that object as the
		// connection target.
		mDeviceToConnect = mBtAdapter.getRemoteDevice(device.getAddress());
		if (L.isDebug)
		{
			L.d("mDeviceToConnect=%s", mDeviceToConnect.getName());
		}

		// Posted so that opening the server or calling connectGatt happens on the main thread.
		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{

				// In server mode no client connection is started here; the callbacks are asked to
				// add the first service instead.
				if (isOpenGattServer)
				{

					try
					{
						openGattServer(mContext);
						mCallbacks.onAddFirstService();
					}
					catch (Exception e)
					{
						// A failure to open the server is only logged; onAddFirstService is
						// skipped because it comes after the failing call.
						L.e("Creating Gatt Server failed, %s", e);
					}

				}
				else
				{
					connectWhenDeviceNotNull(autoConnect);
				}

			}
		});

	}

	public void connectWhenDeviceNotNull()
	{
		connectWhenDeviceNotNull(false);
	}

	/**
	 * Throws unless connect has set mDeviceToConnect, so it fails before connect and after
	 * closeBluetoothGatt. Any previous client is closed before connectGatt, so the instance keeps
	 * at most one GATT client.
	 */
	public void connectWhenDeviceNotNull(boolean autoConnect)
	{
		if (L.isDebug)
		{
			L.d("connectWhenDeviceNotNull mBluetoothGatt=" + mBluetoothGatt);
		}
		allQueue.clear();
		if (mDeviceToConnect == null)
		{
			throw new RuntimeException("Misused, make sure device not null before call this method.");
		}
		if (L.isDebug)
		{
			L.i("connect to device=%s", mDeviceToConnect.getName());
		}
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
		}
		mBluetoothGatt = mDeviceToConnect.connectGatt(mContext, autoConnect, mGattCallback);
		if (L.isDebug)
		{
			L.d("after connectGatt: mBluetoothGatt=%s", mBluetoothGatt);
		}

	}

	/**
	 * If no server is open yet, it opens one and calls itself again after 1000 ms through
	 * AddServiceTimer; the repeat finds the server and adds the service. While opening keeps
	 * yielding null, this repeats once a second.
	 */
	public void addService(final BluetoothGattService service)
	{
		if (L.isDebug)
		{
			L.d("[Gatt Server] add service=" + service + ", gattServer=" + mBluetoothGattServer);
		}
		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (mBluetoothGattServer == null) {
					openGattServer(mContext);
					addServiceTimer = new AddServiceTimer(service);
					mHandler.postDelayed(addServiceTimer, 1000);
				} else {
					try
					{
						mBluetoothGattServer.addService(service);
					}
					catch (Exception e)
					{
						// Add failures are printed only; the callbacks hear nothing.
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Only requests the disconnect. The result arrives in onConnectionStateChange and the client
	 * object stays open until closeBluetoothGatt.
	 */
	@Override
	public void disconnect()
	{
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * True only with a live client whose device reports BOND_BONDED; false with no client.
	 */
	public boolean isBonded()
	{
		if (mBluetoothGatt != null)
		{
			if (L.isDebug)
			{
				L.d("isBonded: state=" + mBluetoothGatt.getDevice().getBondState());
			}
			if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers the bond-state receiver and, if the instance was built for it, opens the server.
	 * The constructor calls it, and closeBluetoothGatt undoes both.
	 */
	public void openBluetoothGatt()
	{
		if (L.isDebug)
		{
			L.d("Register bonding broadcast receiver");
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mContext.registerReceiver(mBondingBroadcastReceiver, filter);
		if (isOpenGattServer)
		{
			openGattServer(mContext);
		}
	}

	private synchronized void increaseGattInstanceCount()
	{
		gattInstanceCount++;
	}

	private synchronized int getGattInstanceCount()
	{
		return gattInstanceCount;
	}

	/**
	 * Closes and also removes the bond with the connected device.
	 */
	public void closeBluetoothGatt()
	{
		closeBluetoothGatt(true);
	}

	@Override
	public void closeBluetoothGatt(boolean isRemoveBond)
	{
		if (L.isDebug)
		{
			L.d("closeBluetoothGatt ....");
		}
		try
		{
			allQueue.clear();
			try
			{
				// unregisterReceiver throws when the receiver is not registered, for example on a
				// second close, so that is caught here.
				mContext.unregisterReceiver(mBondingBroadcastReceiver);
			}
			catch (Exception ex)
			{
				L.e(ex);
			}

			if (mHandler != null) {
				// Cancels a pending addService retry so it cannot reopen a server after close.
				mHandler.removeCallbacks(addServiceTimer);
			}
			if (mBtAdapter != null)
			{
				closeProfileProxy();
			}

			if (mBluetoothGattServer != null)
			{
				mBluetoothGattServer.close();
				mBluetoothGattServer = null;
				mGattServerCallbacks = null;
			}
			if (mBluetoothGatt != null)
			{
				// Bond removal goes through the reflective removeBond; its result is only logged.
				if (isRemoveBond) {
					removeBond();
				}
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			mDeviceToConnect = null;
			mGattCallback = null;
			mCallbacks = null;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// not used
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
	{

		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			mProfileProxy = proxy;
			mCallbacks.onServiceConnected(profile, proxy);
		}

		public void onServiceDisconnected(int profile)
		{
			mCallbacks.onServiceDisconnected(profile);
		}
	};

	/**
	 * Broadcast receiver to capture bonding changes.
	 */
	private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// -1 stands for a missing extra and matches no bond state below.
			final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			if (L.isDebug)
			{
				L.d("Bond state changed : new state: " + bondState + " previous: " + previousBondState);

			}
			// Filter out invalid states
			if (device == null || mBluetoothGatt == null || !device.getAddress().equals(mBluetoothGatt.getDevice().getAddress()))
			{
				return;
			}

			if (L.isDebug)
			{
				L.d("Bond state changed for: " + device.getName() + " new state: " + bondState + " previous: " + previousBondState);

			}
			if (bondState == BluetoothDevice.BOND_BONDING)
			{
				mCallbacks.onBondingRequired();
			}
			else if (bondState == BluetoothDevice.BOND_BONDED)
			{
				mCallbacks.onBonded();
			}
		}
	};

	/**
	 * FIFO of pending GATT operations guarded by mLock. The head is the operation in flight, and
	 * it stays there until gattCmdExecuteSucceed removes it.
	 */
	private final Queue<GattCmd> allQueue = new LinkedList<GattCmd>();

	/**
	 * Always returns true because it only enqueues; the write result comes later through the
	 * callbacks.
	 */
	@Override
	public boolean writeCharacristic(int writeType, byte[] data, UUID serviceUUID, UUID characUUID)
	{
		GattCmd cmd = new GattWriteCharacCmd(writeType, data, serviceUUID, characUUID);
		addGattCmd2Queue(cmd);
		return true;
	}

	/**
	 * Runs as the head command's execute. Each failure path advances the queue itself, since no
	 * onCharacteristicWrite follows. With no client it returns false without advancing, and the
	 * command stays at the head.
	 */
	public boolean writeCharacristicNoQueue(int writeType, byte[] data, UUID serviceUUID, UUID characUUID)
	{
		boolean flag = false;
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null)
			{
				if (L.isDebug)
				{
					L.e(serviceUUID + " service not found!");
				}
				gattCmdExecuteSucceed();
			}
			else
			{
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(characUUID);
				if (characteristic == null)
				{
					if (L.isDebug)
					{
						L.e(characUUID + " charateristic not found!(writeCharacristic)");
					}
					gattCmdExecuteSucceed();
				}
				else
				{
					try
					{
						characteristic.setWriteType(writeType);
						characteristic.setValue(data);
						// An exception here leaves flag false, so the queue still advances below.
						flag = mBluetoothGatt.writeCharacteristic(characteristic);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					if (!flag)
					{
						gattCmdExecuteSucceed();
					}

				}
			}
		}
		return flag;

	}

	/**
	 * Returns true only when a client exists and both the service and the characteristic are
	 * found; writeType and data are not used, and the queue is untouched.
	 */
	public boolean isCharacristicExist(int writeType, byte[] data, UUID serviceUUID, UUID characUUID)
	{
		boolean flag = false;
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null)
			{
				if (L.isDebug)
				{
					L.e(serviceUUID + " service not found!");
				}
			}
			else
			{
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(characUUID);
				if (characteristic == null)
				{
					if (L.isDebug)
					{
						L.e(characUUID + " charateristic not found!(writeCharacristic)");
					}

				}
				else
				{
					flag = true;
				}
			}
		}
		return flag;

	}

	/**
	 * Uses WRITE_TYPE_DEFAULT, which asks the peripheral for a write response.
	 */
	public boolean writeCharacristic(byte[] data, UUID serviceUUID, UUID characUUID)
	{
		return writeCharacristic(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, data, serviceUUID, characUUID);
	}

	@Override
	public boolean readCharacristic(UUID serviceUUID, UUID characUUID)
	{
		return readCharacristic(serviceUUID, characUUID, null);
	}

	/**
	 * The listener travels with the command. onCharacteristicRead finds it by peeking at the queue
	 * head, so it is used only while this command is at the head.
	 */
	public boolean readCharacristic(UUID serviceUUID, UUID characUUID, EMBleManager.IDataListener dataListener)
	{
		BleGoogleManager.GattReadCharacCmd cmd = new GattReadCharacCmd(serviceUUID, characUUID);
		cmd.setDataListener(dataListener);
		addGattCmd2Queue(cmd);
		return true;
	}

	public boolean readCharacristicNoQueue(UUID serviceUUID, UUID characUUID)
	{
		// without a GATT connection nothing is read and true is returned
		boolean flag = true;
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null)
			{
				if (L.isDebug)
				{
					L.e(serviceUUID + " service not found!");
				}
				gattCmdExecuteSucceed();
				return false;
			}

			BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
			if (charac == null)
			{
				if (L.isDebug)
				{
					L.e(characUUID + " charateristic not found!(readCharac)");
				}
				gattCmdExecuteSucceed();
				return false;
			}
			// A true result means the read was started; its value and the queue advance arrive in
			// onCharacteristicRead.
			flag = mBluetoothGatt.readCharacteristic(charac);

			if (!flag)
			{
				if (L.isDebug)
				{
					L.e(serviceUUID + "-->" + characUUID + "  reading is failed!");
				}
				gattCmdExecuteSucceed();
			}

		}
		return flag;
	}

	@Override
	public boolean enableNotify(boolean enabled, UUID serviceUUID, UUID characUUID)
	{
		// false selects notification; enableIndicate passes true for indication.
		GattCmd cmd = new GattEnableNotifyCmd(enabled, serviceUUID, characUUID, false);
		addGattCmd2Queue(cmd);
		return true;
	}

	@Override
	public boolean enableIndicate(boolean enabled, UUID serviceUUID, UUID characUUID)
	{
		GattCmd cmd = new GattEnableNotifyCmd(enabled, serviceUUID, characUUID, true);
		addGattCmd2Queue(cmd);
		return true;
	}

	public boolean enableNotifyNoQueue(boolean enabled, UUID serviceUUID, UUID characUUID)
	{
		return enableNotifyNoQueue(enabled, serviceUUID, characUUID, false);
	}

	public boolean enableIndicateNoQueue(boolean enabled, UUID serviceUUID, UUID characUUID)
	{
		return enableNotifyNoQueue(enabled, serviceUUID, characUUID, true);

	}

	/**
	 * Registers the characteristic locally with setCharacteristicNotification, then writes the CCC
	 * descriptor with the notify, indicate or disable value. It returns false with no client, with
	 * a missing service or characteristic, with a refused local registration or with a missing
	 * descriptor. Every case except the missing client advances the queue.
	 */
	public boolean enableNotifyNoQueue(boolean enabled, UUID serviceUUID, UUID characUUID, boolean isIndicate)
	{
		boolean flag = false;
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null)
			{
				if (L.isDebug)
				{
					L.e(serviceUUID + " service not found!");
				}
				gattCmdExecuteSucceed();
			}
			else
			{
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(characUUID);
				if (characteristic == null)
				{
					if (L.isDebug)
					{
						L.e(characUUID + " charateristic not found!(enableDisableNotification)");
					}
					gattCmdExecuteSucceed();
				}
				else
				{
					// If local registration is refused, no descriptor write is attempted and the
					// queue advances here.
					if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
					{
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(StandardBleUUID.NOTIFY_DESC_UUID);
						// With no CCC descriptor, nothing is written and no callback follows, so the
						// queue is advanced here.
						if (descriptor == null)
						{
							if (L.isDebug)
							{
								L.e(StandardBleUUID.NOTIFY_DESC_UUID + " description not found!");
							}
							gattCmdExecuteSucceed();
						}
						else
						{
							if (enabled)
							{
								if (!isIndicate)
								{
									if (L.isDebug)
									{
										L.d("enable notification");
									}
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								}
								else
								{
									if (L.isDebug)
									{
										L.d("enable indicate");
									}
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
								}
							}
							else
							{
								if (L.isDebug)
								{
									L.d("disable notification or indicate");
								}
								descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							}
							boolean written = mBluetoothGatt.writeDescriptor(descriptor);
							if (L.isDebug)
							{
								L.d("enable disable notify or indicate result=" + written);
							}
							// Returns true once the descriptor write has been attempted, even if
							// writeDescriptor returned false. When accepted, the outcome arrives in
							// onDescriptorWrite, which also advances the queue. A refused write
							// brings no callback, so the queue is advanced here.
							if (!written)
							{
								gattCmdExecuteSucceed();
							}
							flag = true;

						}
					}
					else
					{
						gattCmdExecuteSucceed();
					}
				}

			}
		}
		return flag;

	}

	/**
	 * Fills the static adapter only when it is still null. It returns false, leaving the adapter
	 * null, when the BluetoothManager or its adapter is unavailable.
	 */
	public boolean initBluetoothAdapter()
	{
		if (mBtAdapter == null)
		{
			BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				if (L.isDebug)
				{
					L.e("Unable to initialize BluetoothManager.");
				}
				return false;
			}

			mBtAdapter = mBluetoothManager.getAdapter();
			if (mBtAdapter == null)
			{
				if (L.isDebug)
				{
					L.e("Unable to obtain a BluetoothAdapter.");
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Turns the Bluetooth adapter off for the whole device, not just for this connection.
	 */
	public void disableBluetooth()
	{
		if (L.isDebug)
		{
			L.d("disableBluetooth...");
		}
		if (mBtAdapter != null)
		{
			mBtAdapter.disable();
		}
	}

	private static boolean isScanning;

	public synchronized boolean isScanning()
	{
		return isScanning;
	}

	/**
	 * Guards allQueue. The GATT callbacks run on a binder thread, while commands are queued and
	 * executed on other threads.
	 */
	private final Object mLock = new Object();

	/**
	 * Execution starts only when the new command is the sole entry. Example: the queue holds A and
	 * B is added, so the size is 2 and nothing starts; when A completes, gattCmdExecuteSucceed
	 * removes A, the size becomes 1 and B is posted.
	 */
	private void addGattCmd2Queue(GattCmd cmd)
	{
		synchronized (mLock)
		{
			allQueue.add(cmd);
			if (L.isDebug)
			{
				L.v("add gatt cmd " + cmd.getClass() + ", charac=" + cmd.getCharacUUID().toString() + ", queue size=" + allQueue.size());
			}
			if (allQueue.size() == 1)
			{
				execFirstCmdInQueue();
			}

		}
	}

	/**
	 * Despite the name it runs on failure too; it removes the finished head and posts the next
	 * one. An empty queue, for example after a disconnect cleared it, makes it a no-op.
	 */
	private void gattCmdExecuteSucceed()
	{
		synchronized (mLock)
		{
			if (allQueue.size() == 0)
			{
				return;
			}

			allQueue.remove();
			if (allQueue.size() > 0)
			{
				execFirstCmdInQueue();
			}
		}
	}

	/**
	 * The head is peeked again when the runnable runs because the queue may have been cleared
	 * meanwhile. Posting instead of calling execute directly means a failure path inside execute
	 * does not recurse into the next command on the same stack.
	 */
	private void execFirstCmdInQueue()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				GattCmd head;
				synchronized (mLock)
				{
					head = allQueue.peek();
				}
				if (head != null)
				{
					// Runs outside mLock, so the GATT call is never made while the lock is held.
					head.execute();
				}
			}
		});
	}

	/**
	 * Not queued; the result goes to onReadRemoteRssi, and nothing happens without a client.
	 */
	public void readRssi()
	{
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.readRemoteRssi();
		}
	}

	/**
	 * Returns the target set by connect, even before the link is up; null after
	 * closeBluetoothGatt.
	 */
	public BluetoothDevice getConnectedDevice()
	{
		return mDeviceToConnect;
	}

	/**
	 * Throws instead of returning null when no adapter was obtained.
	 */
	public String getLocalAddress()
	{
		if (mBtAdapter != null)
		{
			return mBtAdapter.getAddress();
		}
		throw new RuntimeException("getLocalAddress: mBtAdapter is null !!!!!!!!");
	}

	/**
	 * The profile argument is only logged; it always lists GATT_SERVER connections. For each
	 * device it logs the state and UUIDs and starts an SDP UUID fetch. Nothing is returned.
	 */
	public void getConnectedDeviceList(int profile)
	{
		if (L.isDebug)
		{
			L.d("getConnectedDeviceList: profile=" + profile);
		}

		BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
		{
			if (L.isDebug)
			{
				L.e("BleGoogleManager", "Unable to initialize BluetoothManager.");
			}
			return;
		}

		List<BluetoothDevice> list = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
		if (L.isDebug)
		{
			L.d("list size=" + list.size());
		}
		for (BluetoothDevice device : list)
		{
			if (L.isDebug)
			{
				L.d("device name=" + device.getName());
			}
			int state = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
			if (L.isDebug)
			{
				L.d("state=" + state);
			}
			ParcelUuid[] uuids = device.getUuids();
			if (L.isDebug)
			{
				L.d("uuids=" + Arrays.toString(uuids));
			}
			if (uuids != null)
			{
				for (ParcelUuid uuid : uuids)
				{
					if (L.isDebug)
					{
						L.d("getConnectedDeviceList: uuid=" + uuid);
					}
				}
			}

			BluetoothDevice remote = mBtAdapter.getRemoteDevice(device.getAddress());
			if (L.isDebug)
			{
				L.d("remote uuids=" + Arrays.toString(remote.getUuids()));
			}
			boolean result = device.fetchUuidsWithSdp();
			if (L.isDebug)
			{
				L.d("fetch uuid result=" + result);
			}
		}
	}

	/**
	 * Returns devices connected under the GATT profile, or an empty list when the BluetoothManager
	 * is unavailable.
	 */
	public List<BluetoothDevice> getConnectedDeviceList()
	{
		List<BluetoothDevice> list;
		BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
		{
			if (L.isDebug)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
			}
			list = new ArrayList<BluetoothDevice>();
		}
		else
		{

			list = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			if (L.isDebug)
			{
				L.i(TAG, "list size=" + list.size());
			}
		}

		return list;

	}

	/**
	 * 获得所有已经配对的设备
	 * 
	 * @return Set
	 */
	public Set<BluetoothDevice> getPairedDeviceList()
	{
		if (L.isDebug)

			L.i(TAG, "getPairedDeviceList:..............");

		// Dereferences the static adapter directly, so it throws NullPointerException if
		// initBluetoothAdapter could not obtain one.
		return mBtAdapter.getBondedDevices();

	}

	public boolean isDeviceConnected()
	{
		return false;
	}

	public boolean isBluetoothEnabled()
	{
		return mBtAdapter != null && mBtAdapter.isEnabled();
	}

	// 设备的UUID
	public void printPhoneUuids()
	{
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// getUuids is looked up by reflection. A missing method, an access failure or a null
			// array in the loop all end in the catch below.
			Method get_uuids_method = BluetoothAdapter.class.getDeclaredMethod("getUuids");
			ParcelUuid[] uuids = (ParcelUuid[]) get_uuids_method.invoke(adapter);
			for (ParcelUuid uuid : uuids)
			{
				if (L.isDebug)
				{
					Log.d(TAG, "UUID: " + uuid.getUuid().toString());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the cached services of the current client only; the result is discarded, and
	 * nothing happens without a client.
	 */
	public void refreshDeviceCache()
	{
		if (mBluetoothGatt != null)
		{
			refreshDeviceCache(mBluetoothGatt);
		}
	}

	// 刷新缓存
	private boolean refreshDeviceCache(BluetoothGatt gatt)
	{
		try
		{
			// refresh is reached by reflection; any exception is logged and the method returns
			// false.
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null)
			{
				boolean refreshed = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
				if (L.isDebug)
				{
					L.d("Refreshing bluetooth cache result: " + refreshed);
				}
				return refreshed;
			}
		}
		catch (Exception e)
		{
			if (L.isDebug)
			{
				L.e("An exception occured while refreshing device");
			}
		}
		return false;
	}

	/**
	 * Base of queued operations. Each execute must lead to exactly one gattCmdExecuteSucceed,
	 * either from a completion callback or from a failure path, or the queue stops.
	 */
	private abstract class GattCmd
	{
		protected UUID serviceUUID;
		protected UUID characUUID;

		public UUID getCharacUUID()
		{
			return characUUID;
		}

		public GattCmd(UUID serviceUUID, UUID characUUID)
		{
			this.serviceUUID = serviceUUID;
			this.characUUID = characUUID;
		}

		public abstract void execute();

	}

	/**
	 * Queued form of enableNotifyNoQueue; isIndicate chooses the indication value over the
	 * notification value.
	 */
	private class GattEnableNotifyCmd extends GattCmd
	{
		@Override
		public void execute()
		{
			enableNotifyNoQueue(isEnableNotify, serviceUUID, characUUID, isIndicate);
		}

		private boolean isEnableNotify;
		private boolean isIndicate;

		public GattEnableNotifyCmd(boolean isEnableNotify, UUID serviceUUID, UUID characUUID, boolean isIndicate)
		{
			super(serviceUUID, characUUID);
			this.isEnableNotify = isEnableNotify;
			this.isIndicate = isIndicate;
		}

	}

	/**
	 * Stores the caller's array reference without copying, so changes to the array before
	 * execution change what is written.
	 */
	private class GattWriteCharacCmd extends GattCmd
	{
		private int writeType;
		private byte[] data;

		public GattWriteCharacCmd(int writeType, byte[] data, UUID serviceUUID, UUID characUUID)
		{

			super(serviceUUID, characUUID);
			this.writeType = writeType;
			this.data = data;
		}

		@Override
		public void execute()
		{

			writeCharacristicNoQueue(writeType, data, serviceUUID, characUUID);
		}

	}

	/**
	 * Queued read that can carry a per-read listener for onCharacteristicRead.
	 */
	private class GattReadCharacCmd extends GattCmd
	{
		protected EMBleManager.IDataListener dataListener;

		public EMBleManager.IDataListener getDataListener()
		{
			return dataListener;
		}

		public void setDataListener(EMBleManager.IDataListener dataListener)
		{
			this.dataListener = dataListener;
		}

		public GattReadCharacCmd(UUID serviceUUID, UUID characUUID)
		{
			super(serviceUUID, characUUID);

		}

		@Override
		public void execute()
		{

			readCharacristicNoQueue(serviceUUID, characUUID);
		}

	}

	/**
	 * Calls fetchUuidsWithSdp on the given device through reflection; a missing class or method,
	 * or a failed call, is only logged.
	 */
	public void startFetch(BluetoothDevice device)
	{
		Class<?> bluetoothDeviceClass = null;
		try
		{
			bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		}
		catch (ClassNotFoundException e)
		{
			if (L.isDebug)
			{
				Log.e(TAG, "android.bluetooth.BluetoothDevice not found.");
			}
		}
		if (bluetoothDeviceClass != null)
		{
			Class<?>[] param = {};
			Method fetchUuidsWithSdp = null;
			try
			{
				fetchUuidsWithSdp = bluetoothDeviceClass.getMethod("fetchUuidsWithSdp", param);
			}
			catch (NoSuchMethodException e1)
			{
				if (L.isDebug)
				{
					Log.e(TAG, "fetchUuidsWithSdp not found.");
				}
			}
			if (fetchUuidsWithSdp != null)
			{
				Object[] args = {};
				try
				{
					fetchUuidsWithSdp.invoke(device, args);
				}
				catch (Exception e)
				{
					if (L.isDebug)
					{
						Log.e(TAG, "Failed to invoke fetchUuidsWithSdp method.");
					}
				}
			}
		}
	}

	/**
	 * Returns the characteristic's property bitmask, or 0 when the client, service or
	 * characteristic is missing, which cannot be told apart from a characteristic with no
	 * properties.
	 */
	public int getProperties(UUID serviceUUID, UUID characUUID)
	{
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service != null)
			{
				BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
				if (charac != null)
				{
					return charac.getProperties();
				}

			}

		}
		return 0;
	}

	/**
	 * Looks only at services the client has discovered, so it returns false before discovery
	 * completes.
	 */
	public boolean haveServcie(UUID serviceUUID)
	{
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when both the service and the characteristic are present in the discovered set.
	 */
	public boolean haveCharacteristic(UUID serviceUUID, UUID characUUID)
	{
		if (mBluetoothGatt != null)
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service != null)
			{
				BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
				if (charac != null)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Delayed retry that re-enters addService with the same service once the server has had time
	 * to open.
	 */
	private class AddServiceTimer implements Runnable{

		private final BluetoothGattService service;

		public AddServiceTimer(BluetoothGattService service) {
			this.service = service;
		}

		@Override
		public void run() {
			addService(service);
		}

	}
	
	/**
	 * Uses the public createBond from API 19; it does nothing without a client.
	 */
	@TargetApi(19)
	public void createBond2() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.getDevice().createBond();
		}
	}
	
	/**
	 * Dereferences mBluetoothGatt without a check, so it throws NullPointerException when there is
	 * no client.
	 */
	public void createBond() {
		createBond(mBluetoothGatt.getDevice());
	}

	/**
	 * Calls createBond through reflection; the result is only logged and exceptions are printed.
	 */
	public void createBond(BluetoothDevice device) {

		try {
			Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
			Object returnValue = createBondMethod.invoke(device);
			if (L.isDebug) {
				L.d("createBond result=" + returnValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the bond with the current client's device; it needs a non-null client, which
	 * closeBluetoothGatt checks before calling it.
	 */
	private void removeBond() {
		removeBond(mBluetoothGatt.getDevice());
	}
	
	/**
	 * Calls removeBond through reflection; the result is only logged and exceptions are printed.
	 */
	public void removeBond(BluetoothDevice device) {

		try {
			Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
			Object returnValue = removeBondMethod.invoke(device);
			if (L.isDebug) {
				L.d("removeBond result=" + returnValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the profile proxy only if mProfileListener has received one.
	 */
	public void closeProfileProxy() {
		if (mProfileProxy != null) {
			mBtAdapter.closeProfileProxy(mProfile, mProfileProxy);
		}
	}


}
