/*
 * Sends heart-rate commands through the inherited BLE write helpers and turns heart-rate
 * measurements into in-app broadcasts. The constructor publishes the newest instance through a
 * static field, so getInstance works only between construction and destroy. onNotifyBpm reads the
 * flags byte to choose an 8-bit or 16-bit BPM value, then rebroadcasts it locally. Command methods
 * map the public CMD_HRM_* codes to command bytes for writeCmd, and each history read passes a new
 * listener to writeCmdOfReadMassDataInQueue.
 */
package com.jaltatec.blesports.hrm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.StandardBleUUID;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;

public class BleHrmOperation extends BleSportsOperation {

    private static final String TAG = "BleHrmOperation ";

    public static final int CMD_HRM_START_AND_RECORD = 1;
    public static final int CMD_HRM_START_NO_RECORD = 2;
    public static final int CMD_HRM_STOP = 3;
    public static final int CMD_HRM_CLEAR_HISTORY = 4;

    public static final String BROADCAST_BPM_CHANGED = "com.jaltatec.blesports.BROADCAST_BPM_CHANGED";
    public static final String EXTRA_BPM = "com.jaltatec.blesports.EXTRA_BPM";
    private static BleHrmOperation instance;

    public BleHrmOperation(Context context, BleGoogleManager bleManager) {
        super(context, bleManager);

        // Each construction replaces the shared instance, so getInstance returns the most recently
        // built object.
        instance = this;
    }

    public void destroy(){
        // Clears the shared slot even when a newer instance set it; after that, getInstance throws
        // until another construction.
        instance = null;
    }

    public static BleHrmOperation getInstance() {
        if (instance == null) {
            throw new RuntimeException("Misuse, initialize first.");
        }
        return instance;
    }

    private static void sendBpmBroadcast(Context context, int bpm) {
        Intent intent = new Intent(BROADCAST_BPM_CHANGED);
        intent.putExtra(EXTRA_BPM, bpm);
        // Receivers in the same app get the value as an int extra under EXTRA_BPM.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onNotifyBpm(byte[] bytes) {
        // bit 0 of the flags byte: 0 = 8-bit value, 1 = 16-bit little-endian value following the flags
        int format = bytes[0] & 0x01;
        Log.d(TAG, "format=" + format);
        int bpm;
        if (format == 0) {
            bpm = ByteUtil.getUInt(bytes[1]);
        } else {
            bpm = ByteUtil.getUIntLessEndian(bytes[1], bytes[2]);
        }
        sendBpmBroadcast(mContext, bpm);
    }

    public void writeHrmCmd(int cmd, int IntervalInMinute) {
        int bCmd = 0;
        int param = 0;
        switch (cmd) {
            case CMD_HRM_START_AND_RECORD:
                bCmd = 0x02;
                param = IntervalInMinute;
                break;
            case CMD_HRM_START_NO_RECORD:
                bCmd = 0x01;
                param = IntervalInMinute;
                break;
            case CMD_HRM_STOP:
                bCmd = 0x03;
                param = 0;
                break;
            case CMD_HRM_CLEAR_HISTORY:
                bCmd = 0x04;
                param = 0;
                break;
        }
        writeCmd(1, 2, bCmd, param);
    }

    public void writeCmdOfStartHrm(){
        writeCmd(1, 2, 1);
    }

    public void writeCmdOfStopHrm(){
        writeCmd(1, 2, 3);
    }


    public void enableHeartRateNotify(boolean enable) {
        bleManager.enableNotify(enable, StandardBleUUID.HRM_SERVICE_UUID, StandardBleUUID.HRM_CHAR_MEASURE_UUID);
    }

    public void writeCmdOfReadDynamicHrmHistory() {
        writeCmdOfReadMassDataInQueue(1, 2, 0x21, 0, new OnDynamicHrmMassDataListener());
    }

    public void writeCmdOfReadHrmIntervalHistory() {
        writeCmdOfReadMassDataInQueue(1, 2, 0x22, 0, new OnHrmIntervalMassDataListener());
    }
}
