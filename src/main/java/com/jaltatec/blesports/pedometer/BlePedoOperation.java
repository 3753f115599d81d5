/*
 * Connects the app to a wristband's BLE services and relays what the band reports to the UI as
 * local broadcasts. Methods here switch notifications on or off, request reads of characteristics,
 * and decode incoming payloads: real-time status packets become a TransparentVO, and parameter
 * packets become a ParameterVO in one of two pages. Parameter handling depends on shared state:
 * one reused ParameterVO and the isReadingParameter flag, which a read sets so that the next
 * page-2 packet is checked against the stored settings. In the other direction, the stored pages
 * and the device name are packed into 20-byte packets and written to the band. The constructor
 * registers the object as a static singleton, and destroy clears it.
 */
package com.jaltatec.blesports.pedometer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.track.TrackHeadSmall;
import com.jaltatec.blesports.setting.ParameterVO;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.TransparentActivity;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.operation.BleOperation;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Pedometer operation collector.
 * Pedometer part written here.
 */
public class BlePedoOperation extends BleSportsOperation {
    private static final String TAG = "BlePedoOperation";

    // broadcast name
    public static final String BROADCAST_BOND_STATE = "com.jaltatec.blesports.BROADCAST_BOND_STATE";
    public static final String EXTRA_IS_BONDED = "com.jaltatec.blesports.EXTRA_IS_BONDED";
    public static final String BROADCAST_CONNECT_STATE = "com.jaltatec.blesports.BROADCAST_CONNECT_STATE";
    public static final String EXTRA_IS_CONNECTED = "com.jaltatec.blesports.EXTRA_IS_CONNECTED";
    public static final String BROADCAST_MASS_DATA_FINISH = "com.jaltatec.blesports.BROADCAST_MASS_DATA_FINISH";
    public static final String BROADCAST_TRANSPARENT_CHANGED = "com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED";
    public static final String EXTRA_TRANSPARENT_VO = "com.jaltatec.blesports.EXTRA_TRANSPARENT_VO";
    /**
     * sendParameterChangedBroadcast picks among these three actions by page number: 1 gives PAGE1,
     * 2 gives PAGE2, and any other value gives this generic action.
     */
    public static final String BROADCAST_PARAMETER_PAGE_CHANGED = "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED";
    public static final String BROADCAST_PARAMETER_PAGE1_CHANGED = "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE1_CHANGED";
    public static final String BROADCAST_PARAMETER_PAGE2_CHANGED = "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED";
    public static final String BROADCAST_HOUR_STEP = "com.jaltatec.blesports.BROADCAST_HOUR_STEP";
    public static final String EXTRA_HOUR_STEP_ARRAY = "com.jaltatec.blesports.EXTRA_HOUR_STEP_ARRAY";
    public static final String EXTRA_PARAMETER_VO = "com.jaltatec.blesports.EXTRA_PARAMETER_VO";
    /**
     * Holds the difference code from getPage2Defference for page-2 changes, or -1 when the caller
     * passes none.
     */
    public static final String EXTRA_PARAMETER_CHANGED = "com.jaltatec.blesports.EXTRA_PARAMETER_CHANGED";

    /*手环的名字最大长度是18，就是NAME1的长度，NAME0位配合NAME1一起发送，手环内部会直接拼接他们的数据，对应APP中的NAME。*/
    private final int NAME_MAX_LENGTH = 30;
    /**
     * Largest number of name bytes one command packet can carry: the 20-byte packet minus the type
     * byte and the length byte.
     */
    private final int NAME1_MAX_LENGTH = 18;

    /**
     * Each constructor call overwrites this, so getInstance returns the most recently built
     * operation until destroy clears it.
     */
    private static BlePedoOperation instance;

    /**
     * Both page decoders write into this one object and return it. Every decoded ParameterVO is
     * therefore the same instance, and fields of the page that was not just decoded keep their
     * earlier values.
     */
    private ParameterVO pedoParameter;

