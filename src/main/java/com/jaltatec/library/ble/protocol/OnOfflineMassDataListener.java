/*
 * Turns a bulk transfer of offline step and sleep records into one PedometerHistoryData for the
 * data callback. The parent class groups packets into records, and each record's magic in bytes
 * 60-63 decides whether it becomes a step entry, a sleep entry, or nothing. When no callback is
 * set, nothing is parsed or sent.
 */
package com.jaltatec.library.ble.protocol;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnOfflineMassDataListener extends OnPedometerMassDataListener{

    private List<PedometerHistoryData.PedometerData> pedometerDataList;
    private List<PedometerHistoryData.SleepData> sleepDataList;
    private static final int MAGIC_SLEEP = 0x45678901;
    private static final int MAGIC_PEDOMETER = 0x34567890;

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        if (L.isDebug) L.i("offline data all packets received.");
        saveOfflineData(allPacketsMapMap);
    }

    private void saveOfflineData(SparseArray<byte[]> packetDict) {
        // The lists are only created when there is a callback, and they are replaced on every
        // transfer.
        if (getDataCallback() != null) {
            pedometerDataList = new ArrayList<>();
            sleepDataList = new ArrayList<>();
            ArrayList<Byte[]> recordArray = getAllRecordFromPackets(packetDict);
            for (Byte[] oneRecord : recordArray) {
                saveOneRecord(oneRecord);
            }
            PedometerHistoryData historyData = new PedometerHistoryData();
            historyData.pedometerDataList = pedometerDataList;
            historyData.sleepDataList = sleepDataList;
            getDataCallback().onDataChanged(historyData);
        }
    }

    /**
     * Layout: bytes 0-3 hold the start seconds, 4-7 the end seconds (sleep) or total seconds
     * (steps), 8-11 either total steps as 4 bytes or wake and light minutes as two 2-byte values,
     * 12-59 twenty-four hourly values, and 60-63 the magic; bytes 8-11 are read both ways, and the
     * magic decides which reading is used.
     */
    private void saveOneRecord(Byte[] data) {
        int totalSecond;
        int offset = 0;
        int startSecond = ByteUtil.getUIntLessEndian(data[offset], data[1], data[2], data[3]);
        int startSleepSecond = startSecond;
        offset += 4;
        int endSleepSecond = totalSecond = ByteUtil.getUIntLessEndian(data[offset], data[5], data[6], data[7]);
        offset += 4;
        int totalStep = ByteUtil.getUIntLessEndian(data[offset], data[9], data[10], data[11]);
        int wakeMinute = ByteUtil.getUIntLessEndian(data[offset], data[9]);
        int badMinute = ByteUtil.getUIntLessEndian(data[10], data[11]);
        // Anything above 1440, the minutes in a day, is treated as zero.
        if (wakeMinute > 24 * 60) {
            wakeMinute = 0;
        }
        if (badMinute > 24 * 60) {
            badMinute = 0;
        }
        //set hour step data
        SparseIntArray hourStepMap = getHourStepMap(data);

        offset = 12 + 24 * 2;//bytes
        int magic = ByteUtil.getUIntLessEndian(data[offset], data[61], data[62], data[63]);
        boolean isSleepData = (magic == MAGIC_SLEEP);
        boolean isPedoData = (magic == MAGIC_PEDOMETER);
        if (L.isDebug) {
            int testStartSecond = (startSecond - DateUtil.SECOND_BETWEEN_Y2K_AND_Y1970);//seconds from 1970 to 2000 (Y2k)
            Date testDate = DateUtil.getDateFromSecondOverY2k(testStartSecond);
            L.e("get offline data: magic=%s, isSleepData=%s, isPedoData=%s, date=%s", ByteUtil.toHexString(magic),
                    isSleepData, isPedoData, DateUtil.formatDateTimeString(testDate));
        }
        if (isSleepData) {
            // Sleep records with an end time of 0 are skipped.
            if (endSleepSecond > 0) {
                // Both times are moved from a 1970 base to a 2000 base to suit
                // getDateFromSecondOverY2k.
                startSleepSecond -= DateUtil.SECOND_BETWEEN_Y2K_AND_Y1970;
                endSleepSecond -= DateUtil.SECOND_BETWEEN_Y2K_AND_Y1970;

                PedometerHistoryData.SleepData sleepData = new PedometerHistoryData.SleepData();
                sleepData.awakeMinute = wakeMinute;//wake minute
                // Deep sleep is what is left of the span: 8 hours (28800 s = 480 min) with 30 wake
                // and 120 light minutes gives 330.
                sleepData.deepSleepMinute = (endSleepSecond - startSleepSecond) / 60 - wakeMinute - badMinute;//deep sleep minute
                sleepData.endSleepTime = DateUtil.getDateFromSecondOverY2k(endSleepSecond);
                sleepData.hourRolloverMap = hourStepMap;
                sleepData.lightSleepMinute = badMinute;//light sleep minute
                sleepData.startSleepTime = DateUtil.getDateFromSecondOverY2k(startSleepSecond);
                sleepDataList.add(sleepData);
            }
        } else if (isPedoData) {
            // Step records with no steps are skipped.
            if (totalStep > 0) {
                Date date = DateUtil.getDateFromSecondOverY2k(startSecond - DateUtil.SECOND_BETWEEN_Y2K_AND_Y1970);

                PedometerHistoryData.PedometerData pedometerData = new PedometerHistoryData.PedometerData();
                pedometerData.date = date;//date
                pedometerData.hourStepMap = hourStepMap;
                pedometerData.totalSecond = totalSecond;
                pedometerData.totalStep = totalStep;
                pedometerDataList.add(pedometerData);
            }
        }
    }
}
