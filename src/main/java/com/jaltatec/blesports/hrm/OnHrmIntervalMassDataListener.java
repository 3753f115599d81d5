/*
 * Turns a bulk transfer of 16-byte packets into heart-rate interval records saved through
 * HrmIntervalBiz. Packets 1 to 7 supply up to seven 16-byte headers, and all later packets are
 * joined into a stream of 4-byte samples. getAllRecordFromPackets takes each header whose two-byte
 * magic equals MAGIC_HRM_INTERVAL and whose count is usable, and pairs it with its next bpmCount
 * samples from the stream. saveOneRecord turns each record into a date plus a text list of
 * time-stamped readings. The flow matches OnDynamicHrmMassDataListener except for the sample size,
 * the header layout and the stored fields.
 */
package com.jaltatec.blesports.hrm;

import android.util.SparseArray;

import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Locale;

public class OnHrmIntervalMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

    private static final int HEAD_AMOUNT = 7;
    private static final int HEAD_LENGTH = 16;
    private static final int PACKET_LENGTH = 16;
    /**
     * Each sample is four bytes: hour, minute and bpm, with the fourth byte skipped by
     * getBpmArray.
     */
    private static final int BPM_LENGTH = 4;
    /**
     * 0x9012
     */
    private static final int MAGIC_HRM_INTERVAL = 36882;

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) {
                L.i("allPacketsReceived: is empty data----------------");
            }
        } else {
            // 开始保存心率
            saveHrmData(allPacketsMapMap);
        }
    }

    private void saveHrmData(SparseArray<byte[]> packetDict) {
        ArrayList<byte[]> recordArray = getAllRecordFromPackets(packetDict);
        if (L.isDebug) {
            L.i("saveHrmData: record count=%d", recordArray.size());
        }
        for (int recordIndex = 0; recordIndex < recordArray.size(); recordIndex++) {
            byte[] oneRecord = recordArray.get(recordIndex);
            if (L.isDebug) {
                L.d("saveHrmData: recordIndex=" + (recordIndex + 1) + ", saveHrmData: oneRecord=" + ByteUtil.toHexString(oneRecord));
            }
            saveOneRecord(oneRecord);
        }
    }

    /**
     * Only two header fields are read here: bytes 0 to 3, the start second, turned into a date
     * string by DateUtil, and bytes 4 to 5, the count. Bytes 6 to 7 hold the magic that was
     * already checked.
     */
    private void saveOneRecord(byte[] data) {
        int offset = 0;
        final int startSecond = ByteUtil.getUIntLessEndian(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
        offset += 4; // 4
        int bpmCount = ByteUtil.getUIntLessEndian(data[offset], data[offset + 1]);
        // 0xFFFF is treated like 0, as an unset count. Past this check the stored count is the
        // number of samples getBpmArray keeps, which may be 0 with an empty string.
        if (bpmCount > 0 && bpmCount != 0xFFFF) {
            StringBuilder sb = new StringBuilder();
            bpmCount = getBpmArray(data, sb);
            String bpmArray = sb.toString();

            if (L.isDebug) {
                L.d("saveOneRecord: date=%s,count=%d, bpmArray=%s",
                        DateUtil.getDateTimeStringFromSecondOverY1970(startSecond),
                        bpmCount, bpmArray);
            }

            HrmIntervalEntity entity = new HrmIntervalEntity();
            entity.setDate(DateUtil.getCompatDateStringFromSecondOverY1970(startSecond));
            entity.setCount(bpmCount);
            entity.setBpm_array(bpmArray);
            HrmIntervalBiz.getInstance().saveHrmData(entity);
        }
    }

    private int getBpmArray(byte[] oneRecord, StringBuilder sb) {
        int count = 0;

        if (L.isDebug) {
            L.d("getBpmArray: oneRecord=" + ByteUtil.toHexString(oneRecord));
        }

        // Steps four bytes at a time after the header. Record lengths are 16 plus a multiple of 4,
        // so offset+2 stays in range.
        int offset = HEAD_LENGTH;
        for (; offset < oneRecord.length; offset += BPM_LENGTH) {
            int hour = ByteUtil.getUInt(oneRecord[offset]);
            int min = ByteUtil.getUInt(oneRecord[offset + 1]);
            int bpm = ByteUtil.getUInt(oneRecord[offset + 2]);

            // A sample is dropped if hour, minute or bpm is 0xFF, or if bpm is 0. Example: bytes
            // 08 1E 48 00 append "8:30:72,".
            if (hour != 0xFF && min != 0xFF && bpm != 0xFF && bpm != 0) {
                count++;
                // Locale.US keeps the formatted digits ASCII whatever the device locale is.
                sb.append(String.format(Locale.US, "%d%s%d%s%d%s", hour, ":", min, ":", bpm, ","));
            }
        }

        return count;
    }

    /**
     * 取得所有的头部dataArray
     */
    private byte[] getAllHeadData(SparseArray<byte[]> packetDict) {
        // Keys are 1-based, so header packet k+1 fills bytes k*16 onward of the 112-byte header
        // area.
        byte[] headArray = new byte[PACKET_LENGTH * HEAD_AMOUNT];

        for (int packetIndex = 0; packetIndex < HEAD_AMOUNT; packetIndex++) {
            byte[] onePacket = packetDict.get(packetIndex + 1);
            ByteUtil.copyBytesInto(headArray, packetIndex * PACKET_LENGTH, onePacket);
        }
        return headArray;
    }

    private byte[] getAllHrmData(SparseArray<byte[]> packetDict) {
        int headPacketCount = HEAD_AMOUNT;
        // Keys are assumed gap-free from 1 to size(), with at least HEAD_AMOUNT packets, so packet
        // 8 starts the stream. Example: 12 packets give 5×16 = 80 bytes, room for 20 samples.
        int dataLength = (packetDict.size() - headPacketCount) * PACKET_LENGTH;
        if (L.isDebug) {
            L.d("getAllHrmData: headPacketCount=%d, dataLength=%d, totalPacket=%d",
                    headPacketCount, dataLength, packetDict.size());
        }
        byte[] bpmArray = new byte[dataLength];

        for (int packetIndex = headPacketCount; packetIndex < packetDict.size(); packetIndex++) {
            byte[] onePacket = packetDict.get(packetIndex + 1);
            ByteUtil.copyBytesInto(bpmArray, (packetIndex - headPacketCount) * PACKET_LENGTH, onePacket);
        }
        return bpmArray;
    }

    private ArrayList<byte[]> getAllRecordFromPackets(SparseArray<byte[]> packetDict) {
        ArrayList<byte[]> recordArray = new ArrayList<>();

        final byte[] allHeadData = getAllHeadData(packetDict);
        if (L.isDebug) {
            L.d("getAllRecordFromPackets: allHeadData=" + ByteUtil.toHexString(allHeadData));
        }
        final byte[] allHrmData = getAllHrmData(packetDict);
        if (L.isDebug) {
            L.d("getAllRecordFromPackets: allHrmData=" + ByteUtil.toHexString(allHrmData));
        }

        int headOffset = 0;
        int hrmOffset = 0;
        // Headers failing the magic or count test are skipped without consuming stream bytes, so
        // samples are assigned to the valid headers in order.
        while (headOffset < allHeadData.length) {
            int offset = headOffset + 4;
            int bpmCount = ByteUtil.getUIntLessEndian(allHeadData[offset], allHeadData[offset + 1]);
            offset += 2;
            int magic = ByteUtil.getUIntLessEndian(allHeadData[offset], allHeadData[offset + 1]);
            boolean isDataValid = (magic == MAGIC_HRM_INTERVAL);

            if (L.isDebug) {
                L.i("isDataValid=%s, bpmCount=%d, magic=%s", isDataValid, bpmCount, ByteUtil.toHexString(magic));
            }

            if (isDataValid && bpmCount > 0 && bpmCount != 0xFFFF) {
                // Example: bpmCount 5 takes 20 stream bytes and produces a 36-byte record.
                int hrmDataLength = bpmCount * BPM_LENGTH;
                // Running past the stream end stops the scan: this header and all later ones are
                // dropped, and earlier records are kept.
                if (hrmDataLength > allHrmData.length - hrmOffset) {
                    if (L.isDebug) {
                        L.i("getAllRecordFromPackets: bpmCount=%d exceeds remaining hrm data, hrmOffset=%d, allHrmData.length=%d",
                                bpmCount, hrmOffset, allHrmData.length);
                    }
                    break;
                }
                byte[] oneRecord = new byte[HEAD_LENGTH + hrmDataLength];
                // 头部数据
                ByteUtil.copyBytesInto(oneRecord, 0, allHeadData, headOffset, HEAD_LENGTH);

                // 心率数据
                ByteUtil.copyBytesInto(oneRecord, HEAD_LENGTH, allHrmData, hrmOffset, hrmDataLength);

                if (L.isDebug) {
                    L.d("getAllRecordFromPackets: allHrmData.length=%d, hrmOffset=%d, hrmDataLength=%d, bpmCount=%d",
                            allHrmData.length, hrmOffset, hrmDataLength, bpmCount);
                }

                hrmOffset += hrmDataLength;
                recordArray.add(oneRecord);
            }

            headOffset += PACKET_LENGTH;
        }
        return recordArray;
    }

}
