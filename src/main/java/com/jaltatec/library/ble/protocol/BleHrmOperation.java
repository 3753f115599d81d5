/*
 * Handles heart-rate and blood-pressure traffic for the band. onNotifyBpm parses standard Heart
 * Rate Measurement notifications and sends the bpm as a local broadcast. onNotifyBp parses Blood
 * Pressure Measurement indications and forwards them to the listener set by
 * startBloodPressureIndicate. Control commands go through writeCmd with the leading values 1 and
 * 2, and the interval history is read through the serial mass-data queue. The constructor sets a
 * static instance that destroy clears, and getInstance throws until a constructor has run.
 */
package com.jaltatec.library.ble.protocol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.StandardBleUUID;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

public class BleHrmOperation extends BleSportsOperation {
    private static final String TAG = "BleHrmOperation ";

    /**
     * Each construction replaces the previous instance, so getInstance returns the most recently
     * built operation.
     */
    private static BleHrmOperation instance;

    public static final int CMD_HRM_START_AND_RECORD = 0X01; // 开始测试并纪录心率
    public static final int CMD_HRM_START_NO_RECORD = 0X02; // 仅开始测试，不纪录心率
    public static final int CMD_HRM_STOP = 0X03; // 停止测试心率
    public static final int CMD_HRM_CLEAR_HISTORY = 0X04; // 删除心率历史纪录
    /**
     * Non-null only between startBloodPressureIndicate and stopBloodPressureIndicate; onNotifyBp
     * drops readings while it is null.
     */
    private EMBleManager.IDataListener<HrmBpData> hrmBpIndicateListener;

