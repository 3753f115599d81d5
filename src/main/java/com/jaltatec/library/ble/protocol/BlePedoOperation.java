/*
 * Drives a BLE pedometer over GATT: it turns notifications on or off, reads and writes
 * characteristics through the inherited bleManager, and turns the returned bytes into data objects
 * for listeners or local broadcasts. A static field holds the instance. The constructor sets it
 * and destroy clears it, so getInstance works only between the two. The start… methods store
 * listener fields, the matching onNotify… methods use them when packets arrive, and the stop…
 * methods clear them. Device parameters travel as 20-byte pages whose first byte holds a unit bit
 * and a page number in bits 1–3. The build… methods encode these pages for writing,
 * getParameterPage… decodes them, and onReadParameter resets the collected ParamData before
 * onNotifyParameter fills it page by page.
 */
package com.jaltatec.library.ble.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.StandardBleUUID;
import com.jaltatec.library.ble.operation.BleOperation;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

/**
 * Takes bleManager and the writeCmd and writeCmdOfReadMassDataInQueue helpers from
 * BleSportsOperation; everything here builds on those.
 */
public class BlePedoOperation extends BleSportsOperation {
	
	private static final String TAG = BlePedoOperation.class.getSimpleName();
	
	/**
	 * 收到连接状态改变的广播
	 */
	public static final String BROADCAST_CONNECT_STATE = "com.jaltatec.blesports.BROADCAST_CONNECT_STATE";
	
	/**
	 * 额外的数据(当前的连接状态)，用于广播
	 */
	public static final String EXTRA_IS_CONNECTED = "com.jaltatec.blesports.EXTRA_IS_CONNECTED";
	
	/**
	 * 收到绑定状态改变的广播
	 */
	public static final String BROADCAST_BOND_STATE = "com.jaltatec.blesports.BROADCAST_BOND_STATE";
	
	/**
	 * 额外的数据(当前的绑定状态)，用于广播
	 */
	public static final String EXTRA_IS_BONDED = "com.jaltatec.blesports.EXTRA_IS_BONDED";
	
	/**
	 * 接收当前小时步数数据广播
	 */
	public static final String BROADCAST_HOUR_STEP = "com.jaltatec.blesports.BROADCAST_HOUR_STEP";
	
	/**
	 * 当前小时步数数据
	 */
	public static final String EXTRA_HOUR_STEP_ARRAY = "com.jaltatec.blesports.EXTRA_HOUR_STEP_ARRAY";
	
	/**
	 * 收到电池电量数据广播
	 */
	public static final String BROADCAST_BATTERY_LEVEL = "com.jaltatec.blesports.BROADCAST_BATTERY_LEVEL";
	
	/**
	 * 电池电量数据
	 */
	public static final String EXTRA_BATTERY_LEVEL = "com.jaltatec.blesports.EXTRA_BATTERY_LEVEL";
	
	/**
	 * 批量数据传输结束的广播
	 */
	public static final String BROADCAST_MASS_DATA_FINISH = "com.jaltatec.blesports.BROADCAST_MASS_DATA_FINISH";
	
	/**
	 * 实时数据变化的广播
	 */
	public static final String BROADCAST_TRANSPARENT_CHANGED = "com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED";
	
	/**
	 * 实时数据读取结束的广播
	 */
	public static final String BROADCAST_TRANSPARENT_READED = "com.jaltatec.blesports.BROADCAST_TRANSPARENT_READED";
	
	/**
	 * 实时数据
	 */
	public static final String EXTRA_TRANSPARENT_VO = "com.jaltatec.blesports.EXTRA_TRANSPARENT_VO";
	
	/**
	 * 收到参数变化的广播
	 */
	public static final String BROADCAST_PARAMETER_PAGE_CHANGED = "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED";
	
	/**
	 * 参数变化页的数据
	 */
	public static final String EXTRA_PARAMETER_CHANGED = "com.jaltatec.blesports.EXTRA_PARAMETER_CHANGED";
	
	/**
	 * 其他参数变化
	 */
	public static final String BROADCAST_PARAMETER_PAGE1_CHANGED = "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE1_CHANGED";
	
	/*
	 * 久坐参数变化
	 */
	public static final String BROADCAST_PARAMETER_PAGE2_CHANGED = "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED";
	
	/**
	 * 参数变化页的数据
	 */
	public static final String EXTRA_PARAMETER_VO = "com.jaltatec.blesports.EXTRA_PARAMETER_VO";
	
	/**
	 * 提醒
	 */
	public static final String BROADCAST_PARAMETER_ALERT = "com.jaltatec.blesports.BROADCAST_PARAMETER_ALERT";
	
	/**
	 * Only the static reference is dropped; notifications stay enabled and listener fields keep
	 * their values, so stop them first if the device should go quiet.
	 */
	public void destroy() {
		instance = null;
	}
	
	/**
	 * Each constructor call overwrites this, so the most recently built object is the one
	 * getInstance returns.
	 */
	private static BlePedoOperation instance;

	/**
	 * Throws a RuntimeException both before the first construction and after destroy, instead of
	 * returning null.
	 */
	public static BlePedoOperation getInstance() {
		if(instance == null) {
			throw new RuntimeException("Misuse, initialize first.");
		}
		return instance;
	}
	
	public BlePedoOperation(Context context, BleGoogleManager bleManager) {
		super(context, bleManager);
		// The object registers itself here, so building it is what makes getInstance usable.
		instance = this;
	}
	
	/**
	 * 小时步数数据的通知
	 */
	public void enableHourStepNotify(boolean isNotifyEnabled) {
		bleManager.enableNotify(isNotifyEnabled, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID);
	}
	
	public void startHourStepNotify(EMBleManager.IDataListener<HourStepData> callback) {
		// 设置监听器
		hourStepMassDataListener.setDataCallback(callback);
		// The callback is set on the shared hour-step listener before notifications are enabled,
		// so the first packet after enabling already has somewhere to go.
		enableHourStepNotify(true);
	}
	
