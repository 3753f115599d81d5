/*
 * Runs one BLE connection to the band, from the MAC address given in the start intent to the
 * disconnect. The link moves through a chain of steps: services discovered, then bonding or a
 * link-loss write, then doBonded, then syncDevice reads the device info, then the model read picks
 * the device type, then syncDeviceAfterModelReaded enables notifications and queues bulk data
 * commands for that type. Incoming reads and notifications are sent by characteristic UUID to the
 * per-feature operation objects made in onCreate. Deferred steps are posted to a main-looper
 * Handler. Shared flags and device strings live in BleSportsApplication. Disconnect or error
 * resets them, may sound the anti-lost alarm, closes GATT and stops the service.
 */
package com.jaltatec.blesports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaltatec.blesports.antilost.AntiLostConfig;
import com.jaltatec.blesports.antilost.BleAntiLostOperation;
import com.jaltatec.blesports.antilost.LocationProvider;
import com.jaltatec.blesports.gps.alp.AlpUtil;
import com.jaltatec.blesports.gps.alp.BleAlpOperation;
import com.jaltatec.blesports.gps.poi.BlePoiOperation;
import com.jaltatec.blesports.gps.route.BleRouteOperation;
import com.jaltatec.blesports.gps.track.BleTrackOperation;
import com.jaltatec.blesports.hrm.BleHrmOperation;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.blesports.phone.BlePhoneOperation;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.Constants;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.StandardBleUUID;
import com.jaltatec.library.ble.operation.BleOperation.MassDataCmd;
import com.jaltatec.library.ble.operation.BleOperation.MassDataCmdCallback;
import com.jaltatec.library.ble.operation.BleOperation.OnMassDataListener;
import com.jaltatec.library.utils.SystemUtil;
import com.jaltatec.library.utils.zhy.L;

import java.io.File;
import java.util.UUID;

public class BleSportsService extends BleService {
	private static final String TAG = "BleSportsService ";
	
	/**
	 * 广播action，发现DFU模式设备
	 */
	public static final String BROADCAST_DFU_FOUND = "com.jaltatec.blesports.BROADCAST_DFU_FOUND";
	
	/**
	 * DFU模式的key，用于取到DFU设备
	 */
	public static final String EXTRA_DFU_DEVICE = "com.jaltatec.blesports.EXTRA_DFU_DEVICE";
	/**
	 * Sent by saveDeviceType only when the newly read model moves the stored type into or out of
	 * the 353 family.
	 */
	public static final String BROADCAST_MAIN_PAGE_SHOULD_CHANGE = "BROADCAST_MAIN_PAGE_SHOULD_CHANGE";

