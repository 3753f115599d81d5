/*
 * Handles the device's reply that lists its stored GPS track heads. Once a batch of packets is
 * complete, allPacketsReceived groups the packets that follow packet 0 into blocks of
 * TRACK_HEAD_PACKETS, turns each block into one byte record and parses it into a TrackHead.
 * Parsing removes the first byte of each 16-byte chunk, checks a two-byte magic near the end,
 * reads the summary through getTrackHeadSmall, and then reads the end time, title and version.
 * Each valid head is added to the app's cached device info. A head whose start time is not yet
 * known triggers a read command for that track; a known one is saved again by start time and name.
 */
package com.jaltatec.blesports.gps.track;

import android.util.SparseArray;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;

public class OnTrackHeadMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

    //track multi-packets = 1 head packet + data packets;
    //head packet = 1(track number) + 16 (preHead) + 16 + 16 + 16 + 16 + 16 + 16 + 16(track data).
    protected static final int TRACK_HEAD_PACKETS = 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
    /**
     * Compared with the two-byte little-endian value at offset 130 of the stripped head; any other
     * value makes parseTrackHead return null.
     */
    public static final int MAGIC_VALID = 0x89AB;

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMap) {
        if (isEmptyData(allPacketsMap)) {
            if (L.isDebug) {
                L.w("allPacketsReceived: is empty data----------------");
            }
        } else {
            // Cleared before any head is parsed, because parseTrackHead with true adds each valid
            // head back; afterwards the cache holds only this batch's heads. An empty batch leaves
            // the old cache untouched.
            BleSportsApplication.getInstance().getCachedDeviceInfo().clearTrackCache();

            // Each element is one head's bytes, still starting with its track number.
            ArrayList<Byte[]> recordArray = getAllTrackHeadFromPackets(allPacketsMap);
            for (int i = 0; i < recordArray.size(); i++) {
                processOneTrackHead(recordArray.get(i));
            }
        }
    }

    /**
     * Heads that fail the length or magic check are only logged. A start time unknown to
     * isStartTimeExist means the track's data is still missing, so a read command for its index
     * goes to the device. Otherwise only the start time and title are passed to saveTrackData.
     */
    private void processOneTrackHead(Byte[] bytes) {
        TrackHead head = parseTrackHead(bytes, true);
        if (head == null) {
            if (L.isDebug) {
                L.w("processOneTrackHead: head is null .");
            }
        } else {
            int trackIndex = head.getTrackIndex();
            if (L.isDebug) {
                if (TrackBiz.getInstance().isTriathlon(head.getMode())) {
                    L.i("trackIndex=%d is triathlon.....................", trackIndex);
                }
            }

            String startTime = head.getCompatStartDateTime();
            if (!TrackBiz.getInstance().isStartTimeExist(startTime)) {
                if (L.isDebug) {
                    L.i("trackIndex=" + trackIndex + " not exist, read it.");
                }
                BleTrackOperation.getInstance().writeCmdOfReadTrack(trackIndex);
            } else {
                //该条轨迹信息已经在第一步时保存过了，不需要再读数据。
                if (L.isDebug) {
                    L.i("trackIndex=" + trackIndex + " already exist, do not read this track data, name="
                            + head.getTitle() + ", startTime=" + startTime);
                }
                TrackEntity entity = new TrackEntity();
                entity.setStart(startTime);
                entity.setName(head.getTitle());
                TrackBiz.getInstance().saveTrackData(entity);
            }
        }
    }

    /**
     * 将所有的data packet解析成track head，输出为ArrayList
     */
    protected ArrayList<Byte[]> getAllTrackHeadFromPackets(SparseArray<byte[]> allPacketsMap) {
        ArrayList<Byte[]> recordArray = new ArrayList<>();
        // Starts at 1 because packet 0 is the head packet of the multi-packet reply. Example: 19
        // packets give i=1 (packets 1..9) and i=10 (packets 10..18), and i=19 ends the loop.
        for (int i = 1; i < allPacketsMap.size(); i += TRACK_HEAD_PACKETS) {
            Byte[] oneRecord = getOneTrackHeadFromPackets(allPacketsMap, i);
            recordArray.add(oneRecord);
        }
        return recordArray;
    }

    /**
     * packetIndex：SparseArray的packets集合中，表示本条track head数据所在的开始位置索引
     * 遍历这一条track head对应的packets，解析为二进制数组。
     */
    protected Byte[] getOneTrackHeadFromPackets(SparseArray<byte[]> allPacketsMap, int indexOfPacket) {
        // The end position is indexOfPacket + 8, so with TRACK_HEAD_PACKETS at 9 one head covers
        // nine consecutive packet positions.
        return convert2ByteArray(allPacketsMap, indexOfPacket, indexOfPacket + TRACK_HEAD_PACKETS - 1);
    }

    /**
     * 直接把TrackHead中包含的Small版取出来，组成二进制返回
     */
    protected Byte[] getTrackHeadSmallFromPackets(SparseArray<byte[]> allPacketsMap) {
        // Packets 1 to 4 hold the first 64 head bytes. Dropping one leading byte per 16 leaves 60
        // bytes, exactly offsets 0..59 read by getTrackHeadSmall.
        return convert2ByteArray(allPacketsMap, 1, 4);
    }

    /**
     * @param headBytes 注意，目前的协议，头部的64个字节是不同的业务数据，会被拆分为4个16字节，每个16字节开始的第一个字节，都不是实际数据。
     */
    protected TrackHeadSmall parseTrackHeadSmall(Byte[] headBytes) {

        // The track number is read from the raw record, before the per-16 leading bytes are
        // removed.
        byte trackIndex = (byte) ByteUtil.getUInt(headBytes[0]);
        if (L.isDebug) {
            L.i("parseTrackHead:trackIndex=" + trackIndex);
        }

        byte[] bytes = removeFirstByteForEvery16Byte(headBytes);

        return getTrackHeadSmall(trackIndex, bytes);
    }

    /**
     *  用于不含trackIndex的数据
     */
    protected TrackHeadSmall parseTrackHeadSmallNoTrackNumber(Byte[] headBytes) {

        // Nothing is stripped here, so the caller must pass the summary bytes already contiguous;
        // the track index is fixed at 0.
        byte[] bytes = ByteUtil.convertBytes(headBytes);

        return getTrackHeadSmall(0, bytes);
    }

    /**
     * Reads a fixed little-endian layout from offset 0. Start time, point count, meters, kcal and
     * active seconds are 4-byte values (0..19), followed by three 2-byte speeds (20..25). One byte
     * each follows for cadence, vertical speed, heart rate and mode (26..35), then three 4-byte
     * values (36..47), with targets ending at byte 59. Fewer than 60 bytes causes an out-of-range
     * index.
     */
    private TrackHeadSmall getTrackHeadSmall(int trackIndex, byte[] bytes) {
        int pos = 0;
        int startSecondBy1970 = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        String startTime = DateUtil.getCompatDateTimeStringFromSecondOverY1970(startSecondBy1970);
        if (L.isDebug) {
            L.d("parseTrackHead:startTime=" + startTime);
        }
        pos += 4;

        int totalPoint = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        if (L.isDebug) {
            L.d("parseTrackHead:totalPoint=" + totalPoint);
        }
        pos += 4;

        int meter = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        if (L.isDebug) {
            L.d("parseTrackHead:meter=" + meter);
        }
        pos += 4;

        int kcal = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        if (L.isDebug) {
            L.d("parseTrackHead:kcal=" + kcal);
        }
        pos += 4;

        int secActive = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        if (L.isDebug) {
            L.d("parseTrackHead:secActive=" + secActive);
        }
        pos += 4;

        float speedMax = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
        // Speeds arrive in tenths: a raw 125 becomes 12.5.
        speedMax *= 0.1;
        if (L.isDebug) {
            L.d("parseTrackHead:speedMax=" + speedMax);
        }
        pos += 2;

        float speedMin = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
        speedMin *= 0.1;
        if (L.isDebug) {
            L.d("parseTrackHead:speedMin=" + speedMin);
        }
        pos += 2;

        float speedAvg = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
        speedAvg *= 0.1;
        if (L.isDebug) {
            L.d("parseTrackHead:speedAvg=" + speedAvg);
        }
        pos += 2;

        int cadenceMax = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("cadenceMax=%d", cadenceMax);
        }
        pos += 1;

        int cadenceMin = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("cadenceMin=%d", cadenceMin);
        }
        pos += 1;

        int cadenceAvg = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("cadenceAvg=%d", cadenceAvg);
        }
        pos += 1;

        int vSpeedMax = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("vSpeedMax=%d", vSpeedMax);
        }
        pos += 1;

        int vSpeedMin = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("vSpeedMin=%d", vSpeedMin);
        }
        pos += 1;

        int vSpeedAvg = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("vSpeedAvg=%d", vSpeedAvg);
        }
        pos += 1;

        int hrmMax = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("parseTrackHead:hrmMax=" + hrmMax);
        }
        pos += 1;

        int hrmMin = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("parseTrackHead:hrmMin=" + hrmMin);
        }
        pos += 1;

        int hrmAvg = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("parseTrackHead:hrmAvg=" + hrmAvg);
        }
        pos += 1;

        int mode = ByteUtil.getUInt(bytes[pos]);
        if (L.isDebug) {
            L.d("parseTrackHead:mode=" + mode);
        }
        pos += 1;

        // The literal indices 37..39 equal pos+1..pos+3 only because pos is 36 here; the same
        // holds for 41..43 and 45..47 below. Move them together if an earlier field changes width.
        int step = ByteUtil.getUIntLessEndian(bytes[pos], bytes[37], bytes[38], bytes[39]);
        if (L.isDebug) {
            L.d("parseTrackHead:step=" + step);
        }
        pos += 4;

        float ascend = ByteUtil.getUIntLessEndian(bytes[pos], bytes[41], bytes[42], bytes[43]);
        // The raw value is in tenths, scaled like the speeds.
        ascend *= 0.1;
        if (L.isDebug) {
            L.d("parseTrackHead:ascend=" + ascend);
        }
        pos += 4;

        float descend = ByteUtil.getUIntLessEndian(bytes[pos], bytes[45], bytes[46], bytes[47]);
        descend *= 0.1;
        if (L.isDebug) {
            L.d("parseTrackHead:descend=" + descend);
        }
        pos += 4;

        //目标锻炼信息
        int targetKcal = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
        if (L.isDebug) {
            L.d("parseTrackHead:targetKcal=" + targetKcal);
        }
        pos += 2;

        int targetKm = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
        if (L.isDebug) {
            L.d("parseTrackHead:targetKm=" + targetKm);
        }
        pos += 2;

        int targetStep = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        if (L.isDebug) {
            L.d("parseTrackHead:targetStep=" + targetStep);
        }
        pos += 4;

        // Last summary field, bytes 56..59; parseTrackHead continues reading at offset 60.
        int targetMinute = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
        if (L.isDebug) {
            L.d("parseTrackHead:targetMinute=" + targetMinute);
        }

        TrackHeadSmall headSmall = new TrackHeadSmall();
        headSmall.setMeter(meter);
        headSmall.setKcal(kcal);
        headSmall.setStep(step);
        // Ascent is stored through setArea and descent through setPerimeter.
        headSmall.setArea(ascend);
        headSmall.setCompatStartDateTime(startTime);
        headSmall.setPerimeter(descend);
        headSmall.setPointCount(totalPoint);
        headSmall.setTrackIndex(trackIndex);
        headSmall.setActiveSecond(secActive);
        headSmall.setMode(mode);
        headSmall.setHrmAvg(hrmAvg);
        headSmall.setHrmMax(hrmMax);
        headSmall.setHrmMin(hrmMin);
        headSmall.setSpeedAvg(speedAvg);
        headSmall.setSpeedMax(speedMax);
        headSmall.setSpeedMin(speedMin);

        headSmall.setCadenceAvg(cadenceAvg);
        headSmall.setCadenceMax(cadenceMax);
        headSmall.setCadenceMin(cadenceMin);
        headSmall.setVerticalSpeedAvg(vSpeedAvg);
        headSmall.setVerticalSpeedMax(vSpeedMax);
        headSmall.setVerticalSpeedMin(vSpeedMin);

        headSmall.setTargetKcal(targetKcal);
        headSmall.setTargetKm(targetKm);
        headSmall.setTargetMinute(targetMinute);
        headSmall.setTargetStep(targetStep);
        return headSmall;
    }

    /**
     * @param headBytes 注意，一条track head数据，是由多条packets组成，
     *                  一条packets 是 track head顺序排列的16个字节，每个16字节开始都插入了一个字节，作为packet号，所以不是真实的数据。
     */
    protected TrackHead parseTrackHead(Byte[] headBytes, boolean isAddIntoCache) {
        TrackHead head;

        // Taken from the raw record before stripping, since its first byte is the track number
        // rather than head data.
        byte trackIndex = (byte) ByteUtil.getUInt(headBytes[0]);
        if (L.isDebug) {
            L.i("parseTrackHead:trackIndex=" + trackIndex);
        }

        byte[] bytes = removeFirstByteForEvery16Byte(headBytes);

        // Requiring 132 bytes covers every offset read below: summary 0..59, end time 60..63,
        // title 64..127, version 128..129 and magic 130..131. A shorter record yields null.
        if (bytes.length < 126 + 6) {
            head = null;
        } else {
            //首先解析magic，验证magic
            int pos = 126 + 4;

            int magic = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
            if (L.isDebug) {
                L.d("track head magic=" + ByteUtil.toHexString(magic));
            }
            if (magic == MAGIC_VALID) {
                TrackHeadSmall headSmall = getTrackHeadSmall(trackIndex, bytes);
                // Offset 60 is where the summary read by getTrackHeadSmall ends.
                pos = 60;
                int endSecondBy1970 = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1], bytes[pos + 2], bytes[pos + 3]);
                String endTime = DateUtil.getCompatDateTimeStringFromSecondOverY1970(endSecondBy1970);
                if (L.isDebug) {
                    L.d("parseTrackHead:endTime=" + endTime);
                }
                pos += 4;

                // 64 bytes decoded as UTF-16LE, which is up to 32 two-byte code units.
                String title = ByteUtil.bytes2_UTF16LE_String(bytes, pos, 64);
                if (L.isDebug) {
                    L.d("parseTrackHead:title=" + title);
                }
                pos += 64;

                int version = ByteUtil.getUIntLessEndian(bytes[pos], bytes[pos + 1]);
                if (L.isDebug) {
                    L.d("parseTrackHead:version=" + version);
                }

                // allPacketsReceived passes true, so the cache it just cleared is refilled with
                // each head's index, start time and title.
                if (isAddIntoCache) {
                    BleSportsApplication.getInstance().getCachedDeviceInfo().addTrackData(trackIndex,
                            headSmall.getCompatStartDateTime(),
                            title);
                }

                head = new TrackHead();
                head.setTrackHeadSmall(headSmall);
                head.setCompatEndDateTime(endTime);
                head.setMagic(magic);
                head.setTitle(title);
                head.setVersion(version);

                // Set on the head itself as well as inside headSmall.
                head.setTrackIndex(trackIndex);
            } else {
                if (L.isDebug) {
                    L.w("track head magic is wrong!");
                }
                head = null;
            }

        }

        // Null for a short record or a wrong magic; processOneTrackHead handles both the same way.
        return head;
    }

}