	/**
	 * Notifications are disabled before the callback is cleared, the reverse of the start order.
	 */
	public void stopHourStepNotify() {
		enableHourStepNotify(false);
		
		// 清除监听器
		hourStepMassDataListener.setDataCallback(null);
	}
	
	/**
	 * 参数变化时的通知
	 */
	public void enableParameterNotify(boolean isNotifyEnabled) {
		bleManager.enableNotify(isNotifyEnabled, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_PARAM_UUID);
	}
	
	/**
	 * 实时数据的通知 
	 */
	public void enableTransparentNotify(boolean isNotifyEnabled) {
		bleManager.enableNotify(isNotifyEnabled, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID);
	}
	
	/**
	 * 获取且监听实时数据
	 */
	public void startTransparentNotify(EMBleManager.IDataListener<PedometerFlagData> transparentNotifyListener) {
		// 设置监听器
		this.pedoFlagNotifyListener = transparentNotifyListener;
		
		// The listener is stored before enabling, so onNotifyTransparentData(byte[]) can hand on
		// the very first packet.
		enableTransparentNotify(true);
	}
	
	public void stopTransparentNotify() {
		// After this the listener field is null and later packets are dropped by the null check in
		// onNotifyTransparentData(byte[]).
		enableTransparentNotify(false);
		// 清除监听器
		this.pedoFlagNotifyListener = null;
	}
	
	/**
	 * 批量数据的通知
	 */
	public void enableMassDataNotify(boolean isNotifyEnabled) {
		bleManager.enableNotify(isNotifyEnabled, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_DATA_UUID);
	}
	
	/**
	 * 读取最新的实时数据，广播保存
	 */
	public void readTransparentData() {
		bleManager.readCharacristic(
				NordicBleUUID.UDS_SERVICE_UUID, 
				NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID);
	}
	
	/**
	 * 读取最新的实时数据，监听器返回
	 */
	public void readTransparentData(EMBleManager.IDataListener<PedometerFlagData> transparentListener) {
		bleManager.readCharacristic(
				NordicBleUUID.UDS_SERVICE_UUID, 
				NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID,
				transparentListener);
	}
	
	@SuppressWarnings("unchecked")
	public void readParameterData(EMBleManager.IDataListener<ParamData> paramNotifyListener) {
		// Parameter notifications are turned on before the read so that any page sent as a
		// notification reaches onNotifyParameter, which turns them off again after the sedentary
		// page.
		enableParameterNotify(true);
		
		// read参数数据
		bleManager.readCharacristic(
				NordicBleUUID.UDS_SERVICE_UUID, 
				NordicBleUUID.UDS_CHAR_PARAM_UUID,
				paramNotifyListener);
	}
	
	@SuppressWarnings("unchecked")
	public void readHourStep(EMBleManager.IDataListener<HourStepData> hourStepNotifyListener) {
		// The same callback goes to the shared hour-step mass-data listener and to the read
		// itself, so both the read result and later notified packets reach it.
		enableHourStepNotify(true);
		
		// 设置监听器
		hourStepMassDataListener.setDataCallback(hourStepNotifyListener);
		
		// read小时步数数据
		bleManager.readCharacristic(
				NordicBleUUID.UDS_SERVICE_UUID, 
				NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID,
				hourStepNotifyListener);
	}
	
	public void readDeviceSoftwareVersion(EMBleManager.IDataListener callback) {
		// The five device-information reads differ only in the characteristic UUID within the DI
		// service and use an untyped callback.
		bleManager.readCharacristic(
				NordicBleUUID.DI_SERVICE_UUID, 
				NordicBleUUID.DI_CHAR_SOFTWARE_VERSION,
				callback);
	}
	
	public void readDeviceManufacturer(EMBleManager.IDataListener callback) {
		bleManager.readCharacristic(
				NordicBleUUID.DI_SERVICE_UUID, 
				NordicBleUUID.DI_CHAR_MANUFACTURER,
				callback);
	}
	
	public void readDeviceModel(EMBleManager.IDataListener callback) {
		bleManager.readCharacristic(
				NordicBleUUID.DI_SERVICE_UUID, 
				NordicBleUUID.DI_CHAR_MODEL,
				callback);
	}
	
	public void readDeviceHardware(EMBleManager.IDataListener callback) {
		bleManager.readCharacristic(
				NordicBleUUID.DI_SERVICE_UUID, 
				NordicBleUUID.DI_CHAR_HARDWARE,
				callback);
	}
	
	public void readDeviceMacAdress(EMBleManager.IDataListener callback) {
		bleManager.readCharacristic(
				NordicBleUUID.DI_SERVICE_UUID, 
				NordicBleUUID.DI_CHAR_MAC,
				callback);
	}
	
	/**
	 * 读取电池电量,设置监听器返回
	 */
	@SuppressWarnings("unchecked")
	public void readBatteryPower(EMBleManager.IDataListener callback) {
		bleManager.readCharacristic(
				StandardBleUUID.BS_SERVICE_UUID, 
				StandardBleUUID.BS_CHAR_BATTERY_LEVEL_UUID,
				callback);
	}
	
	/**
	 * 读取电池电量，广播返回
	 */
	public void readBatteryPower() {
		bleManager.readCharacristic(
				StandardBleUUID.BS_SERVICE_UUID, 
				StandardBleUUID.BS_CHAR_BATTERY_LEVEL_UUID);
	}
	
	/**
	 * 电池电量notification
	 * 注意：这里使用的是StandardBleUUID
	 */
	public void enableBatteryNotify(boolean isNotifyEnabled) {
		bleManager.enableNotify(
				isNotifyEnabled, 
				StandardBleUUID.BS_SERVICE_UUID, 
				StandardBleUUID.BS_CHAR_BATTERY_LEVEL_UUID);
	}
	
	/**
	 * 监听电池电量的变化
	 */
	public void startBatteryNotify(EMBleManager.IDataListener<BatteryData> callback) {
		// The listener is set before enabling, so the first level notification can be delivered.
		this.batteryNotifyListener = callback;
		enableBatteryNotify(true);
	}

