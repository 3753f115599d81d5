/*
 * Turns a completed heart-rate bulk transfer into stored records. The packets arrive keyed by
 * one-based id. The first 30 each hold one 16-byte header (start second, BPM count, magic), and
 * every later packet is joined into one sample area. getAllRecordFromPackets pairs each valid
 * header with the next bpmCount four-byte samples from that area. saveOneRecord turns each pairing
 * into an HrmIntervalEntity with a date string and a comma-separated list of readings, and saves
 * it through HrmIntervalBiz.
 */
package com.jaltatec.blesports.hrm;

import android.util.Log;
import android.util.SparseArray;

import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Locale;

public class OnHrmMassDataListener extends BleSportsOperation.OnSportsMassDataListener {
    private static final String TAG = "OnHrmMassDataListener";

    private static final int PACKET_LENGTH = 16;  // 一个大流量包长度
    private static final int BPM_LENGTH = 4;  // 心率信息长度: hour, min, bpm 各1字节，另有1字节
    private static final int HEAD_LENGTH = 8 * 2;  // 每页头长度为16个字节

    /**
     * Because HEAD_LENGTH equals PACKET_LENGTH, each of these 30 packets carries exactly one
     * header, so one transfer yields at most 30 records.
     */
    private static final int HEAD_AMOUNT = 30;  // 头部数据占用BLE大流量包的个数
    private static final int MAGIC_HRM_INTERVAL = 0x9012; // magic, 标记数据是否有效

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        // Transfers that the inherited isEmptyData judges empty save nothing.
        if (isEmptyData(allPacketsMapMap)) {
            L.i(TAG, "AllPacketsReceived: is empty data----------------");
        } else {
            saveHrmData(allPacketsMapMap);
        }
    }

    private void saveHrmData(SparseArray<byte[]> packetDict) {
        ArrayList<byte[]> recordArray = getAllRecordFromPackets(packetDict);
        Log.i(TAG, String.format("saveHrmData: record count=%d", recordArray.size()));

        for (int recordIndex = 0; recordIndex < recordArray.size(); recordIndex++) {
            byte[] oneRecord = recordArray.get(recordIndex);

            L.i(TAG, "saveHrmData: recordIndex=" + (recordIndex + 1)
                    + ", saveHrmData: oneRecord=" + ByteUtil.toHexString(oneRecord));

            saveOneRecord(oneRecord);
        }

    }

    /**
     * The record starts with its copied 16-byte header, so startSecond is read from its first four
     * bytes little-endian and bpmCount from bytes 4 and 5. The header's count is then replaced by
     * the number of readings getBpmArray keeps, which can be smaller.
     */
    private void saveOneRecord(byte[] oneRecord) {
        int offset = 0;
        int startSecond = ByteUtil.getUIntLessEndian(oneRecord[offset], oneRecord[offset + 1], oneRecord[offset + 2], oneRecord[offset + 3]);
        int bpmCount = ByteUtil.getUIntLessEndian(oneRecord[offset + 4], oneRecord[offset + 5]);

        if (bpmCount > 0 && bpmCount != 0xffff) {
            StringBuilder bpmBuilder = new StringBuilder();
            bpmCount = getBpmArray(oneRecord, bpmBuilder);
            String bpmArray = bpmBuilder.toString();

            L.e(TAG, String.format(Locale.US, "saveOneRecord: date=%s,count=%d, bpmArray=%s"
                    , DateUtil.getDateTimeStringFromSecondOverY1970(startSecond), bpmCount, bpmArray));

            HrmIntervalEntity entity = new HrmIntervalEntity();
            entity.setDate(DateUtil.getCompatDateStringFromSecondOverY1970(startSecond));
            entity.setCount(bpmCount);
            entity.setBpm_array(bpmArray);

            HrmIntervalBiz.getInstance().saveHrmData(entity);
        }
    }

    private int getBpmArray(byte[] oneRecord, StringBuilder bpmBuilder) {
        int bpmCount = 0;
        final int OFFSET_ONE_RECORD = 16;

        L.e(TAG, "getBpmArray: oneRecord=" + ByteUtil.toHexString(oneRecord));

        // Walks the four-byte samples after the header; the fourth byte of each sample is not
        // read. A sample is dropped if hour, minute or BPM is 0xff, or if BPM is 0. For example,
        // bytes 07 1E 48 append "7:30:72,", and every kept sample leaves a trailing comma.
        for (int i = OFFSET_ONE_RECORD; i < oneRecord.length; i += BPM_LENGTH) {
            int hour = ByteUtil.getUInt(oneRecord[i]);
            int min = ByteUtil.getUInt(oneRecord[i + 1]);
            int bpm = ByteUtil.getUInt(oneRecord[i + 2]);

            if ((hour != 0xff && min != 0xff && bpm != 0xff) && (bpm != 0)) {
                ++bpmCount;
                bpmBuilder.append(String.format(Locale.US, "%d%s%d%s%d%s", hour, ":", min, ":", bpm, ","));
            }
        }

        return bpmCount;
    }

    private byte[] getAllHeadData(SparseArray<byte[]> packetDict) {
        // 30 × 16 = 480 bytes, filled from packet ids 1 to 30.
        byte[] headArray = new byte[HEAD_LENGTH * HEAD_AMOUNT];

        for (int i = 0; i < HEAD_AMOUNT; i++) {  // 拼接前30个数据包
            byte[] onePacket = packetDict.get(i + 1);
            ByteUtil.copyBytesInto(headArray, i * PACKET_LENGTH, onePacket);
        }

        return headArray;
    }

    private byte[] getAllHrmData(SparseArray<byte[]> packetDict) {
        // Assumes ids run without gaps from 1 to size(), so packets 31 to size() are copied in
        // order. With 40 packets the area is (40 − 30) × 16 = 160 bytes.
        int dataLength = (packetDict.size() - HEAD_AMOUNT) * PACKET_LENGTH;
        L.e(TAG, String.format(Locale.US, "getAllHrmData: headPacketCount=%d, dataLength=%d, totalPacket=%d",
                HEAD_AMOUNT, dataLength, packetDict.size()));
        byte[] bpmArray = new byte[dataLength];  // 后面的数据包数组

        for (int packetId = HEAD_AMOUNT; packetId < packetDict.size(); ++packetId) {
            byte[] onePacket = packetDict.get(packetId + 1);
            ByteUtil.copyBytesInto(bpmArray, (packetId - HEAD_AMOUNT) * PACKET_LENGTH, onePacket);
        }

        return bpmArray;
    }

    // data format: 4byte(StartSecond) + 2byte(BpmCount) + 2byte(Magic)
    private ArrayList<byte[]> getAllRecordFromPackets(SparseArray<byte[]> packetDict) {
        ArrayList<byte[]> recordArray = new ArrayList<>();

        byte[] allHeadData = getAllHeadData(packetDict);
        L.e(TAG, "getAllRecordFromPackets: allHeadData=" + ByteUtil.toHexString(allHeadData));
        byte[] allHrmData = getAllHrmData(packetDict);
        L.e(TAG, "getAllRecordFromPackets: allHrmData=" + ByteUtil.toHexString(allHrmData));

        int hrmDataOffset = 0;
        // Headers are read in order and share one running offset into the sample area, so each
        // record's samples start where the previous valid record's samples ended.
        for (int headOffset = 0; headOffset < allHeadData.length; headOffset += PACKET_LENGTH) {  // 逐个解析头部，计算心率数据起始地址
            final int OFFSET_OF_DATE = 0;
            int OFFSET_OF_BPM_COUNT = OFFSET_OF_DATE + 4;
            int OFFSET_OF_MAGIC = OFFSET_OF_BPM_COUNT + 2;

            int bpmCount = ByteUtil.getUIntLessEndian(allHeadData[headOffset + OFFSET_OF_BPM_COUNT], allHeadData[headOffset + OFFSET_OF_BPM_COUNT + 1]);
            int magic = ByteUtil.getUIntLessEndian(allHeadData[headOffset + OFFSET_OF_MAGIC], allHeadData[headOffset + OFFSET_OF_MAGIC + 1]);
            boolean isDataValid = magic == MAGIC_HRM_INTERVAL;

            L.i(TAG, String.format(Locale.US, "isDataValid=%s, bpmCount=%d, magic=%s",
                    isDataValid, bpmCount, ByteUtil.toHexString(magic)));

            // Headers with the wrong magic, a zero count or a count of 0xffff are skipped and do
            // not move the offset.
            if (isDataValid && bpmCount > 0 && bpmCount != 0xffff) {
                // Too few sample bytes for this header stops all parsing, so later headers yield
                // no records even if they are valid. Example: with 160 bytes and offset 148, a
                // count of 4 needs 16 bytes and ends the loop.
                if (hrmDataOffset + bpmCount * BPM_LENGTH > allHrmData.length) {
                    L.w(TAG, String.format(Locale.US, "getAllRecordFromPackets: hrm data not enough, allHrmData.length=%d, hrmOffset=%d, bpmCount=%d"
                            , allHrmData.length, hrmDataOffset, bpmCount));
                    break;
                }
                // Record size is 16 + 4 × bpmCount; a count of 3 gives a 28-byte record and moves
                // the offset by 12.
                byte[] oneRecord = new byte[HEAD_LENGTH + bpmCount * BPM_LENGTH];
                ByteUtil.copyBytesInto(oneRecord, 0, allHeadData, headOffset, HEAD_LENGTH);
                ByteUtil.copyBytesInto(oneRecord, HEAD_LENGTH, allHrmData, hrmDataOffset, bpmCount * BPM_LENGTH);

                L.e(TAG, String.format(Locale.US, "getAllRecordFromPackets: allHrmData.length=%d, hrmOffset=%d, hrmDataLength=%d, bpmCount=%d"
                        , allHrmData.length, hrmDataOffset, bpmCount * BPM_LENGTH, bpmCount));

                hrmDataOffset += bpmCount * BPM_LENGTH;
                recordArray.add(oneRecord);
            }
        }

        return recordArray;
    }

}