    /**
     * Cycles through 0..3 in updateHourStepCount, and clearHourStepCount resets it to 0.
     */
    private int hourStepPacketCount;
    private BleOperation.OnMassDataListener hourStepMassDataListener = new OnHourStepMassDataListener();
    /**是否是第一次启动读取手环参数的流程*/
    private boolean isReadingParameter;

    /**
     * Registers the new object as the singleton before anything else can call getInstance, and
     * starts with an empty parameter object.
     */
    public BlePedoOperation(Context context, BleGoogleManager bleGoogleManager) {
        super(context, bleGoogleManager);
        instance = this;
        pedoParameter = new ParameterVO();
    }

    /**
     * Only drops the static reference; it does not disable notifications or touch bleManager.
     * After this call, getInstance throws until a new instance is constructed.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Fails fast with a RuntimeException instead of returning null when no instance exists or
     * destroy has run.
     */
    public static BlePedoOperation getInstance() {
        if (instance == null)
            throw new RuntimeException("Misuse, initialize first.");
        return instance;
    }

    //--------------------------------使能notification------------------------------
    //分时步频
    public void enableHourStepNotify(boolean enable) {
        // Targets the same characteristic as enable353TodayNotify, so either method toggles the
        // same notification.
        bleManager.enableNotify(enable, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID);
    }

    //手环配置参数
    public void enableParameterNotify(boolean enable) {
        bleManager.enableNotify(enable, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_PARAM_UUID);
    }

    //手环实时指令，透传
    public void enableTransparentNotify(boolean enable) {
        bleManager.enableNotify(enable, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID);
    }

    /**
     * @api {Notification} /UDS_CHAR_DATA_UUID 历史数据的发送+Notification形式的返回
     * @apiName UDS_CHAR_DATA_UUID
     * @apiGroup Gatt Characteristics for UDS
     * @apiPermission uds
     * @apiDescription You can get history data for sports,Receive notifications after sending the history data acquisition fetch request
     */
    //需要接收的是历史数据
    public void enableMassDataNotify(boolean enable) {
        bleManager.enableNotify(enable, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_DATA_UUID);
    }

    //---------------------------------------------------------------------------------------
    //读取
    //只读，获取实时数据，常规手环数据
    public void readTransparentData() {
        bleManager.readCharacristic(NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID);
    }

    public void readParameterData() {
        bleManager.readCharacristic(NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_PARAM_UUID);
    }

    /**
     * Reads the same characteristic as read353Today.
     */
    public void readHourStep() {
        bleManager.readCharacristic(NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID);
    }

    public void readDeviceSoftwareVersion() {
        bleManager.readCharacristic(NordicBleUUID.DI_SERVICE_UUID, NordicBleUUID.DI_CHAR_SOFTWARE_VERSION);
    }

    public void readDeviceManufacturer() {
        bleManager.readCharacristic(NordicBleUUID.DI_SERVICE_UUID, NordicBleUUID.DI_CHAR_MANUFACTURER);
    }

    public void readDeviceModel() {
        bleManager.readCharacristic(NordicBleUUID.DI_SERVICE_UUID, NordicBleUUID.DI_CHAR_MODEL);
    }

    public void readDeviceHardware() {
        bleManager.readCharacristic(NordicBleUUID.DI_SERVICE_UUID, NordicBleUUID.DI_CHAR_HARDWARE);
    }

    //-----------------------手环部分功能--------------------
    //开始同步时间，写
    public void syncTime() {
        if (L.isDebug)
            Log.i(TAG, "syncTime()");
        // The long second count is narrowed to int by the cast, which keeps its low 32 bits.
        // getUINT32Bytes then packs those bits into the 4 bytes written to the current-time
        // characteristic.
        long longSecond = DateUtil.getCurrentSecondOverY2k();
        int second = (int) longSecond;//TODO 这个转换后面得考虑截取一下
        if (L.isDebug)
            L.d("set second=" + second + " ,longSecond=" + longSecond);
        byte[] b = ByteUtil.getUINT32Bytes(second);
        if (L.isDebug)
            L.d("set time:%s", ByteUtil.toHexString(b));
        bleManager.writeCharacristic(b, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_CURRENT_TIME_UUID);
    }