	public static final String BROADCAST_FIRMWARE_VERSION_READED = "com.jaltatec.blesports.BROADCAST_FIRMWARE_VERSION_READED";
	/**
	 * Carries the software version string, as read and decoded in onCharacteristicRead.
	 */
	public static final String EXTRA_FIRMWARE_VERSION = "com.jaltatec.blesports.EXTRA_FIRMWARE_VERSION";
	/**
	 * Main-looper handler used for every delayed or deferred step; onDestroy drops all its pending
	 * callbacks.
	 */
	private Handler mHandler;
	private BleAntiLostOperation antiLostOperation;
	private BlePedoOperation pedoOperation;
	private BleHrmOperation hrmOperation;
	private BlePhoneOperation phoneOperation;
	private BleTrackOperation trackOperation;
	private BleRouteOperation routeOperation;
	private BlePoiOperation poiOperation;
	private BleAlpOperation alpOperation;
	/**
	 * Listener that received the previous bulk data packet; it is used only to log when the
	 * receiving listener changes.
	 */
	private OnMassDataListener lastMassDataListener;
	/**
	 * Uptime of the last doBonded run; it starts at 0, so the first call passes the 5000 ms check
	 * once uptime exceeds 5000 ms.
	 */
	long lastPairedMillis;

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate()");
		super.onCreate();
		mHandler = new Handler(getApplicationContext().getMainLooper()); //this is the main thread
		// One operation object per feature, all sharing bleManager; the GATT callbacks below send
		// their data to these.
		pedoOperation = new BlePedoOperation(this, bleManager);
		hrmOperation = new BleHrmOperation(this, bleManager);
		antiLostOperation = new BleAntiLostOperation(this, bleManager);
		phoneOperation = new BlePhoneOperation(this, bleManager);
		trackOperation = new BleTrackOperation(this, bleManager);
		routeOperation = new BleRouteOperation(this, bleManager);
		poiOperation = new BlePoiOperation(this, bleManager);
		alpOperation = new BleAlpOperation(this, bleManager);
	}
	
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		if(L.isDebug){
			Log.i(TAG, "onStart()");
		}
		super.onStart(intent, startId);
	}
	
	/* 
	 * 创建一个BleManger，这个是连接到peripheral的Gatt管理器，可以使用该管理器进行连接相关的其他方法。
	 */
	@Override
	protected BleGoogleManager initializeManager() {
		return new BleGoogleManager(this, true);
	}

	@Override
	public void onDestroy() {
		if(L.isDebug){
			L.d("onDestroy");
		}
		// Clears queued sync steps and delayed reads so none run on a destroyed service.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void sendFirmwareVersionReadedBroadcast(String softwareVersion) {
		final Intent broadcast = new Intent(BROADCAST_FIRMWARE_VERSION_READED);
		broadcast.putExtra(EXTRA_FIRMWARE_VERSION, softwareVersion);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	/* 
	 * 当读取一个特征值时，此方法会被调用。该方法通常用于读某一个私有特征值。
	 */		
	@Override
	public void onCharacteristicRead(UUID characUUID, byte[] data) {
		if(L.isDebug){
			Log.d(TAG, "onCharacteristicRead uuid=" + characUUID);
		}

		if(NordicBleUUID.UDS_CHAR_PARAM_UUID.equals(characUUID)){
			pedoOperation.onRead353PedoParameter(data);
		}else if(NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID.equals(characUUID)){
			pedoOperation.onNotifyTransparentData(data);
		}else if(NordicBleUUID.DI_CHAR_SOFTWARE_VERSION.equals(characUUID)){
			// Bytes are decoded with the platform default charset, with no trimming.
			String version = new String(data);
			if(L.isDebug){
				L.i("software version=" + version);
			}
			BleSportsApplication.getInstance().setDeviceSoftwareVersion(version);
			SettingConfig.saveFirmwareVersion(version);
			sendFirmwareVersionReadedBroadcast(version);
		}else if(NordicBleUUID.DI_CHAR_HARDWARE.equals(characUUID)){
			String hardware = new String(data);
			if(L.isDebug){
				L.i("hardware version=" + hardware);
			}
			BleSportsApplication.getInstance().setDeviceHardware(hardware);
			SettingConfig.saveHardwareVersion(hardware);
		}else if(NordicBleUUID.DI_CHAR_MANUFACTURER.equals(characUUID)){
			String manufacturer = new String(data);
			if(L.isDebug){
				L.i("manufacturer=" + manufacturer);
			}
			BleSportsApplication.getInstance().setDeviceManufacturer(manufacturer);
		}else if(NordicBleUUID.DI_CHAR_MODEL.equals(characUUID)){
			String model = new String(data);
			if(L.isDebug){
				L.i("model=" + model);
			}
			
			BleSportsApplication.getInstance().setDeviceModel(model);
			SettingConfig.saveModel(model);
			saveDeviceType(model);
		}else if(NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID.equals(characUUID)){
			// One UUID, two formats: when the stored type is 353 the data is parsed as today's
			// summary, otherwise as steps per hour.
			if(SettingConfig.isDevice353()){
				pedoOperation.onNotify353Today(data);
			}else{
				pedoOperation.onNotifyStepInHour(data);
			}
		}
	}
	
	/* 
	 * 当特征值的数据返回时，此方法会被调用。
	 */
	@Override
	public void onCharacteristicChanged(UUID characUUID, byte[] data) {
		// Notification counterpart of onCharacteristicRead; here the parameter UUID goes to
		// onNotify353PedoParameter instead of onRead353PedoParameter.
		if(NordicBleUUID.UDS_CHAR_PARAM_UUID.equals(characUUID)){
			pedoOperation.onNotify353PedoParameter(data);
		}else if(NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID.equals(characUUID)){
			pedoOperation.onNotifyTransparentData(data);
		}else if (NordicBleUUID.UDS_CHAR_DATA_UUID.equals(characUUID)){
			// Each bulk data packet goes to whichever listener is currently reported as notifying;
			// the result is dereferenced by equals, so a null listener would throw here.
			OnMassDataListener massDataListener = OnMassDataListener.getNotifyingMassDataListener();
			if(!massDataListener.equals(lastMassDataListener) && L.isDebug){
				L.d("massDataListener changed, current=%s, last=%s", massDataListener, lastMassDataListener);
			}
			lastMassDataListener = massDataListener;
			massDataListener.receivedOnePacket(data);
		}else if(NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID.equals(characUUID)){
			if(SettingConfig.isDevice353()){
				pedoOperation.onNotify353Today(data);
			}else{
				pedoOperation.onNotifyStepInHour(data);
			}
		}else if(StandardBleUUID.HRM_CHAR_MEASURE_UUID.equals(characUUID)){
			hrmOperation.onNotifyBpm(data);
		}
	}

	/**
	 * Example: stored type 353 and model "PD198N" sets the flag, saves DEVICE_198 and broadcasts.
	 * Stored 198 and model "PD199N" saves DEVICE_199 with no broadcast. An unrecognised model
	 * saves nothing, and the posted sync then uses the type stored before.
	 */
	private void saveDeviceType(String model) {
		boolean shouldChangeMainPage = false;
		if("PD198N".equals(model)){
			if(SettingConfig.isDevice353()){
				shouldChangeMainPage = true;
			}
			SettingConfig.saveDevice(Constants.DEVICE_198);
		}else if("PD199N".equals(model)){
			if(SettingConfig.isDevice353()){
				shouldChangeMainPage = true;
			}
			SettingConfig.saveDevice(Constants.DEVICE_199);
		}else if("MG353N".equals(model)){
			if(!SettingConfig.isDevice353()){
				shouldChangeMainPage = true;
			}
			SettingConfig.saveDevice(Constants.DEVICE_353);
		}
		
		if(shouldChangeMainPage){
			if(L.isDebug){
				L.i("saveDeviceType: shouldChangeMainPage...........");
			}
			sendMainPageShouldChangeBroadcast();
		}
		
		// Posted rather than called directly, so the type-specific sync runs later on the main
		// looper, after this read callback has returned.
		mHandler.post(new Runnable() {//when model of device is readed, do ble operation
			
			@Override
			public void run() {
				syncDeviceAfterModelReaded();
			}
		});
	}
	
	@Override
	public void onCharacteristicWrite(UUID characUUID, UUID serviceUUID) {
		if(L.isDebug){
			L.v("onCharacteristicWrite: uuid=" + characUUID);
		}
		
		// A completed write to any characteristic under LL_SERVICE_UUID counts as proof of
		// bonding; other writes are only logged.
		if(StandardBleUUID.LL_SERVICE_UUID.equals(serviceUUID)){
			doBonded();
		}
	}
	
	/**
	 * Debounces the onBonded path and the write path, which can both arrive. Example: a run at
	 * uptime 20000, then a call at 21500 gives 1500, so it is skipped; a call at 26000 gives 6000
	 * > 5000, so it runs. Order: bonded flag, saved name and address, broadcast, then syncDevice.
	 */
	private void doBonded(){
		if(SystemClock.uptimeMillis() - lastPairedMillis > 5000){
			lastPairedMillis = SystemClock.uptimeMillis();
			
			if(L.isDebug){
				L.i("do Bonded..............");
			}
			
			BleSportsApplication.getInstance().setBleBonded(true);
			saveBondedDevice();
			BlePedoOperation.sendBondStateChangedBroadcast(this, true);
			syncDevice();
		}
	}
	
	@Override
	public void onReadRemoteRssi(int rssi) {
		if(L.isDebug){
			L.d("onReadRemoteRssi: rssi="+rssi);
		}
		// RSSI polling is started in syncDevice when the anti-lost alarm is on and stopped in
		// onDeviceDisconnected.
		antiLostOperation.onReadRssi(rssi);
	}
	
	@Override
	public void onGattServerOpened() {
		if(L.isDebug){
			L.d("[Gatt Server] onGattServerOpened");
		}
	}
	
	/**
	 * GATT server setup chain: the immediate alert service is added first, and each addition then
	 * comes back through onServiceAdded.
	 */
	@Override
	public void onAddFirstService() {
		if(L.isDebug){
			L.d("[Gatt Server] onAddFirstService.............. ");
		}
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				antiLostOperation.addImmediateAlertService();
			}
		});
	}

	@Override
	public void onServiceAdded(final UUID serviceUUID) {
		if(L.isDebug){
			L.i("[Gatt Server] onServiceAdded " + serviceUUID);
		}
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// After the immediate alert service, the link-loss service is added. Any other
				// added service ends the chain by starting the connection.
				if(StandardBleUUID.IA_SERVICE_UUID.equals(serviceUUID)){
					antiLostOperation.addLinklossService();
				}else{
					if(L.isDebug){
						L.d("connect to device");
					}
					bleManager.connectWhenDeviceNotNull();
				}
			}
			
		});
	}
	
	/**
	 * The time sync and the four info reads wait 300 ms. RSSI polling starts at once. The model
	 * read's result later drives saveDeviceType.
	 */
	private void syncDevice() {
		if(L.isDebug){
			L.i("sync time, read device model");
		}
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				pedoOperation.syncTime();
				pedoOperation.readDeviceSoftwareVersion();
				pedoOperation.readDeviceHardware();
				pedoOperation.readDeviceManufacturer();
				pedoOperation.readDeviceModel();
			}
		}, 300);
		
		
		if(AntiLostConfig.isAntiLostAlarmOn()){
			antiLostOperation.startReadRssi();
		}
	}
	
	/**
	 * Three branches, chosen by the stored type; if none matches, nothing is done. 198 issues its
	 * reads and notifications directly. 199 and 353 group their bulk commands between
	 * beginTransaction and endTransaction and continue in the callback passed to endTransaction.
	 */
	private void syncDeviceAfterModelReaded() {
		if(L.isDebug){
			L.i("do ble operation after device model readed: device=" + SettingConfig.getDevice());
		}
		if(SettingConfig.isDevice198()){
			pedoOperation.readParameterData();
			pedoOperation.enableParameterNotify(true);
			pedoOperation.readTransparentData();
			pedoOperation.enableTransparentNotify(true);
			pedoOperation.enableMassDataNotify(true);
			pedoOperation.writeCmdOfReadOfflineData();
		}else if(SettingConfig.isDevice199()){
			pedoOperation.saveParameterPage1ToDevice();//将用户信息/周/age等写入device
			pedoOperation.readTransparentData();
			pedoOperation.enableTransparentNotify(true);
			hrmOperation.enableHeartRateNotify(true);
			pedoOperation.enableMassDataNotify(true);
			
			MassDataCmd.beginTransaction();
			// TIMER_HRM queues only the interval history. DYNAMIC_HRM and UV also queue the
			// dynamic history. Any other value queues no heart rate command.
			switch(SettingConfig.getFirmware199()){
			case TIMER_HRM://只支持定时
				if(L.isDebug){
					L.i("device is 199, firmware support timer heart rate");
				}
				hrmOperation.writeCmdOfReadHrmIntervalHistory();
				break;
			case DYNAMIC_HRM://支持动态心率，UV也支持动态心率
			case UV:
				if(L.isDebug){
					L.i("device is 199, firmware support dynamic heart rate");
				}
				hrmOperation.writeCmdOfReadHrmIntervalHistory();
				hrmOperation.writeCmdOfReadDynamicHrmHistory();
				break;
			default:
				break;
			}
			
			pedoOperation.writeCmdOfReadOfflineData();
			MassDataCmd.endTransaction(new MassDataCmdCallback() {
				
				@Override
				public void onTransactionFinish() {
					if(L.isDebug){
						L.i("sync mass data with device finished");
					}
					
					BlePedoOperation.sendMassDataFinishBroadcast(BleSportsApplication.getInstance());
					BlePedoOperation.sendSyncRequestBroadcast(BleSportsApplication.getInstance());
					// After the bulk sync, bulk data notifications are turned off before hour-step
					// notifications are turned on and read, all on the main looper.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							BlePedoOperation.getInstance().enableMassDataNotify(false);
							BlePedoOperation.getInstance().enableHourStepNotify(true);
							BlePedoOperation.getInstance().readHourStep();//start realtime
						}
					});
					
				}
			});
			
		}else if(SettingConfig.isDevice353()){
			pedoOperation.enableParameterNotify(true);
			pedoOperation.enableMassDataNotify(true);
			
			MassDataCmd.beginTransaction();
			trackOperation.writeCmdOfReadDaysData();
			routeOperation.writeCmdOfReadRoute();
			poiOperation.writeCmdOfReadPoi();
			trackOperation.writeCmdOfReadTrackHead();
			// The ALP file is written only if it exists and AlpUtil does not report it expired;
			// otherwise the transaction holds only the four read commands.
			File alpFile = AlpUtil.getAlpFile(this);
			if(alpFile.exists() && !AlpUtil.isAlpFileExpired(this)){
				if(L.isDebug){
					L.i("alp file exist and not expired, name=%s, writing to device...", alpFile.getPath());
				}
				alpOperation.writeCmdOfWriteAlp(Uri.fromFile(alpFile));
			}
			
			MassDataCmd.endTransaction(new MassDataCmdCallback() {
				
				@Override
				public void onTransactionFinish() {
					if(L.isDebug){
						L.i("sync mass data with device finished");
					}
					if(L.isDebug){
						BleSportsApplication.getInstance().getCachedDeviceInfo().printAllDatas();
					}
					BlePedoOperation.sendMassDataFinishBroadcast(BleSportsService.this);
					BlePedoOperation.sendSyncRequestBroadcast(BleSportsService.this);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							pedoOperation.readParameterData();
						}
					});
					
					// The parameter read is posted at once; the today notify and read follow 300
					// ms later.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							BlePedoOperation.getInstance().enable353TodayNotify(true);
							if(L.isDebug){
								L.i("read 353 today data...");
							}
							BlePedoOperation.getInstance().read353Today();//start realtime read
						}
					}, 300);
				}
			});
		}
	}

	@Override
	public void onCharacteristicWriteRequestNoResponse(UUID characUUID, byte[] data) {
		// Only the first byte is used as the alert value, so data must hold at least one byte.
		antiLostOperation.onImmediateAlert(data[0]);
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		// Not used
	}

	@Override
	public void onServiceDisconnected(int profile) {
		// Not used
	}

	@Override
	public void onDeviceConnected() {
		if(L.isDebug){
			L.i("on device connected");
		}
		// Only the flag and broadcast happen here; bonding and sync start from
		// onServicesDiscovered.
		BleSportsApplication.getInstance().setBleConnected(true);
		BlePedoOperation.sendConnectStateChangedBroadcast(this, true);
	}

	private void saveBondedDevice() {
		BluetoothDevice device;
		try {
			// Any exception, such as a null device, is printed and bonding continues. The name is
			// saved before the address, so a failure at getAddress leaves the name saved without
			// the address.
			device = BlePedoOperation.getInstance().getConnectedDevice();
			SettingConfig.savePairedDeviceName(BleSportsApplication.getInstance().getDeviceName());
			SettingConfig.savePairedDeviceAddress(device.getAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onDeviceDisconnected() {
		if(L.isDebug){
			L.i("on device disconnected");
		}
		// cleanUp runs first, so the connected and bonded flags are already false for every later
		// step and listener.
		BleSportsApplication.getInstance().cleanUp();
		
		antiLostOperation.stopReadRssi();
		
		// A watch restarting for a firmware update (DFU mode) is not lost.
		if(!BleSportsApplication.getInstance().isUnbinding() && !BleSportsApplication.getInstance().isEnteredDFU()
				&& AntiLostConfig.isAntiLostAlarmOn()){
			antiLostOperation.playAlarm();
			antiLostOperation.showAntiLostAlert();
		}
		
		// A failure saving the location is caught so that the GATT close, stopSelf and both
		// broadcasts still happen.
		try{
			LocationProvider.getInstance(this).saveDisconnectedLocation();
		}catch(Exception e){
			e.printStackTrace();
		}
		bleManager.closeBluetoothGatt(true);
		stopSelf();
		BlePedoOperation.sendConnectStateChangedBroadcast(this, false);
		BlePedoOperation.sendBondStateChangedBroadcast(this, false);
	}
	
	@Override
	public void onServicesDiscovered() {
		if(L.isDebug){
			L.i("on services discovered, android version=%d", SystemUtil.getApiVersion());
		}
		
		// Already bonded: write the link-loss alert level. Not bonded: createBond, and bonding
		// work then waits for onBonded.
		if(bleManager.isBonded()){
			antiLostOperation.writeLinklossAlertLevel();
		}else{
			if(L.isDebug){
				L.d("create bond...");
			}
			bleManager.createBond();

		}
	}

	
	@Override
	public void onBondingRequired() {
		if(L.isDebug){
			L.d("onBonding。。。。。。。。。。");
		}
	}

	
	@Override
	public void onBonded() {
		if(L.isDebug){
			L.i("onBonded..............");
		}
		// 300 ms normally, 3000 ms right after a completed DFU. The flag is cleared after
		// doBonded, so the longer wait applies once.
		int delay = 300;
		if(BleSportsApplication.getInstance().isDfuCompleted()){
			delay = 3000;
		}
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				doBonded();
				BleSportsApplication.getInstance().setDfuCompleted(false);
			}
		}, delay);
	}

	@Override
	public void onError(String message, int errorCode) {
		if(L.isDebug){
			L.e("error:" + message + ", errorCode=" + errorCode);
		}
		
		// Every error takes the full disconnect path, including the possible alarm and stopSelf.
		onDeviceDisconnected();
	}

	@Override
	public void onDeviceNotSupported() {}

	@Override
	protected BleService getServiceInstance() {
		return this;
	}

	@Override
	public void onDescriptorWrite(UUID descUUID) {
		if(L.isDebug){
			L.d("onDescriptorWrite succeed");
		}
	}
	
	private void sendDfuFoundBroadcast(BluetoothDevice device) {
		final Intent broadcast = new Intent(BROADCAST_DFU_FOUND);
		broadcast.putExtra(EXTRA_DFU_DEVICE, device);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendMainPageShouldChangeBroadcast() {
		final Intent broadcast = new Intent(BROADCAST_MAIN_PAGE_SHOULD_CHANGE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check if the caller has provided the device address
		if (intent == null || !intent.hasExtra("com.jaltatec.libraray.deviceMac"))
			throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");

		final String deviceAddress = intent.getStringExtra("com.jaltatec.libraray.deviceMac");

		if(L.isDebug){
			L.i("Service started");
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);

		bleManager.connect(device, true);

		// We want the service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_REDELIVER_INTENT|START_STICKY;
	}
}
