/*
 * Turns a bulk transfer of heart-rate history packets, optionally carrying blood pressure, into
 * one TimerHrmBpHistoryData that is passed to the data callback. allPacketsReceived first picks
 * the sample width and record type from the device function flag. saveHrmData then has
 * getAllRecordFromPackets join packet keys 1 to 7 into a header block and the later keys into a
 * sample block, and cut one record per valid header. saveOneRecord and getBpmArray turn each
 * record into a comma-separated sample string. bpmLength is static and so shared by every
 * instance, while type and recordList belong to one instance and are rebuilt on each transfer.
 */
package com.jaltatec.library.ble.protocol;

import android.util.SparseArray;

import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.trinea.StringUtils;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

public class OnHrmIntervalMassDataListener extends BleSportsOperation.OnSportsMassDataListener {
    /**
     * Byte size of one record header; a joined record's samples also start at this offset.
     */
    private static final int HEAD_LENGTH = 16;
    /**
     * The first seven packets each hold one 16-byte header, so one transfer yields at most seven
     * records.
     */
    private static final int HEAD_AMOUNT = 7;
    private static final int PACKET_LENGTH = 16;
    /**
     * Bytes per sample: 4 for hour, minute and bpm, or 8 when two more pressure bytes follow;
     * reassigned on every transfer.
     */
    private static int bpmLength = 4;
    /**
     * Value that header bytes 6-7 must hold, read little-endian, for the slot to count as a
     * record.
     */
    private static final int MAGIC_HRM_INTERVAL = 0x9012;
    /**
     * 0 for heart rate only and 1 for heart rate plus pressure; copied to each record's dataType
     * and read by getBpmArray.
     */
    private int type;
    private List<TimerHrmBpHistoryData.OneRecord> recordList;

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        // Returns before any callback is made, so an empty transfer reports nothing.
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) L.i("allPacketsReceived: is empty data----------------");
            return;
        }
        // The record layout follows bit 0x0010 of the device function flag.
        boolean haveBp = PedometerFlagData.haveFunction(PedometerFlagData.FUNC_MASK_BP, EMBleManager.getFunctionFlag());
        if (haveBp) {
            bpmLength = 8;
            type = 1;
        } else {
            bpmLength = 4;
            type = 0;
        }
        // Must come after bpmLength and type are set, because both the record split and the
        // sample parse read them.
        saveHrmData(allPacketsMapMap);
    }

    private void saveHrmData(SparseArray<byte[]> packetDict) {
        // A new list is made for each transfer, so records never carry over from a previous one.
        recordList = new ArrayList<>();
        ArrayList<byte[]> recordArray = getAllRecordFromPackets(packetDict);
        if (L.isDebug) L.i("saveHrmData: record count=%d", recordArray.size());
        for (int recordIndex = 0; recordIndex < recordArray.size(); recordIndex++) {
            byte[] oneRecord = recordArray.get(recordIndex);
            if (L.isDebug)
                L.d("saveHrmData: recordIndex=" + (recordIndex + 1) + ", saveHrmData: oneRecord=" + ByteUtil.toHexString(oneRecord));
            saveOneRecord(oneRecord);
        }
        TimerHrmBpHistoryData timerHrmBpHistoryData = new TimerHrmBpHistoryData();
        timerHrmBpHistoryData.recordList = recordList;
        // Fires even when every header was skipped, delivering an empty recordList.
        getDataCallback().onDataChanged(timerHrmBpHistoryData);
    }

    private void saveOneRecord(byte[] data) {
        int offset = 0;
        // Bytes 0-3 are a little-endian start time in seconds since 1970, and bytes 4-5 give the
        // header's sample count.
        int startSecond = ByteUtil.getUIntLessEndian(data[offset], data[1], data[2], data[3]);
        offset += 4;
        int bpmCount = ByteUtil.getUIntLessEndian(data[offset], data[5]);
        // getAllRecordFromPackets has already filtered out these counts, so this is a second
        // check.
        if (bpmCount <= 0 || bpmCount == 0xFFFF) return;

        StringBuilder sb = new StringBuilder();
        // The header count is replaced by the number of samples actually kept after skips and
        // restarts.
        bpmCount = getBpmArray(data, sb);
        String bpmArray = sb.toString();

        if (L.isDebug) {
            L.d("saveOneRecord: date=%s,count=%d, bpmArray=%s",
                    DateUtil.getDateTimeStringFromSecondOverY1970(startSecond), bpmCount, bpmArray);
        }
        TimerHrmBpHistoryData.OneRecord one = new TimerHrmBpHistoryData.OneRecord();
        one.dataType = type;
        one.date = DateUtil.getDateFromSecondOverY1970(startSecond);
        one.hrmBpString = bpmArray;
        one.sampleCount = bpmCount;
        recordList.add(one);
    }

    /**
     * Appends one entry per kept sample and returns how many entries remain; bytes 08 1E 48 give
     * "8:30:72,", and with type 1 and extra bytes 78 50 they give "8:30:72:120:80,", so the text
     * always ends in a comma.
     */
    private int getBpmArray(byte[] oneRecord, StringBuilder sb) {
        if (L.isDebug) L.d("getBpmArray: oneRecord=" + ByteUtil.toHexString(oneRecord));
        int count = 0;

        int lastMinute = 0;
        int length = oneRecord.length;
        int offset = HEAD_LENGTH;
        // The record length is 16 plus count times bpmLength, so every sample read here is whole.
        for (; offset < length; offset += bpmLength) {
            int hour = ByteUtil.getUInt(oneRecord[offset]);
            int min = ByteUtil.getUInt(oneRecord[offset + 1]);
            int bpm = ByteUtil.getUInt(oneRecord[offset + 2]);
            // Samples with 0xff in hour, minute or bpm, or with a zero bpm, are dropped without
            // counting.
            if (hour == 0xff || min == 0xff || bpm == 0xff || bpm == 0) continue;

            // a time earlier than the previous sample starts the list over
            int currMinute = hour * 60 + min;
            // A sample at 23:50 (1430) followed by one at 00:10 (10) clears the text and count, so
            // only samples after the last backward jump remain; because lastMinute starts at 0,
            // the first sample never clears anything.
            if (currMinute < lastMinute) {
                count = 0;
                sb.setLength(0);
            }
            lastMinute = currMinute;

            count++;
            sb.append(StringUtils.formatUS("%d%s%d%s%d", hour, ":", min, ":", bpm));
            if (type == 1) {
                int sbp = ByteUtil.getUInt(oneRecord[offset + 3]);
                int dbp = ByteUtil.getUInt(oneRecord[offset + 4]);
                sb.append(StringUtils.formatUS("%s%d%s%d", ":", sbp, ":", dbp));
            }
            sb.append(",");

        }
        return count;
    }

    /**
     * Concatenates packet keys 1-7 into 7 × 16 = 112 bytes, header i at offset i × 16; every key
     * must be present.
     */
    private byte[] getAllHeadData(SparseArray<byte[]> packetDict) {
        int headAmount = HEAD_AMOUNT;
        byte[] headArray = new byte[headAmount * HEAD_LENGTH];
        for (int packetIndex = 0; packetIndex < headAmount; packetIndex++) {
            byte[] onePacket = packetDict.get(packetIndex + 1);
            ByteUtil.copyBytesInto(headArray, packetIndex * HEAD_LENGTH, onePacket);
        }
        return headArray;
    }

    private byte[] getAllHrmData(SparseArray<byte[]> packetDict) {
        int headPacketCount = HEAD_AMOUNT;
        // Twelve packets give (12 - 7) × 16 = 80 data bytes taken from keys 8 to 12; this assumes
        // keys run without gaps from 1.
        int dataLength = (packetDict.size() - headPacketCount) * PACKET_LENGTH;

        if (L.isDebug)
            L.d("getAllHrmData: headPacketCount=%d, dataLength=%d, totalPacket=%d",
                    headPacketCount, dataLength, packetDict.size());

        byte[] bpmArray = new byte[dataLength];
        for (int packetIndex = headPacketCount; packetIndex < packetDict.size(); packetIndex++) {
            byte[] onePacket = packetDict.get(packetIndex + 1);
            ByteUtil.copyBytesInto(bpmArray, (packetIndex - headPacketCount) * PACKET_LENGTH, onePacket);
        }
        return bpmArray;
    }

    private ArrayList<byte[]> getAllRecordFromPackets(SparseArray<byte[]> packetDict) {
        ArrayList<byte[]> recordArray = new ArrayList<>();
        byte[] allHeadData = getAllHeadData(packetDict);
        if (L.isDebug) L.d("getAllRecordFromPackets: allHeadData=" + ByteUtil.toHexString(allHeadData));
        byte[] allHrmData = getAllHrmData(packetDict);
        if (L.isDebug) L.d("getAllRecordFromPackets: allHrmData=" + ByteUtil.toHexString(allHrmData));

        int hrmOffset = 0;
        // Samples for successive valid headers sit back to back in the data block, and hrmOffset
        // only moves on for kept records, so a skipped header uses up no data.
        for (int headOffset = 0; headOffset < allHeadData.length; headOffset += HEAD_LENGTH) {
            int offset = headOffset + 4;
            int bpmCount = ByteUtil.getUIntLessEndian(allHeadData[offset], allHeadData[offset + 1]);
            offset += 2;
            int magic = ByteUtil.getUIntLessEndian(allHeadData[offset], allHeadData[offset + 1]);
            boolean isDataValid = (magic == MAGIC_HRM_INTERVAL);
            if (L.isDebug)
                L.i("isDataValid=%s, bpmCount=%d, magic=%s", isDataValid, bpmCount, ByteUtil.toHexString(magic));
            if (!isDataValid) continue;
            if (bpmCount <= 0 || bpmCount == 0xFFFF) continue;

            int hrmDataLength = bpmCount * bpmLength;
            // With 80 data bytes, bpmLength 4 and a count of 25, 100 > 80, so the loop stops and
            // this header and all later ones are dropped.
            if (hrmDataLength > allHrmData.length - hrmOffset) {
                if (L.isDebug)
                    L.i("getAllRecordFromPackets: record exceeds data, hrmOffset=%d, hrmDataLength=%d, allHrmData.length=%d",
                            hrmOffset, hrmDataLength, allHrmData.length);
                break;
            }
            // The header is kept in front so that saveOneRecord can read the start time from bytes
            // 0-3 and getBpmArray can start reading samples at byte 16.
            byte[] oneRecord = new byte[HEAD_LENGTH + hrmDataLength];
            ByteUtil.copyBytesInto(oneRecord, 0, allHeadData, headOffset, HEAD_LENGTH);
            ByteUtil.copyBytesInto(oneRecord, HEAD_LENGTH, allHrmData, hrmOffset, hrmDataLength);
            if (L.isDebug)
                L.d("getAllRecordFromPackets: allHrmData.length=%d, hrmOffset=%d, hrmDataLength=%d, bpmCount=%d",
                        allHrmData.length, hrmOffset, hrmDataLength, bpmCount);
            hrmOffset += hrmDataLength;
            recordArray.add(oneRecord);
        }
        return recordArray;
    }

}
