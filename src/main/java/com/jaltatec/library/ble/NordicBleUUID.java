/*
 * UUID constants for the custom UDS service and its characteristics, plus the DI service and its
 * characteristics. All are written on the 128-bit Bluetooth base UUID, so only the 16-bit value in
 * the first group differs between them. BleScanner looks for UDS_SERVICE_UUID in advertisement
 * data to decide whether a found device reaches its callback.
 */
package com.jaltatec.library.ble;

import java.util.UUID;

public class NordicBleUUID {

	//广播数据中携带16 bit UUID: FF C0
	public static final UUID UDS_SERVICE_UUID = UUID.fromString("0000FFC0-0000-1000-8000-00805f9b34fb");

	/**
	 * The UDS characteristic constants share one 0000FFxx form with the service value above and
	 * differ only in their last two hex digits.
	 */
	public static final UUID UDS_CHAR_TRANSPARENT_UUID = UUID.fromString("0000FF11-0000-1000-8000-00805f9b34fb");//透传通道

	public static final UUID UDS_CHAR_CMD_UUID = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");//uds指令通道

	public static final UUID UDS_CHAR_HOUR_STEP_UUID = UUID.fromString("0000FF13-0000-1000-8000-00805f9b34fb");//读取小时运动步数

	public static final UUID UDS_CHAR_PARAM_UUID = UUID.fromString("0000FF14-0000-1000-8000-00805f9b34fb");//读取用户参数

	public static final UUID UDS_CHAR_CURRENT_TIME_UUID = UUID.fromString("0000FF15-0000-1000-8000-00805f9b34fb");//设置系统时间


	public static final UUID UDS_CHAR_DATA_UUID = UUID.fromString("0000FF21-0000-1000-8000-00805f9b34fb");//传输数据

	/**
	 * The DI_ constants form their own group, separate from the UDS service and its
	 * characteristics, on the same base UUID.
	 */
	public static final UUID DI_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

	public static final UUID DI_CHAR_SOFTWARE_VERSION = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");

	public static final UUID DI_CHAR_MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");

	public static final UUID DI_CHAR_MODEL = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");

	public static final UUID DI_CHAR_HARDWARE = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");

	public static final UUID DI_CHAR_MAC = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");

}