    public BleHrmOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);
        instance = this;
    }

    public void destroy() {
        instance = null;
    }

    public static BleHrmOperation getInstance() {
        if(instance == null) {
            throw new RuntimeException("Misuse, initialize first.");
        }
        return instance;
    }

    public static final String BROADCAST_BPM_CHANGED = "com.jaltatec.blesports.BROADCAST_BPM_CHANGED";
    public static final String EXTRA_BPM = "com.jaltatec.blesports.EXTRA_BPM";
    public static final String EXTRA_SBP = "com.jaltatec.blesports.EXTRA_SBP";
    public static final String EXTRA_DBP = "com.jaltatec.blesports.EXTRA_DBP";

    private static void sendBpmBroadcast(Context context, int bpm) {
        sendBpmBroadcast(context, bpm, 0, 0);
    }

    /**
     * A pressure of zero is treated as absent, so that extra is left out of the intent; the
     * one-argument overload always sends bpm alone.
     */
    private static void sendBpmBroadcast(Context context, int bpm, int sbp, int dbp) {
        Intent intent = new Intent(BROADCAST_BPM_CHANGED);
        intent.putExtra(EXTRA_BPM, bpm);
        if(sbp != 0) {
            intent.putExtra(EXTRA_SBP, sbp);
        }
        if(dbp != 0) {
            intent.putExtra(EXTRA_DBP, dbp);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onNotifyBpm(byte[] data) {
        // Bit0 of the flags byte selects an 8-bit or a 16-bit heart-rate value, as in the standard
        // Heart Rate Measurement characteristic.
        int format = data[0] & 0X01; // 此段数据格式
        if (L.isDebug) {
            L.d("format=" + format);
        }
        int bpm;
        if (format == 0) {
            bpm = ByteUtil.getUInt(data[1]);
        } else {
            // Example: flags 0x01 followed by bytes 0x48 0x00 reads little-endian as 72 bpm; with
            // flags 0x00 only byte 1 is used.
            bpm = ByteUtil.getUIntLessEndian(data[1], data[2]);
        }
        sendBpmBroadcast(mContext, bpm);
    }

    /**
     * 写心率控制指令
     * @param command 心率命令，如CMD_HRM_START_AND_RECORD
     * @param hrmMinute 测量时长，仅用于开始测量的命令
     */
    public void writeHrmCmd(int command, int hrmMinute) {
        // An unknown command leaves both values at 0, and the command is still written.
        int mainCmd = 0;
        int subCmd = 0;
        switch (command) {

            case CMD_HRM_START_AND_RECORD:
                mainCmd = 2;
                // For the two start commands the duration in minutes is sent in place of a
                // sub-command.
                subCmd = hrmMinute;
                break;
            case CMD_HRM_START_NO_RECORD:
                mainCmd = 1;
                subCmd = hrmMinute;
                break;
            case CMD_HRM_STOP:
                mainCmd = 3; // 停止测量心率
                subCmd = 0;
                break;
            case CMD_HRM_CLEAR_HISTORY:
                mainCmd = 4; // 删除历史数据
                subCmd = 0;
                break;
            default:
                break;
        }
        writeCmd(1, 2, mainCmd, subCmd);
    }

    public void writeCmdOfStartHrm(EMBleManager.IDataListener<HrmBpData> dataListener) {
        // The listener is stored before indications are enabled, so the first reading is not
        // dropped by the null check in onNotifyBp.
        startBloodPressureIndicate(dataListener);
        writeCmd(1, 2, 1);
    }

    public void writeCmdOfStopHrm() {
        writeCmd(1, 2, 3);
        // Indications are disabled before the listener is cleared, so readings still arriving
        // during shutdown can still reach it.
        stopBloodPressureIndicate();
    }

    public void enableHeartRateNotify(boolean flagNotifyOrStop) {
        bleManager.enableNotify(flagNotifyOrStop, StandardBleUUID.HRM_SERVICE_UUID, StandardBleUUID.HRM_CHAR_MEASURE_UUID);
    }



    /**
     * The command goes through the serial queue, so it waits for earlier queued mass-data
     * transfers; this overload passes no data callback.
     */
    public void writeCmdOfReadHrmIntervalHistory() {
        // 使用蓝牙串行队列
        writeCmdOfReadMassDataInQueue(
                1,
                2,
                34,
                0,
                new OnHrmIntervalMassDataListener());
    }


    public void writeCmdOfReadHrmIntervalHistory(EMBleManager.IDataListener<TimerHrmBpHistoryData> dataCallback) {
        // 使用蓝牙串行队列
        writeCmdOfReadMassDataInQueue(
                1,
                2,
                34,
                0,
                new OnHrmIntervalMassDataListener().setDataCallback(dataCallback));
    }

    public void enableBloodPressureIndicate(boolean enabled) {
        bleManager.enableIndicate(enabled, StandardBleUUID.BP_SERVICE_UUID,
                StandardBleUUID.BP_CHAR_MEASURE_UUID);
    }

    public void startBloodPressureIndicate(EMBleManager.IDataListener<HrmBpData> listener) {
        this.hrmBpIndicateListener = listener;
        enableBloodPressureIndicate(true);
    }

    public void stopBloodPressureIndicate() {
        enableBloodPressureIndicate(false);
        this.hrmBpIndicateListener = null;
    }

    public void onNotifyBp(byte[] data) {
        // 压力值是无符号数
        int unitFlag = (data[0] & 0x01); // Bit0是数据单位
        int bpmFlag = (data[0] & 0x04); // Bit2是bpm标志位
        int sbp = ByteUtil.getUIntLessEndian(data[1], data[2]);
        int dbp = ByteUtil.getUIntLessEndian(data[3], data[4]);
        // In the Blood Pressure Measurement layout, the flags (1 byte), systolic, diastolic and
        // mean pressure (2 bytes each) put the pulse rate at offset 7, and a 7-byte timestamp
        // pushes it to 14.
        int bpmOffset = (data[0] & 0x02) != 0 ? 14 : 7; // Bit1是时间戳标志位，时间戳占7字节
        // When bit2 is clear, no pulse rate is present and 0 is reported.
        int bpm = bpmFlag != 0 ? ByteUtil.getUIntLessEndian(data[bpmOffset], data[bpmOffset + 1]) : 0;
        if (L.isDebug) {
            L.d("unitFlag=%d, bpmFlag=%d, sbp=%d, dbp=%d, bpm=%d", unitFlag, bpmFlag, sbp, dbp, bpm);
        }
        // With no registered listener the parsed reading is only logged.
        if (hrmBpIndicateListener != null) {
            HrmBpData hrmBpData = new HrmBpData();
            hrmBpData.dbp = dbp;
            hrmBpData.hrm = bpm;
            hrmBpData.sbp = sbp;
            hrmBpIndicateListener.onDataChanged(hrmBpData);
        }
    }
}
