/*
 * Stores offline records once a transfer completes. The packets are split into records, and each
 * record's value in bytes 60-63 decides whether it is saved as sleep data or pedometer data.
 * Device times are rebased from the 1970 epoch to seconds since 2000 before they reach the
 * business classes. A record that matches neither magic value is dropped.
 */
package com.jaltatec.blesports.pedometer;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaltatec.blesports.sleep.SleepBiz;
import com.jaltatec.blesports.sleep.SleepDetailBiz;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Date;

public class OnOfflineMassDataListener extends OnPedometerMassDataListener {

    /**
     * Compared with bytes 60-63 of a record to tell sleep records from pedometer records.
     */
    private static final int MAGIC_SLEEP = 1164413185;
	private static final int MAGIC_PEDOMETER = 878082192;

    // 1970-01-01 到 2000-01-01 的秒数
    private static final int Y2K_SECOND_OFFSET = 946684800;
	
	@Override
	protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        if (L.isDebug) L.i("offline data all packets received.");
        saveOfflineData(allPacketsMapMap);
	}

    private void saveOfflineData(SparseArray<byte[]> packetDict) {
        ArrayList<Byte[]> recordArray = getAllRecordFromPackets(packetDict);
        for (Byte[] oneRecord: recordArray) {
            saveOneRecord(oneRecord);
        }
    }

    // 记录格式 (小端): [0,3] 起始时间, [4,7] 总秒数/睡眠结束时间,
    // [8,11] 总步数 (睡眠数据时为两个分钟数), 从 12 起为 24 小时的步数, [60,63] magic
    private void saveOneRecord(Byte[] data) {
        int offset = 0;

        // Java evaluates arguments left to right, so each offset++ advances the cursor in turn.
        // The three reads take bytes 0-3, 4-7 and 8-11.
        int startSecond = ByteUtil.getUIntLessEndian(data[offset++], data[offset++], data[offset++], data[offset++]);
        int startSleepSecond = startSecond;
        int totalSecond = ByteUtil.getUIntLessEndian(data[offset++], data[offset++], data[offset++], data[offset++]);
        int endSleepSecond = totalSecond;
        int totalStep = ByteUtil.getUIntLessEndian(data[offset++], data[offset++], data[offset++], data[offset++]);
        // Bytes 8-11 are read again as two 16-bit values. Only the sleep branch uses these
        // minutes, and only the pedometer branch uses totalStep.
        int deepSleepMinute = ByteUtil.getUIntLessEndian(data[8], data[9]);
        int lightSleepMinute = ByteUtil.getUIntLessEndian(data[10], data[11]);
        SparseIntArray hourStepMap = getHourStepMap(data);

        int magic = ByteUtil.getUIntLessEndian(data[60], data[61], data[62], data[63]);
        // Exactly one of these flags can be true, or neither; with neither, the record is ignored.
        boolean isSleepData = magic == MAGIC_SLEEP;
        boolean isPedoData = magic == MAGIC_PEDOMETER;

        if (L.isDebug) {
            // Only used for the debug log line; the saving branches below do their own rebasing.
            int testStartSecond = startSecond - Y2K_SECOND_OFFSET;
            Date testDate = DateUtil.getDateFromSecondOverY2k(testStartSecond);
            L.e("get offline data: magic=%s, isSleepData=%s, isPedoData=%s, date=%s",
                    ByteUtil.toHexString(magic), isSleepData, isPedoData,
                    DateUtil.formatDateTimeString(testDate));
        }

        if (isSleepData) {
            // Only a positive end time counts as a sleep period, and both ends are rebased to
            // seconds since 2000 before saving.
            if (endSleepSecond > 0) {
                startSleepSecond -= Y2K_SECOND_OFFSET;
                endSleepSecond -= Y2K_SECOND_OFFSET;
                SleepBiz.getInstance().saveSleepData(startSleepSecond, endSleepSecond, deepSleepMinute, lightSleepMinute);
                SleepDetailBiz.getInstance().saveSleepDetail(startSleepSecond, hourStepMap);
            }
        } else if (isPedoData) {
            // A record with no steps writes nothing to either the summary or the hourly detail.
            if (totalStep > 0) {
                // For example, a start of 946688400 becomes 3600, one hour after 2000 begins.
                Date date = DateUtil.getDateFromSecondOverY2k(startSecond - Y2K_SECOND_OFFSET);
                PedometerBiz.getInstance().saveSportsData(date, totalSecond, totalStep);
                PedometerDetailBiz.getInstance().savePedometerDetail(date, hourStepMap);
            }
        }
    }
}