    /**
     * 清除分时步数
     */
    public void clearHourStepCount() {
        // Sets the packet counter back to the start of its 0..3 cycle.
        hourStepPacketCount = 0;
    }

    /**
     * Wraps after four calls: 3 becomes 4, which resets to 0, so the counter never leaves 0..3.
     */
    private void updateHourStepCount() {
        hourStepPacketCount++;
        if (hourStepPacketCount == 4) {
            hourStepPacketCount = 0;
        }
    }

    /**
     * Hands each raw packet to the listener unchanged; the listener, not this class, turns packets
     * into hourly data.
     */
    public void onNotifyStepInHour(byte[] data) {
        hourStepMassDataListener.receivedOnePacket(data);
    }

    /**
     * Always produces 24 slots, indexed 0..23. SparseIntArray.get returns 0 for a missing key, so
     * absent hours become 0 and keys outside 0..23 are dropped. For example, the map {8:1200,
     * 9:300} gives 1200 at index 8, 300 at index 9 and zeros elsewhere.
     */
    public static void sendHourStepBroadcast(Context context, SparseIntArray hourStepMap) {
        int[] hourSteps = new int[24];
        for (int i = 0; i < hourSteps.length; i++) {
            hourSteps[i] = hourStepMap.get(i);
        }
        Intent intent = new Intent(BROADCAST_HOUR_STEP);
        intent.putExtra(EXTRA_HOUR_STEP_ARRAY, hourSteps);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSyncRequestBroadcast(Context context) {
        if (L.isDebug)
            Log.d(TAG, "sendSyncRequestBroadcast:");
        // This action is a literal, not one of the class constants, so receivers must register
        // this exact string.
        Intent intent = new Intent("com.jaltatec.blesports.BROADCAST_REQUEST_SYNC");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 写读取离线数据的命令
     */
    public void writeCmdOfReadOfflineData() {
        // Each request passes a fresh listener instance to the queued mass-data read.
        writeCmdOfReadMassDataInQueue(1, 2, 32, 0, new OnOfflineMassDataListener());
    }

    public void onNotifyTransparentData(byte[] data) {
        // Needs at least 20 bytes, because indexes up to 19 are read; a shorter array throws
        // ArrayIndexOutOfBoundsException. Byte 5 is a flag set: bit 0 is the pedometer, bit 4 is
        // sleep, and bit 5 is heart rate, each shifted down to 0 or 1. For example, 0x31 gives
        // 1/1/1, and 0x20 gives pedometer 0, sleep 0, heart rate 1.
        int pedoFlagData = ByteUtil.getUInt(data[5]);
        int pedoState = pedoFlagData & 0x01;
        int sleepState = (pedoFlagData & 0x10) >> 4;
        int hrmState = (pedoFlagData & 0x20) >> 5;
        if (L.isDebug)
            L.d("onNotifyTransparentData: devicePedoState=%d, sleepState=%d, hrmState=%d", pedoState, sleepState, hrmState);
        // Steps and seconds are each built from four consecutive bytes (10..13 and 14..17), and uv
        // from bytes 18..19.
        int devicePedoTodayStep = ByteUtil.getUIntLessEndian(data[10], data[11], data[12], data[13]);
        int devicePedoTodaySecond = ByteUtil.getUIntLessEndian(data[14], data[15], data[16], data[17]);//TODO 这个可能会有负数
        int uv = ByteUtil.getUIntLessEndian(data[18], data[19]);
        if (L.isDebug)
            L.d("onNotifyTransparentData: devicePedoTodayStep=%d, devicePedoTodaySecond=%d, uv=%d", devicePedoTodayStep, devicePedoTodaySecond, uv);
        //----封装一个透传的VO
        TransparentVO transparentVO = new TransparentVO();
        transparentVO.setHeartRateFlag(hrmState);
        transparentVO.setPedometerFlag(pedoState);
        transparentVO.setSleepFlag(sleepState);
        transparentVO.setTodaySecond(devicePedoTodaySecond);
        transparentVO.setTodayStep(devicePedoTodayStep);
        transparentVO.setUv(uv);

        // Sent through the instance's mContext, so this only works while the operation exists.
        sendTransparentChangedBroadcast(mContext, transparentVO);
    }

    public static void sendTransparentChangedBroadcast(Context context, TransparentVO transparentVO) {
        Intent intent = new Intent(BROADCAST_TRANSPARENT_CHANGED);
        intent.putExtra(EXTRA_TRANSPARENT_VO, transparentVO);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 收到参数的通知
     *
     * @param data received data from set handler.
     */
    public void onNotify353PedoParameter(byte[] data) {
        if (L.isDebug)
            L.d("isReadingParameter=%s,data=%s", isReadingParameter, ByteUtil.toHexString(data));
        ParameterVO parameter = get353ParameterFromBytes(data);
        if (L.isDebug)
            L.d("parameter page=%d", parameter.getPage());
        if (isReadingParameter) {
            // The flag stays true until a page-2 packet arrives, even if the read itself returned
            // page 1.
            if (parameter.getPage() == 2) {
                ParameterVO oldParameter = SettingConfig.getPedometerParameter();
                if (!oldParameter.equals(parameter)) {
                    showParameterAlert(parameter);
                }
                isReadingParameter = false;
            }
        } else {
            // The decoder only ever produces page 1 or page 2, so no default branch is needed.
            switch (parameter.getPage()) {
                case 1:
                    ParameterVO oldP1 = SettingConfig.getParameterPage1();
                    if (!oldP1.equalsPage1(parameter)) {
                        SettingConfig.saveParameterPage1(parameter);
                        // Passes page 1 with no difference code, so receivers get -1 in
                        // EXTRA_PARAMETER_CHANGED.
                        sendParameterChangedBroadcast(mContext, parameter, 1);
                    }
                    break;
                case 2:
                    ParameterVO oldP2 = SettingConfig.getParameterPage2();
                    int difference = oldP2.getPage2Defference(parameter);
                    // A zero difference means the bike fields match the stored page, so nothing is
                    // saved or sent.
                    if (difference != 0) {
                        SettingConfig.saveParameterPage2(parameter);
                        sendParameterChangedBroadcast(mContext, parameter, 2, difference);
                    }
                    break;
            }
        }
    }

    /**
     * 接收到读取的参数(以及其他参数)
     *
     * @param data received data
     */
    public void onRead353PedoParameter(byte[] data) {
        L.c();
        // Must be set before delegating, so the shared handler takes the read path instead of the
        // notification path.
        isReadingParameter = true;
        onNotify353PedoParameter(data);
    }

    private ParameterVO get353ParameterFromBytes(byte[] data) {
        // Byte 0 is page 1 only when bits 1 and 2 are both clear; any other value is page 2. For
        // example, 0x01 is page 1 in miles, and 0x03 is page 2 in miles. Bit 0 carries the unit in
        // both pages.
        boolean isPage1 = ((data[0] & 0x02) == 0) && ((data[0] & 0x04) == 0);
        if (L.isDebug)
            L.d("byte[0]=%s, isPage1=%s", ByteUtil.toHexString(data[0]), isPage1);
        return isPage1 ? get353ParameterPage1(data) : get353ParameterPage2(data);
    }

    /**
     * Reads only bytes 0..4, and leaves every page-1 field of the shared object as it was.
     */
    private ParameterVO get353ParameterPage2(byte[] data) {
        L.c();
        int unit = data[0] & 0x01;//0 KM, 1 Mi
        int bikePerimeter = ByteUtil.getUIntLessEndian(data[1], data[2]);
        // The crank is sent in tenths; dividing by 10f keeps the fraction, so a raw 1725 becomes
        // 172.5.
        float bikeCrank = ByteUtil.getUIntLessEndian(data[3], data[4]) / 10f;
        if (L.isDebug) {
            L.i("from device: unit=%d, bikePerimeter=%d, bikeCrank=%.1f", unit, bikePerimeter, bikeCrank);
        }
        ParameterVO parameter = pedoParameter;
        parameter.setPage(2);
        parameter.setUnit(unit);
        parameter.setBikeCrank(bikeCrank);
        parameter.setBikePerimeter(bikePerimeter);
        return parameter;
    }

    /**
     * Needs at least 20 bytes, since index 19 is read.
     */
    private ParameterVO get353ParameterPage1(byte[] data) {
        int unit = data[0] & 0x01;//0 KM, 1 Mi
        int height = ByteUtil.getUInt(data[1]);
        int weight = ByteUtil.getUIntLessEndian(data[2], data[3]);
        // Weight and stride arrive in tenths, and integer division drops the fraction. For
        // example, 705 becomes 70, and 725 becomes 72.
        weight /= 10;
        int stride = ByteUtil.getUIntLessEndian(data[4], data[5]);
        stride /= 10;

        int targetType = ByteUtil.getUInt(data[6]);
        int targetValue = ByteUtil.getUIntLessEndian(data[7], data[8], data[9], data[10]);
        int age = ByteUtil.getUInt(data[11]);
        int gender = ByteUtil.getUInt(data[12]);
        int timezone = ByteUtil.getUIntLessEndian(data[13], data[14]);
        int hrmInterval = ByteUtil.getUInt(data[15]);
        int targetTypeOnce = ByteUtil.getUInt(data[16]);
        int targetValueOnce = ByteUtil.getUIntLessEndian(data[17], data[18], data[19]);

        if (L.isDebug)
            L.i(" from device: pedoUnit=%d,pedoHeight=%d,pedoWeight=%d,pedoStride=%d,pedoTargetType=%d,pedoTargetValue=%d, age=%d, gender=%d, timezone=%d, hrmInterval=%d, targetTypeOnce=%d, targetValueOnce=%d"
                , unit, height, weight, stride, targetType, targetValue, age, gender, timezone, hrmInterval, targetTypeOnce, targetValueOnce);
        ParameterVO parameter = pedoParameter;
        parameter.setPage(1);
        parameter.setUnit(unit);
        parameter.setHeight(height);
        parameter.setWeight(weight);
        parameter.setStride(stride);
        parameter.setTargetType(targetType);
        parameter.setTargetValue(targetValue);
        parameter.setAge(age);
        parameter.setGender(gender);
        parameter.setTimeZone(timezone);
        parameter.setHrmInterval(hrmInterval);
        parameter.setTargetTypeOnce(targetTypeOnce);
        parameter.setTargetValueOnce(targetValueOnce);
        return parameter;
    }

    /**
     * Page -1 selects the generic action.
     */
    public static void sendParameterChangedBroadcast(Context context, ParameterVO parameter) {
        sendParameterChangedBroadcast(context, parameter, -1);
    }

    /**
     * Difference -1 means no difference code was supplied.
     */
    public static void sendParameterChangedBroadcast(Context context, ParameterVO parameter, int page) {
        sendParameterChangedBroadcast(context, parameter, page, -1);
    }

    public static void sendParameterChangedBroadcast(Context context, ParameterVO parameter, int page, int difference) {
        String action = BROADCAST_PARAMETER_PAGE_CHANGED;
        if (page == 1) {
            action = BROADCAST_PARAMETER_PAGE1_CHANGED;
        } else if (page == 2) {
            action = BROADCAST_PARAMETER_PAGE2_CHANGED;
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PARAMETER_VO, parameter);
        intent.putExtra(EXTRA_PARAMETER_CHANGED, difference);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static final String BROADCAST_PARAMETER_ALERT = "com.jaltatec.blesports.BROADCAST_PARAMETER_ALERT";

    /**
     * Broadcast counterpart of showParameterAlert: it sends the device's parameter under
     * EXTRA_PARAMETER_VO instead of starting an activity.
     */
    private void sendShowParameterAlertBroadcast(ParameterVO device) {
        Intent intent = new Intent(BROADCAST_PARAMETER_ALERT);
        intent.putExtra(EXTRA_PARAMETER_VO, device);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Issues two separate writes to the same characteristic, page 1 first and then page 2.
     */
    public void saveParameter2Device() {
        //--------------保存到设备--------------
        saveParameterPage1ToDevice();
        saveParameterPage2ToDevice();
    }

    public void saveParameterPage1ToDevice() {
        // Uses the page stored in SettingConfig, not the last values decoded from the band.
        ParameterVO parameter = SettingConfig.getParameterPage1();
        if (L.isDebug)
            L.i("phone's pedometer parameter: unit=%d,height=%d,weight=%d,stride=%d,targetType=%d,targetValue=%d, age=%d, gender=%d, timezone=%d, hrmInterval=%d, targetTypeOnce=%d, targetValueOnce=%d"
                    , parameter.getUnit()
                    , parameter.getHeight()
                    , parameter.getWeight()
                    , parameter.getStride()
                    , parameter.getTargetType()
                    , parameter.getTargetValue(),
                    parameter.getAge(), parameter.getGender(), parameter.getTimeZone(), parameter.getHrmInterval(), parameter.getTargetTypeOnce(), parameter.getTargetValueOnce());
        byte[] data = buildParameterPage1(parameter);
        bleManager.writeCharacristic(data, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_PARAM_UUID);
    }

    public void saveParameterPage2ToDevice() {
        ParameterVO parameter = SettingConfig.getParameterPage2();
        if (L.isDebug)
            L.i("phone's bike parameter: perimeter=%d, crank=%f", parameter.getBikePerimeter(), parameter.getBikeCrank());
        byte[] data = buildParameterPage2(parameter);
        bleManager.writeCharacristic(data, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_PARAM_UUID);
    }

    /**
     * 生成参数中的部分一的手环数据，部分二对应的有单车的数据
     *
     * @param parameter 从手机端调取的数据
     * @return 返回结果集
     */
    private static byte[] buildParameterPage1(ParameterVO parameter) {
        // The byte offsets match get353ParameterPage1, so a written value is decoded back into the
        // same field. With unit 0 or 1, byte 0 leaves bits 1 and 2 clear, which marks the packet
        // as page 1.
        byte[] datas = new byte[20];

        byte[] b;
        datas[0] = ByteUtil.getUINT8Byte(parameter.getUnit());
        // The cast keeps only the low 8 bits, and the decoder reads the byte unsigned, so heights
        // 0..255 round-trip.
        datas[1] = (byte) parameter.getHeight();
        b = ByteUtil.getUINT16Bytes(parameter.getWeight() * 10);//需要 * 10
        datas[2] = b[0];
        datas[3] = b[1];
        int stride = parameter.getStride();
        // On this device type the stored stride is ignored and rebuilt from height. Any gender
        // other than GENDER_MALE uses the 0.413 factor. For example, a male of 175 cm gets (int)
        // 72.625 = 72, which is sent as 720.
        if (SettingConfig.isDevice353()) {
            //步幅需要重新算，不使用用户手动输入的步幅
            //男：身高（即厘米单位）*0.415
            //女：身高（即厘米单位）*0.413
            if (parameter.getGender() == SettingConfig.GENDER_MALE) {
                stride = (int) (parameter.getHeight() * 0.415);
            } else {
                stride = (int) (parameter.getHeight() * 0.413);
            }
        }
        b = ByteUtil.getUINT16Bytes(stride * 10);//需要 * 10
        datas[4] = b[0];
        datas[5] = b[1];
        datas[6] = (byte) parameter.getTargetType();
        b = ByteUtil.getUINT32Bytes(parameter.getTargetValue());
        datas[7] = b[0];
        datas[8] = b[1];
        datas[9] = b[2];
        datas[10] = b[3];
        datas[11] = ByteUtil.getUINT8Byte(parameter.getAge());
        datas[12] = ByteUtil.getUINT8Byte(parameter.getGender());
        b = ByteUtil.getUINT16Bytes(parameter.getTimeZone());
        datas[13] = b[0];
        datas[14] = b[1];
        datas[15] = ByteUtil.getUINT8Byte(parameter.getHrmInterval());
        datas[16] = ByteUtil.getUINT8Byte(parameter.getTargetTypeOnce());
        b = ByteUtil.getUINT24Bytes(parameter.getTargetValueOnce());
        datas[17] = b[0];
        datas[18] = b[1];
        datas[19] = b[2];
        if (L.isDebug)
            L.d("pedometer parameter data=%s", Arrays.toString(datas));
        return datas;
    }

    /**
     * 生成参数中的部分二的手环数据，即单车的数据
     *
     * @param parameter 从手机端调取的数据
     * @return 返回结果集
     */
    private static byte[] buildParameterPage2(ParameterVO parameter) {
        byte[] datas = new byte[20];
        byte[] b;
        // Setting 0x02 makes the decoder, and the band, treat the packet as page 2. For example,
        // unit 1 is sent as 0x03. Bytes 5..19 stay zero.
        datas[0] = ByteUtil.getUINT8Byte(parameter.getUnit() | 0x02);//需要 | 0x02
        b = ByteUtil.getUINT16Bytes(parameter.getBikePerimeter());
        datas[1] = b[0];
        datas[2] = b[1];
        // The crank is converted to tenths and truncated by the cast. For example, 172.5 is sent
        // as 1725, and 172.56 also becomes 1725.
        b = ByteUtil.getUINT16Bytes((int) (parameter.getBikeCrank() * 10));//需要 *10
        datas[3] = b[0];
        datas[4] = b[1];
        if (L.isDebug)
            L.d("bike parameter data=%s", ByteUtil.toHexString(datas));
        return datas;
    }

    //-----------------------通知UI层-----------------------
    //连接状态发送广播
    public static void sendConnectStateChangedBroadcast(Context context, boolean isConnected) {
        // Each of these UI broadcasts goes through LocalBroadcastManager, so only receivers inside
        // this app process get them.
        Intent intent = new Intent(BROADCAST_CONNECT_STATE);
        intent.putExtra(EXTRA_IS_CONNECTED, isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //配对状态发送广播
    public static void sendBondStateChangedBroadcast(Context context, boolean isBonded) {
        Intent intent = new Intent(BROADCAST_BOND_STATE);
        intent.putExtra(EXTRA_IS_BONDED, isBonded);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //大数据传输完毕的广播
    public static void sendMassDataFinishBroadcast(Context context) {
        Intent intent = new Intent(BROADCAST_MASS_DATA_FINISH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void showParameterAlert(ParameterVO device) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity, which mContext may be.
        Intent alertIntent = new Intent(mContext, TransparentActivity.class);
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.putExtra(TransparentActivity.FLAG, TransparentActivity.FLAG_PARAMETER_DIFFRENT);
        alertIntent.putExtra(EXTRA_PARAMETER_VO, device);
        mContext.startActivity(alertIntent);
    }

    /**
     * 写DFU模式进入指令
     */
    public void writeCmdOfDfu() {
        writeCmd(2, 2, 0x01, 23);
    }

    /**
     * 写修改名字的命令
     *
     * @param name 蓝牙名字，长度不能超过30个字节
     */
    public String writeCmdOfChangeName(String name) {
        // The placeholder string is returned when encoding throws, and in that case no command is
        // sent. A null name throws NullPointerException at getBytes.
        String showName = mContext.getString(R.string.na);
        byte[] nameBytes;
        try {
            nameBytes = name.getBytes("UTF-8");
            // The truncation counts bytes, not characters, so a multi-byte character cut at byte
            // 30 decodes in showName as a replacement character.
            if (nameBytes.length > NAME_MAX_LENGTH) {
                //进行截取
                nameBytes = Arrays.copyOf(nameBytes, NAME_MAX_LENGTH);
            }
            showName = new String(nameBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return showName;
        }
        /* 总共最多发送 18 + 12个字节，需要解析utf-8，
         * 可能是6个多字节字符 或者 中+英混合；
         * 可能是12个个多字节字符 或者 中+英文;
         * 可能是18个英文
         */
        if (nameBytes.length <= NAME1_MAX_LENGTH) {
            writeCmdOfChangeName(4, nameBytes);
            writeCmdOfChangeName(5, new byte[0]);
        } else {
            writeCmdOfChangeName(4, Arrays.copyOf(nameBytes, NAME1_MAX_LENGTH));
            writeCmdOfChangeName(5, Arrays.copyOfRange(nameBytes, NAME1_MAX_LENGTH, nameBytes.length));
        }
        return showName;
    }

    /**
     * Builds one 20-byte packet: byte 0 is the type, byte 1 is the name length, and bytes 2..19
     * hold the name, zero-padded. For example, "Band" gives [type, 4, 'B', 'a', 'n', 'd', 0, ...].
     * A type other than 4 or 5, a null array or more than 18 bytes is dropped with only a debug
     * log.
     */
    private void writeCmdOfChangeName(int cmdType, byte[] nameData) {
        if (cmdType != 4 && cmdType != 5) {
            if (L.isDebug)
                Log.e(TAG, "writeCmdOfChangeName: cmdType invalid !");
            return;
        }
        if (nameData == null || nameData.length > NAME1_MAX_LENGTH) {
            if (L.isDebug)
                Log.e(TAG, "writeCmdOfChangeName: nameData invalid !");
            return;
        }
        byte[] cmdData = new byte[20];
        cmdData[0] = (byte) cmdType;
        cmdData[1] = (byte) nameData.length;
        for (int i = 2; i < cmdData.length; i++) {
            if (i - 2 < nameData.length) {
                cmdData[i] = nameData[i - 2];
            } else {
                cmdData[i] = 0;
            }
        }
        if (L.isDebug)
            Log.d(TAG, "writeCmdOfChangeName: cmd=" + ByteUtil.toHexString(cmdData));
        writeCmd(cmdData);
    }

    /**
     * @return 返回链接的设备连接情况
     */
    public BluetoothDevice getConnectedDevice() {
        // Delegates to bleManager.
        return bleManager.getConnectedDevice();
    }

    //*****************************分时步频*********************************

    private BleOperation.OnMassDataListener pedo353TodayMassDataListener = new On353TodayMassDataListener();

    /**
     * 开始 分时步幅 的通知
     * @param enable true为开始，false为不通知
     */
    public void enable353TodayNotify(boolean enable) {
        // Toggles the same characteristic as enableHourStepNotify.
        bleManager.enableNotify(enable, NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID);
    }

    public void read353Today() {
        bleManager.readCharacristic(NordicBleUUID.UDS_SERVICE_UUID, NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID);
    }

    /**
     * Separate from hourStepPacketCount, with its own 0..3 cycle in update353TodayCount.
     */
    private int pedo353TodayPacketCount;

    private void update353TodayCount() {
        pedo353TodayPacketCount++;
        if (pedo353TodayPacketCount == 4) {
            pedo353TodayPacketCount = 0;
        }
    }

    /**
     * 手环返回的 分时步幅 通知
     * @param data 返回的数据，不一定完整一条数据
     */
    public void onNotify353Today(byte[] data) {
        // Gives raw packets to the listener, which is where partial packets are gathered.
        pedo353TodayMassDataListener.receivedOnePacket(data);
    }

    /**
     * 发送分时步幅
     * @param head 数据本体
     */
    public void send353TodayBroadcast(TrackHeadSmall head) {
        // Uses the instance's mContext, unlike the static broadcast helpers, which take a context
        // argument.
        Intent intent = new Intent(BROADCAST_353_TODAY);
        intent.putExtra(EXTRA_353_TODAY_HEAD, head);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * These action and extra names have no package prefix, unlike the other constants, so senders
     * and receivers must use these exact strings.
     */
    public static final String BROADCAST_353_TODAY = "BROADCAST_353_TODAY";
    public static final String EXTRA_353_TODAY_HEAD = "EXTRA_353_TODAY_HEAD";
}