	public void stopBatteryNotify() {
		// The listener is cleared before notifications are disabled; a level arriving in between
		// reaches notifyBatteryLevel with null and is ignored.
		this.batteryNotifyListener = null;
		enableBatteryNotify(false);
	}
	
	
	/**
	 * 同步时间
	 */
	public void syncTime() {
		if(L.isDebug) {
			Log.i(TAG, "syncTime()");
		}
		
		// Seconds come from DateUtil.getCurrentSecondOverY2k as a long.
		long longSecond = DateUtil.getCurrentSecondOverY2k();
		// The narrowing cast keeps the low 32 bits; any count up to 2147483647 passes unchanged
		// into the four bytes built next.
		int second = (int) longSecond;
		if(L.isDebug) {
			L.d("set second="+second+" ,longSecond="+longSecond);
		}
		
		byte[] bytes = ByteUtil.getUINT32Bytes(second);
		if(L.isDebug) {
			L.d("set time:%s", ByteUtil.toHexString(bytes));
		}
		
		// The four bytes go to the current-time characteristic of the UDS service.
		bleManager.writeCharacristic(
				bytes, 
				NordicBleUUID.UDS_SERVICE_UUID, 
				NordicBleUUID.UDS_CHAR_CURRENT_TIME_UUID);
	}
	
	/**
	 * Counts hour-step packets modulo 4: 0, 1, 2, 3, then back to 0 on the fourth call.
	 */
	private void updateHourStepCount() {
		hourStepPacketCount ++;
		if(hourStepPacketCount == 4) {
			hourStepPacketCount = 0;
		}
	}
	
	/**
	 * Resets the packet counter so the next sequence starts from 0 rather than mid-cycle.
	 */
	public void clearHourStepCount() {
		hourStepPacketCount = 0;
	}
	
	/**
	 * 数据帧数量，用于批量数据的接收
	 */
	private int hourStepPacketCount;
	
	/**
	 * Set by startBatteryNotify and nulled by stopBatteryNotify; used only by
	 * onNotifyBatteryLevel(byte[]).
	 */
	private EMBleManager.IDataListener<BatteryData> batteryNotifyListener;

	/**
	 * 获取电池电量，并返回
	 * @param data 0~100
	 */
	public void onNotifyBatteryLevel(byte[] data,
			EMBleManager.IDataListener<BatteryData> listener) {
		// Only the first byte is used and any further bytes are ignored; an empty array throws
		// ArrayIndexOutOfBoundsException.
		int batteryLevel = ByteUtil.getUInt(data[0]);
		notifyBatteryLevel(batteryLevel, listener);
	}
	
	/**
	 * The overload without a listener uses the one stored by startBatteryNotify.
	 */
	public void onNotifyBatteryLevel(byte[] data) {
		int batteryLevel = ByteUtil.getUInt(data[0]);
		notifyBatteryLevel(batteryLevel, batteryNotifyListener);
	}

	private void notifyBatteryLevel(int batteryLevel,
			EMBleManager.IDataListener<BatteryData> listener) {
		// A null listener drops the level silently; otherwise each call builds a new BatteryData,
		// so receivers never share an instance.
		if(listener != null) {
			BatteryData vo = new BatteryData();
			vo.batteryLevel = batteryLevel;
			listener.onDataChanged(vo);
		}
	}
	
	/**
	 * One listener instance serves both notified and read hour-step packets; startHourStepNotify,
	 * readHourStep and stopHourStepNotify only swap its callback.
	 */
	private BleOperation.OnMassDataListener hourStepMassDataListener = new OnHourStepMassDataListener();
	/**
	 * 小时步数
	 */
	public void onNotifyStepInHour(byte[] rawData) {
		// Packets are passed on unchanged, one per notification; joining them into a day's data is
		// up to the mass-data listener.
		this.hourStepMassDataListener.receivedOnePacket(rawData);
	}
	
