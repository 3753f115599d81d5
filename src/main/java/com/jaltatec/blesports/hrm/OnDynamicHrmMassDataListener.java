/*
 * Turns a bulk transfer of 16-byte packets into dynamic heart-rate records and stores each one
 * through HrmDynamicBiz. Packets 1 to 7 hold up to seven 16-byte record headers, and every later
 * packet is joined into one stream of one-byte bpm samples. getAllRecordFromPackets walks the
 * headers in order. Each header with the expected magic and a usable count takes its next bpmCount
 * bytes from the stream, forming a record of header plus samples. saveOneRecord then parses the
 * header fields, filters the samples and hands an entity to HrmDynamicBiz.
 */
package com.jaltatec.blesports.hrm;

import android.util.SparseArray;

import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;

public class OnDynamicHrmMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

    /**
     * Number of leading packets that carry headers. Times PACKET_LENGTH this gives a 112-byte
     * header area with one header per packet.
     */
    private static final int HEAD_AMOUNT = 7;
    private static final int HEAD_LENGTH = 16;
    private static final int PACKET_LENGTH = 16;
    private static final int BPM_LENGTH = 1;
    /**
     * 1450741778
     */
    private static final int MAGIC_DYNAMIC_HRM = 0x56789012;

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        // Nothing is parsed when the base class's isEmptyData reports the map as empty.
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) {
                L.i("allPacketsReceived: is empty data----------------");
            }
        } else {
            // 开始保存动态心率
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
     * Header layout read here: bytes 0 to 3 are the start second, 4 to 5 the minute, 6 to 7 the
     * step and 10 to 11 the bpm count. The magic in bytes 12 to 15 was already checked when the
     * record was built.
     */
    private void saveOneRecord(byte[] data) {
        int offset = 0;
        final int startSecond = ByteUtil.getUIntLessEndian(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
        offset += 4; // 4
        final int minute = ByteUtil.getUIntLessEndian(data[offset], data[offset + 1]);
        offset += 2; // 6
        final int step = ByteUtil.getUIntLessEndian(data[offset], data[offset + 1]);
        offset += 2; // 8
        // calorie, read but not stored
        ByteUtil.getUIntLessEndian(data[offset], data[offset + 1]);
        offset += 2; // 10

        int bpmCount = ByteUtil.getUIntLessEndian(data[offset], data[offset + 1]);
        // 0xFFFF is treated like 0, as an unset count. Past this check the header count is
        // replaced by the number of samples getBpmArray keeps. That number can be 0, and an entity
        // with an empty bpm string is still saved.
        if (bpmCount > 0 && bpmCount != 0xFFFF) {
            StringBuilder sb = new StringBuilder();
            bpmCount = getBpmArray(data, sb);
            String bpmArray = sb.toString();

            if (L.isDebug) {
                L.d("saveOneRecord: date=%s,count=%d, bpmArray=%s",
                        DateUtil.getDateTimeStringFromSecondOverY1970(startSecond),
                        bpmCount, bpmArray);
            }

            HrmDynamicEntity entity = new HrmDynamicEntity();
            entity.setStart(DateUtil.getCompatDateTimeStringFromSecondOverY1970(startSecond));
            entity.setCount(bpmCount);
            entity.setBpm_array(bpmArray);
            entity.setMinute(minute);
            entity.setStep(step);
            HrmDynamicBiz.getInstance().saveHrmData(entity);
        }
    }

    /**
     * Scans every byte after the 16-byte header, skipping 0 and 0xFF. For samples 72, 0, 0xFF, 80
     * the string becomes "72,80," and the return is 2.
     */
    private int getBpmArray(byte[] oneRecord, StringBuilder sb) {
        int count = 0;

        if (L.isDebug) {
            L.d("getBpmArray: oneRecord=" + ByteUtil.toHexString(oneRecord));
        }

        int offset = HEAD_LENGTH;
        for (; offset < oneRecord.length; offset += BPM_LENGTH) {
            int bpm = ByteUtil.getUInt(oneRecord[offset]);

            if (bpm != 0xFF && bpm != 0) {
                count++;
                sb.append(bpm);
                sb.append(",");
            }
        }

        return count;
    }

    /**
     * 取得所有的头部dataArray
     */
    private byte[] getAllHeadData(SparseArray<byte[]> packetDict) {
        // Packet keys start at 1, so header packet k+1 fills bytes k*16 to k*16+15 of the header
        // area.
        byte[] headArray = new byte[PACKET_LENGTH * HEAD_AMOUNT];

        for (int packetIndex = 0; packetIndex < HEAD_AMOUNT; packetIndex++) {
            byte[] onePacket = packetDict.get(packetIndex + 1);
            ByteUtil.copyBytesInto(headArray, packetIndex * PACKET_LENGTH, onePacket);
        }
        return headArray;
    }

    /**
     * Assumes keys run without gaps from 1 to size() and that there are at least HEAD_AMOUNT
     * packets. Packet 8 lands at stream offset 0 and packet n at (n-8)*16, so 10 packets give a
     * 48-byte stream.
     */
    private byte[] getAllHrmData(SparseArray<byte[]> packetDict) {
        int headPacketCount = HEAD_AMOUNT;
        int dataLength = (packetDict.size() - headPacketCount) * PACKET_LENGTH;
        if (L.isDebug) {
            L.d(" headPacketCount=%d, dataLength=%d, totalPacket=%d",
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
            L.d(" allHeadData=" + ByteUtil.toHexString(allHeadData));
        }
        final byte[] allHrmData = getAllHrmData(packetDict);
        if (L.isDebug) {
            L.d(" allHrmData=" + ByteUtil.toHexString(allHrmData));
        }

        int headOffset = 0;
        int hrmOffset = 0;
        // Each pass inspects one 16-byte header. Headers that fail the check consume no stream
        // bytes, so the next valid header starts where the previous valid one ended.
        while (headOffset < allHeadData.length) {
            int offset = headOffset + 10;
            int bpmCount = ByteUtil.getUIntLessEndian(allHeadData[offset], allHeadData[offset + 1]);
            offset += 2;
            int magic = ByteUtil.getUIntLessEndian(allHeadData[offset], allHeadData[offset + 1], allHeadData[offset + 2], allHeadData[offset + 3]);
            boolean isDataValid = (magic == MAGIC_DYNAMIC_HRM);

            if (L.isDebug) {
                L.d("isDataValid=%s, bpmCount=%d, magic=%s", isDataValid, bpmCount, ByteUtil.toHexString(magic));
            }

            if (isDataValid && bpmCount > 0 && bpmCount != 0xFFFF) {
                // Example: a valid header with bpmCount 20 takes stream bytes hrmOffset to
                // hrmOffset+19 and yields a 36-byte record.
                int hrmDataLength = bpmCount * BPM_LENGTH;
                // If the count runs past the stream's end, this header and all later ones are
                // dropped, but records already built are still returned.
                if (hrmDataLength > allHrmData.length - hrmOffset) {
                    if (L.isDebug) {
                        L.i(" bpmCount=%d exceeds remaining hrm data, hrmOffset=%d, allHrmData.length=%d",
                                bpmCount, hrmOffset, allHrmData.length);
                    }
                    break;
                }
                byte[] oneRecord = new byte[HEAD_LENGTH + hrmDataLength];
                // 头部数据
                ByteUtil.copyBytesInto(oneRecord, 0, allHeadData, headOffset, HEAD_LENGTH);

                // 动态心率数据
                ByteUtil.copyBytesInto(oneRecord, HEAD_LENGTH, allHrmData, hrmOffset, hrmDataLength);

                if (L.isDebug) {
                    L.d(" allHrmData.length=%d, hrmOffset=%d, hrmDataLength=%d, bpmCount=%d",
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