	public static void sendHourStepBroadcast(Context context, SparseIntArray valuesArray) {
		// Always 24 slots, one per hour key 0–23. SparseIntArray.get returns 0 for a missing key,
		// so absent hours become 0, and keys outside 0–23 are never copied.
		int[] hourStep = new int[24];
		for(int i=0; i<24; i++) {
			hourStep[i] = valuesArray.get(i);
		}
		
		Intent intent = new Intent(BROADCAST_HOUR_STEP);
		intent.putExtra(EXTRA_HOUR_STEP_ARRAY, hourStep);
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 读取离线数据(历史数据)
	 */
	public void writeCmdOfReadOfflineData() {
		// A fresh OnOfflineMassDataListener is built for every request, so one transfer's state
		// never carries into the next; the four numbers are passed as their inline comments label
		// them.
		writeCmdOfReadMassDataInQueue(
				1, //connectionInterval 
				2, //cmd param length 
				32, //lengthOfOnePacket 
				0, //checkSum 
				new OnOfflineMassDataListener());
	}

	public void writeCmdOfReadOfflineData(EMBleManager.IDataListener<PedometerHistoryData> callback) {
		// Same request as the no-argument overload, but the new listener carries the caller's
		// callback.
		writeCmdOfReadMassDataInQueue(
				1, //connectionInterval 
				2, //cmd param length 
				32, //lengthOfOnePacket 
				0, //checkSum 
				new OnOfflineMassDataListener().setDataCallback(callback));
	}
	
	/**
	 * 获取实时运动数据，包括步数，用于后续的记录，并监听结果
	 */
	public void onNotifyTransparentData(byte[] rawData, EMBleManager.IDataListener<PedometerFlagData> transparentDataListener) {
		PedometerFlagData trans = getTransparentData(rawData);
		
		// This overload has no null check, so the listener passed in must not be null.
		transparentDataListener.onDataChanged(trans);
	}
	
	public void onNotifyTransparentData(byte[] rawData) {
		PedometerFlagData trans = getTransparentData(rawData);
		
		// pedoFlagNotifyListener is set only by startTransparentNotify and is null after
		// stopTransparentNotify. With no listener the data is dropped.
		EMBleManager.IDataListener<PedometerFlagData> listener = pedoFlagNotifyListener;
		if(listener != null) {
			listener.onDataChanged(trans);
		}
	}

	/**
	 * Reads fixed offsets up to index 19, so rawData needs at least 20 bytes. Bytes 0–3 and 6–9
	 * are not read.
	 */
	public PedometerFlagData getTransparentData(byte[] rawData) {
		int blePedoSpo2 = ByteUtil.getUInt(rawData[4]);
		int bleRunningFlag = ByteUtil.getUInt(rawData[5]);

		// Step and second totals are 4-byte fields at offsets 10–13 and 14–17, combined by
		// ByteUtil.getUIntLessEndian.
		int blePedoTodayStep = ByteUtil.getUIntLessEndian(rawData[10], rawData[11], rawData[12], rawData[13]);
		int blePedoTodaySecond = ByteUtil.getUIntLessEndian(rawData[14], rawData[15], rawData[16], rawData[17]);
		int bleUV = ByteUtil.getUInt(rawData[18]);
		int bleFunctionFlag = ByteUtil.getUInt(rawData[19]);

		if(L.isDebug) {
			L.d("onNotifyTransparentData: devicePedoTodayStep=%d, devicePedoTodaySecond=%d, uv=%d, functionFlag=%d", blePedoTodayStep, blePedoTodaySecond, bleUV, bleFunctionFlag);
		}

		PedometerFlagData trans = new PedometerFlagData();
		trans.runningFlag = bleRunningFlag;
		trans.functionFlag = bleFunctionFlag;
		trans.spo2 = blePedoSpo2;
		trans.todayTotalSecond = blePedoTodaySecond;
		trans.todayTotalStep = blePedoTodayStep;
		trans.uv = bleUV;
		return trans;
	}
	
	/**
	 * Carries no extras; receivers only learn that a read of real-time data finished.
	 */
	public static void sendTransparentReadedBroadcast(Context context) {
		Intent intent = new Intent(BROADCAST_TRANSPARENT_READED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 实时数据的返回监听器
	 */
	private EMBleManager.IDataListener<PedometerFlagData> pedoFlagNotifyListener;

	/**
	 * 获取当前参数
	 */
	public void onReadParameter(byte[] rawData, EMBleManager.IDataListener<ParamData> paramNotifyListener) {
		// Replaces the listener and starts an empty ParamData, so this must run before the first
		// onNotifyParameter of a read cycle, or pages are added to the previous cycle's object.
		this.paramNotifyListener = paramNotifyListener;
		this.paramData = new ParamData();
		onNotifyParameter(rawData);
	}
	
	private EMBleManager.IDataListener<ParamData> paramNotifyListener;
	private ParamData paramData;
	/**
	 * 获取当前参数
	 */
	public void onNotifyParameter(byte[] rawData) {
		if(L.isDebug) {
			L.d("data=%s", ByteUtil.toHexString(rawData));
		}
		// rawByte is sign-extended, but the shift and the 0x07 mask still isolate bits 1–3. For
		// example 0x05 gives (5>>1)&7 = 2, the alarm page, and 0x86 (-122) gives (-61)&7 = 3, the
		// sedentary page.
		int rawByte = rawData[0];
		int page = (rawByte >>1) & 0x07;
		if(L.isDebug) {
			L.i("byte[0]=%s, page=%d", ByteUtil.toHexString(rawData[0]), page);
		}
		// Each page overwrites its own slot, so a repeated page keeps the latest copy; page values
		// 5–7 fall through and are ignored.
		switch(page) {
		case 0:
			paramData.personalData = getParameterPage1(rawData);
			break;
		case 1:
			paramData.reminderData = getParameterPage2(rawData);
			break;
		case 2:
			paramData.alarmData = getParameterPage3(rawData);
			break;
		case 3:
		case 4:
			// Pages 3 and 4 both decode as the sedentary page, which ends the read cycle.
			paramData.sedentaryData = getParameterPage4(rawData);
			
			// 读到最后一页了，通知监听器，取消通知
			paramNotifyListener.onDataChanged(paramData);

			// Turning notifications off here closes the cycle that readParameterData opened.
			enableParameterNotify(false);
			break;
		}
	}
	
	private boolean isAlarmOn(int value) {
		// Bit 7 of the week byte is the on flag: 0x9F gives true and 0x1F gives false.
		return (value & 0x80) > 0;
	}
	
	private int getRepeatInWeek(int value) {
		// Bits 0–6 carry the weekday repeat mask: 0x9F gives 0x1F.
		return value & 0x7f;  
	}
	
	/**
	 * Layout: byte 0 unit bit, byte 1 week byte, bytes 2–5 start and end hours for the morning and
	 * afternoon windows, byte 9 alarm flags, bytes 10–12 trigger values. Bytes 6–8 are not read.
	 */
	private ParamSedentaryData getParameterPage4(byte[] rawData) {
		L.c();
		int unit = rawData[0] & 0x01;
		int alarmWeek = ByteUtil.getUInt(rawData[1]);
		int startHourAm = ByteUtil.getUInt(rawData[2]);
		int endHourAm = ByteUtil.getUInt(rawData[3]);
		int startHourPm = ByteUtil.getUInt(rawData[4]);
		int endHourPm = ByteUtil.getUInt(rawData[5]);
		// Bit 0 of byte 9 is the heart-rate alarm and bit 1 the blood-pressure alarm, matching the
		// flags buildParameterPage4 writes.
		boolean isHrmAlarmOn = (rawData[9] & 0x01) > 0;
		boolean isBpAlarmOn = (rawData[9] & 0x02) > 0;
		int hrmAlarmValue = ByteUtil.getUInt(rawData[10]);
		int triggerSbpAlarmValue = ByteUtil.getUInt(rawData[11]);
		int triggerDbpAlarmValue = ByteUtil.getUInt(rawData[12]);
		
		ParamSedentaryData param = new ParamSedentaryData();
		param.unit = Unit.valueToUnit(unit);

		param.hrmBpAlarm.triggerDbpAlarmValue = triggerDbpAlarmValue;
		param.hrmBpAlarm.triggerSbpAlarmValue = triggerSbpAlarmValue;
		param.hrmBpAlarm.isBpAlarmOn = isBpAlarmOn;
		param.hrmBpAlarm.isHrmAlarmOn = isHrmAlarmOn;
		param.hrmBpAlarm.triggerHrmAlarmValue = hrmAlarmValue;
		
		param.sedentaryAlarm.endEffectiveHourAm = endHourAm;
		param.sedentaryAlarm.endEffectiveHourPm = endHourPm;
		param.sedentaryAlarm.isAlarmOn = isAlarmOn(alarmWeek);
		param.sedentaryAlarm.repeatInWeek = getRepeatInWeek(alarmWeek);
		param.sedentaryAlarm.startEffectiveHourAm = startHourAm;
		param.sedentaryAlarm.startEffectiveHourPm = startHourPm;
		
		return param;
	}
	
	/**
	 * Three alarms sit in 4-byte slots starting at bytes 1, 5 and 9 (week, hour, minute). The
	 * fourth byte of each slot (4, 8, 12) is skipped, and the language is at byte 13.
	 */
	private ParamAlarmData getParameterPage3(byte[] rawData) {
		L.c();
		int unit = rawData[0] & 0x01;
		
		int alarmWeek1 = ByteUtil.getUInt(rawData[1]);
		int alarmHour1 = ByteUtil.getUInt(rawData[2]);
		int alarmMinute1 = ByteUtil.getUInt(rawData[3]);
		
		int alarmWeek2 = ByteUtil.getUInt(rawData[5]);
		int alarmHour2 = ByteUtil.getUInt(rawData[6]);
		int alarmMinute2 = ByteUtil.getUInt(rawData[7]);
		
		int alarmWeek3 = ByteUtil.getUInt(rawData[9]);
		int alarmHour3 = ByteUtil.getUInt(rawData[10]);
		int alarmMinute3 = ByteUtil.getUInt(rawData[11]);
		
		int languageValue = ByteUtil.getUInt(rawData[13]);
		
		ParamAlarmData param = new ParamAlarmData();
		param.unit = Unit.valueToUnit(unit);
		param.language = Language.valueToEnum(languageValue);

		param.alarm1.repeatInWeek = getRepeatInWeek(alarmWeek1);
		param.alarm1.isAlarmOn = isAlarmOn(alarmWeek1);
		param.alarm1.alarmMinute = alarmMinute1;
		param.alarm1.alarmHour = alarmHour1;
		
		param.alarm2.repeatInWeek = getRepeatInWeek(alarmWeek2);
		param.alarm2.isAlarmOn = isAlarmOn(alarmWeek2);
		param.alarm2.alarmMinute = alarmMinute2;
		param.alarm2.alarmHour = alarmHour2;
		
		param.alarm3.repeatInWeek = getRepeatInWeek(alarmWeek3);
		param.alarm3.isAlarmOn = isAlarmOn(alarmWeek3);
		param.alarm3.alarmMinute = alarmMinute3;
		param.alarm3.alarmHour = alarmHour3;
		
		return param;
	}
	
	private ParamReminderData getParameterPage2(byte[] rawData) {
		L.c();
		int unit = rawData[0] & 0x01;
		
		int bikePerimeter = ByteUtil.getUIntLessEndian(rawData[1], rawData[2]);
		// The crank value is stored in tenths, so a raw 25 becomes 2.5; buildParameterPage2
		// multiplies by 10 to reverse this.
		float bikeCrank = ByteUtil.getUIntLessEndian(rawData[3], rawData[4])/10f;
		if(L.isDebug) {
			L.d("from device: unit=%d, bikePerimeter=%d, bikeCrank=%.1f", unit, bikePerimeter, bikeCrank);
		}
		
		int startEffectiveHour = ByteUtil.getUInt(rawData[5]);
		int startEffectiveMinute = ByteUtil.getUInt(rawData[6]);
		int endEffectiveHour = ByteUtil.getUInt(rawData[7]);
		int endEffectiveMinute = ByteUtil.getUInt(rawData[8]);
		

		
		// Byte 9 holds SMS (0x01) and call (0x02). Byte 10 holds the four app flags and byte 11
		// the Twitter flag; these bit positions must match buildParameterPage2.
		boolean isSmsOn = (rawData[9] & 0x01) > 0;
		boolean isCallOn = (rawData[9] & 0x02) > 0;
		
		boolean isWxOn = (rawData[10] & 0x01) > 0;
		boolean isQqOn = (rawData[10] & 0x02) > 0;
		boolean isFbOn = (rawData[10] & 0x08) > 0;
		boolean isWhatsappOn = (rawData[10] & 0x40) > 0;
		
		boolean isTwitterOn = (rawData[11] & 0x08) > 0;
		
		ParamReminderData param = new ParamReminderData();
		param.unit = Unit.valueToUnit(unit);
		param.bikeCrank  = bikeCrank;
		param.bikePerimeter = bikePerimeter;
		
		param.startEffectiveHour = startEffectiveHour;
		param.startEffectiveMinute = startEffectiveMinute;
		param.endEffectiveHour = endEffectiveHour;
		param.endEffectiveMinute = endEffectiveMinute;
		
		param.isSmsOn = isSmsOn;
		param.isCallOn = isCallOn;
		param.isWechatOn = isWxOn;
		param.isQqOn = isQqOn;
		param.isFacebookOn = isFbOn;
		param.isWhatsAppOn = isWhatsappOn;
		param.isTwitterOn = isTwitterOn;
		
		return param;
	}
	
	private ParamPersonalData getParameterPage1(byte[] data) {
		int rawPedoUnit = data[0] & 0x01;
		int pedoHeight = ByteUtil.getUInt(data[1]);
		
		int rawPedoWeight = ByteUtil.getUIntLessEndian(data[2], data[3]);
		// Weight is stored in tenths and integer division drops the fraction: a raw 705 gives 70.
		int pedoWeight = rawPedoWeight/10;
		
		// 步幅只用于日志，写入时由性别和身高算出
		int rawPedoStride = ByteUtil.getUIntLessEndian(data[4], data[5]);
		// Same tenths encoding as weight: a raw 725 gives 72.
		int pedoStride = rawPedoStride/10;
		
		int rawPedoTargetType = ByteUtil.getUInt(data[6]);
		int pedoTargetValue = ByteUtil.getUIntLessEndian(data[7], data[8], data[9], data[10]);
		
		int age = ByteUtil.getUInt(data[11]);
		int rawGender = ByteUtil.getUInt(data[12]);
		
		// The 16-bit time-zone field is passed to ParamPersonalData untouched; any scaling is left
		// to its users.
		int rawTimeZone = ByteUtil.getUIntLessEndian(data[13], data[14]);		
		int hrmInterval = ByteUtil.getUInt(data[15]);
		int targetTypeOnce = ByteUtil.getUInt(data[16]);
		// The once-only target is a 3-byte field at offsets 17–19.
		int targetValueOnce = ByteUtil.getUIntLessEndian(data[17], data[18], data[19]);
		
		if(L.isDebug) {
			L.d(" from device: pedoUnit=%d,pedoHeight=%d,pedoWeight=%d,pedoStride=%d,pedoTargetType=%d,pedoTargetValue=%d, age=%d, gender=%d, timezone=%d, hrmInterval=%d, targetTypeOnce=%d, targetValueOnce=%d", rawPedoUnit, pedoHeight, pedoWeight, pedoStride, rawPedoTargetType, pedoTargetValue, age, rawGender, rawTimeZone, hrmInterval, targetTypeOnce, targetValueOnce);
		}
		
		ParamPersonalData param = new ParamPersonalData();
		param.setUnit(Unit.valueToUnit(rawPedoUnit));
		param.setHeight(pedoHeight);
		param.setWeight(pedoWeight);
		
		param.setTargetType(TargetType.valueToEnum(rawPedoTargetType));
		param.setTargetValue(pedoTargetValue);
		param.setAge(age);
		param.setGender(Gender.valueToGender(rawGender));
		param.setTimeZone(rawTimeZone);
		param.setHrmInterval(hrmInterval);
		param.setTargetTypeOnce(targetTypeOnce);
		param.setTargetValueOnce(targetValueOnce);
		return param;
	}

	/**
	 * 保存参数设置-page1-到设备
	 */
	public void saveParameterPage1ToDevice(ParamPersonalData param) {
		// Each save method encodes one 20-byte page and writes it to the same parameter
		// characteristic; the page number inside byte 0 tells the pages apart.
		byte[] value = buildParameterPage1(param);
		if(L.isDebug) {
			L.d("page1 data=%s", ByteUtil.toHexString(value));
		}
		writeParameter(value);
	}
	
	/**
	 * 保存参数设置-page2-到设备
	 */
	public void saveParameterPage2ToDevice(ParamReminderData param) {
		byte[] value = buildParameterPage2(param);
		if(L.isDebug) {
			L.d("page2 data=%s", ByteUtil.toHexString(value));
		}
		writeParameter(value);
	}
	
	/**
	 * 保存参数设置-page3-到设备
	 */
	public void saveParameterPage3ToDevice(ParamAlarmData param) {
		byte[] value = buildParameterPage3(param);
		if(L.isDebug) {
			L.d("page3 data=%s", ByteUtil.toHexString(value));
		}
		writeParameter(value);
	}
	
	/**
	 * 保存参数设置4-到设备
	 */
	public void saveParameterPage4ToDevice(ParamSedentaryData param) {
		byte[] value = buildParameterPage4(param);
		if(L.isDebug) {
			L.d("page4 data=%s", ByteUtil.toHexString(value));
		}
		writeParameter(value);
	}
	
	/**
	 * Shared write path for all four parameter pages, using the UDS parameter characteristic.
	 */
	private void writeParameter(byte[] value) {
		bleManager.writeCharacristic(
				value,
				NordicBleUUID.UDS_SERVICE_UUID, 
				NordicBleUUID.UDS_CHAR_PARAM_UUID);
	}

	/**
	 * 构建参数设置
	 */
	private static byte[] buildParameterPage1(ParamPersonalData param) {

		// Twenty bytes, the same page size the getParameterPage methods read.
		byte[] data = new byte[20];

		//第一字节参数标志,0表示page1
		data[0] = ByteUtil.getUINT8Byte((param.getUnit().getValue() | 0x00));
		
		
		// The cast keeps the low 8 bits: a height of 180 is stored as the bit pattern 0xB4.
		data[1] = (byte)param.getHeight();
		
		// Weight goes out in tenths: 70 becomes 700. getParameterPage1 divides by 10, so the whole
		// value survives a round trip.
		byte[] weight = ByteUtil.getUINT16Bytes(param.getWeight() * 10);
		data[2] = weight[0];
		data[3] = weight[1];
		
		// Stride is not taken from param but recomputed from gender and height. It is cut to an
		// int before scaling, so 72.6 is written as 720.
		int stride = (int) Formula.getStride(param.getGender(), param.getHeight());
		byte[] strideBytes =  ByteUtil.getUINT16Bytes(stride * 10);
		data[4] = strideBytes[0];
		data[5] = strideBytes[1];
		
		data[6] = (byte)param.getTargetType().getValue();
		byte[] targetValue = ByteUtil.getUINT32Bytes(param.getTargetValue());
		data[7] = targetValue[0];
		data[8] = targetValue[1];
		data[9] = targetValue[2];
		data[10] = targetValue[3];
		
		data[11] = ByteUtil.getUINT8Byte(param.getAge());
		data[12] = ByteUtil.getUINT8Byte(param.getGender().getValue());
		byte[] timeZone = ByteUtil.getUINT16Bytes(param.getTimeZone());
		data[13] = timeZone[0];
		data[14] = timeZone[1];
		
		data[15] = ByteUtil.getUINT8Byte(param.getHrmInterval());
		
		// 单次步数和时间的目标值
		data[16] = ByteUtil.getUINT8Byte(param.getTargetTypeOnce());
		// Three bytes, matching the 3-byte field read at offsets 17–19.
		byte[] targetValueOnce = ByteUtil.getUINT24Bytes(param.getTargetValueOnce());
		data[17] = targetValueOnce[0];
		data[18] = targetValueOnce[1];
		data[19] = targetValueOnce[2];
		
		if(L.isDebug) {
			L.d("pedometer parameter data=%s", ByteUtil.toHexString(data));
		}
		
		return data;
	}
	
	private static byte[] buildParameterPage2(ParamReminderData param) {
		byte[] data = new byte[20];

		// 0x02 puts 1 in bits 1–3, the page onNotifyParameter decodes as reminder data; with unit
		// 1, byte 0 is 0x03.
		data[0] = ByteUtil.getUINT8Byte(param.unit.getValue() | 0x02);
		
		byte[] bikePerimeter = ByteUtil.getUINT16Bytes(param.bikePerimeter);
		data[1] = bikePerimeter[0];
		data[2] = bikePerimeter[1];
		
		// Scaled to tenths and truncated: 2.56 becomes 25, which reads back as 2.5.
		byte[] crank = ByteUtil.getUINT16Bytes((int)(param.bikeCrank * 10));
		data[3] = crank[0];
		data[4] = crank[1];
		
		data[5] = ByteUtil.getUINT8Byte(param.startEffectiveHour);
		data[6] = ByteUtil.getUINT8Byte(param.startEffectiveMinute);
		data[7] = ByteUtil.getUINT8Byte(param.endEffectiveHour);
		data[8] = ByteUtil.getUINT8Byte(param.endEffectiveMinute);
		
		int callFlag = 0;
		if(param.isCallOn) {
			callFlag = 0x02;
		}
		int smsFlag = 0;
		if(param.isSmsOn) {
			smsFlag = 0x01;
		}
		// Bit values mirror getParameterPage2: call 0x02, SMS 0x01.
		data[9] = ByteUtil.getUINT8Byte(callFlag | smsFlag);

		int wxFlag = 0;
		if(param.isWechatOn) {
			wxFlag = 0x01;
		}

		int qqFlag = 0;
		if(param.isQqOn) {
			qqFlag = 0x02;
		}
		
		int fbFlag = 0;
		if(param.isFacebookOn) {
			fbFlag = 0x08;
		}
		
		int whatsappFlag = 0;
		if(param.isWhatsAppOn) {
			whatsappFlag = 0x40;
		}
		// App flags use bits 0x01, 0x02, 0x08 and 0x40 of byte 10; the other bits stay zero.
		data[10] = ByteUtil.getUINT8Byte(wxFlag | qqFlag | fbFlag | whatsappFlag);
		
		int twitterFlag = 0;
		if(param.isTwitterOn) {
			twitterFlag = 0x08;
		}
		data[11] = ByteUtil.getUINT8Byte(twitterFlag);
		
		if(L.isDebug) {
			L.d("callOn=%s, smsOn=%s, wxOn=%s, qqOn=%s, fbOn=%s, whatsappOn=%s, twitterOn=%s", param.isCallOn, param.isSmsOn, param.isWechatOn, param.isQqOn, param.isFacebookOn, param.isWhatsAppOn, param.isTwitterOn);
		}
		
		return data;
	}
	
	private static int getAlarmWeek(ParamAlarmData.Alarm alarm) {
		return getWeek(alarm.isAlarmOn, alarm.repeatInWeek);
	}
	
	private static int getSedentaryAlarmWeek(ParamSedentaryData param) {
		return getWeek(param.sedentaryAlarm.isAlarmOn, param.sedentaryAlarm.repeatInWeek);
	}
	
	/**
	 * The on flag fills bit 7 and the repeat mask the rest: on with mask 0x1F gives 0x9F. The mask
	 * must fit in 7 bits, since bit 7 would be read back as the on flag.
	 */
	private static int getWeek(boolean isOn, int repeatInWeek) {
		return (isOn ? 0x80 : 0x00) | repeatInWeek;
	}

	private static byte[] buildParameterPage3(ParamAlarmData param) {
		byte[] data = new byte[20];

		// 第一字节参数标志,0x04表示page3
		data[0] = ByteUtil.getUINT8Byte(param.unit.getValue() | 0x04);
		
		// 闹钟1
		data[1] = ByteUtil.getUINT8Byte(getAlarmWeek(param.alarm1));
		data[2] = ByteUtil.getUINT8Byte(param.alarm1.alarmHour);
		data[3] = ByteUtil.getUINT8Byte(param.alarm1.alarmMinute);
		// Zero padding at the end of the slot; getParameterPage3 does not read bytes 4, 8 and 12.
		data[4] = 0;
		
		// 闹钟2
		data[5] = ByteUtil.getUINT8Byte(getAlarmWeek(param.alarm2));
		data[6] = ByteUtil.getUINT8Byte(param.alarm2.alarmHour);
		data[7] = ByteUtil.getUINT8Byte(param.alarm2.alarmMinute);
		data[8] = 0;
		
		// 闹钟3
		data[9] = ByteUtil.getUINT8Byte(getAlarmWeek(param.alarm3));
		data[10] = ByteUtil.getUINT8Byte(param.alarm3.alarmHour);
		data[11] = ByteUtil.getUINT8Byte(param.alarm3.alarmMinute);
		data[12] = 0;
		data[13] = ByteUtil.getUINT8Byte(param.language.getValue());
		
		return data;
	}
	
	private static byte[] buildParameterPage4(ParamSedentaryData param) {
		byte[] data = new byte[20];

		// 第一字节参数标志,0x06表示page4
		data[0] = ByteUtil.getUINT8Byte(param.unit.getValue() | 0x06);
		
		data[1] = ByteUtil.getUINT8Byte(getSedentaryAlarmWeek(param));
		
		data[2] = ByteUtil.getUINT8Byte(param.sedentaryAlarm.startEffectiveHourAm);
		data[3] = ByteUtil.getUINT8Byte(param.sedentaryAlarm.endEffectiveHourAm);
		data[4] = ByteUtil.getUINT8Byte(param.sedentaryAlarm.startEffectiveHourPm);
		data[5] = ByteUtil.getUINT8Byte(param.sedentaryAlarm.endEffectiveHourPm);
		
		// Bytes 6–8 are never written and keep the zeros of the new array.
		int isHrmAlarmFlag = param.hrmBpAlarm.isHrmAlarmOn ? 0x01 : 0x00;
		int isBpAlarmFlag = param.hrmBpAlarm.isBpAlarmOn ? 0x02 : 0x00;
		
		if(L.isDebug) {
			L.d("isHrmAlarmOn=%s, isBpAlarmOn=%s", param.hrmBpAlarm.isHrmAlarmOn, param.hrmBpAlarm.isBpAlarmOn);
		}
		// Flag bits mirror getParameterPage4: heart rate 0x01, blood pressure 0x02.
		data[9] = ByteUtil.getUINT8Byte(isHrmAlarmFlag | isBpAlarmFlag);
		
		data[10] = ByteUtil.getUINT8Byte(param.hrmBpAlarm.triggerHrmAlarmValue);
		data[11] = ByteUtil.getUINT8Byte(param.hrmBpAlarm.triggerSbpAlarmValue);
		data[12] = ByteUtil.getUINT8Byte(param.hrmBpAlarm.triggerDbpAlarmValue);

		return data;
	}
	
	
	public static void sendConnectStateChangedBroadcast(Context context, boolean isConnected) {
		// Receivers read the state from EXTRA_IS_CONNECTED.
		Intent intent = new Intent(BROADCAST_CONNECT_STATE);
		intent.putExtra(EXTRA_IS_CONNECTED, isConnected);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static void sendBondStateChangedBroadcast(Context context, boolean isBonded) {
		// Receivers read the state from EXTRA_IS_BONDED.
		Intent intent = new Intent(BROADCAST_BOND_STATE);
		intent.putExtra(EXTRA_IS_BONDED, isBonded);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static void sendMassDataFinishBroadcast(Context context) {
		// Carries no extras; it only marks the end of a mass-data transfer.
		Intent intent = new Intent(BROADCAST_MASS_DATA_FINISH);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * 设备升级
	 */
	public void writeCmdOfDfu() {
		byte cmdParamLength = 2;
		byte subCmdId = 23;
		writeCmd(2, cmdParamLength, 1, subCmdId);
	}
	
	private final int NAME_MAX_LENGTH = 30;
	/**
	 * 18 is the 20-byte frame minus the command-type and length bytes at offsets 0 and 1.
	 */
	private final int NAME1_MAX_LENGTH = 18;
	/**
	 * 改名
	 */
	private void writeCmdOfChangeName(int cmdType, byte[] value) {
		// Only command types 4 and 5 pass; anything else returns without writing, logging only in
		// debug mode.
		if(cmdType != 4 && cmdType != 5) {
			if(L.isDebug) {
				Log.e(TAG, "writeCmdOfChangeName: cmdType invalid !");
			}
			return;
		}
		
		// Null or names longer than 18 bytes are rejected the same way; an empty array is accepted
		// and sends length 0 with all-zero padding.
		if(value == null || value.length > NAME1_MAX_LENGTH) {
			if(L.isDebug) {
				Log.e(TAG, "writeCmdOfChangeName: nameData invalid !");
			}
			return;
		}
		// Frame: [cmdType, length, name bytes, zero padding]. A 5-byte name fills offsets 2–6 and
		// leaves 7–19 zero.
		byte[] nameData = new byte[20];
		nameData[0] = (byte)cmdType;
		nameData[1] = (byte) value.length;
		for(int i=2; i<20; i++) {
			if((i-2) < value.length) {
				nameData[i] = value[i-2];
			} else {
				nameData[i] = 0;
			}
		}
		if(L.isDebug) {
			Log.d(TAG, "writeCmdOfChangeName: cmd="+ByteUtil.toHexString(nameData));
		}
		
		writeCmd(nameData);
		
	}
	public BluetoothDevice getConnectedDevice() {
		return bleManager.getConnectedDevice();
	}

	public void writeCmdOfEnterCamera() {
		byte cmdParamLength = 2;
		byte cmdId = 1;
		byte mainCmdId = 48;
		writeCmd(cmdId, cmdParamLength, mainCmdId);
	}

	public void writeCmdOfExitCamera() {
		byte cmdParamLength = 2;
		byte cmdId = 1;
		byte mainCmdId = 49;
		writeCmd(cmdId, cmdParamLength, mainCmdId);
	}

	/**
	 * 天气
	 */
	public void writeCmdOfWeather(WeatherData data) {
		byte cmdParamLength = 3;//cmd param length
		// Each value is cast to byte, keeping only its low 8 bits: a temperature of -5 is sent as
		// 0xFB and a pm25 of 300 as 44.
		byte[] cmdParams = {(byte)data.type.getValue(), (byte)data.temperature, (byte) data.pm25};
		writeCmd(6, cmdParamLength, cmdParams);
	}

	public void writeCmdOfFindDevice() {
		byte[] cmdParams = {2};
		// A one-byte value of 2 is written without a response to the alert-level characteristic of
		// the standard Immediate Alert service; writeCmdOfSilentDevice writes 0 to the same place.
		bleManager.writeCharacristic(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmdParams, StandardBleUUID.IA_SERVICE_UUID, StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
	}

	public void writeCmdOfSilentDevice() {
		byte[] cmdParams = {0};
		bleManager.writeCharacristic(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmdParams, StandardBleUUID.IA_SERVICE_UUID, StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
	}
}
