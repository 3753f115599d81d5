/*
 * Reads the device's list of stored tracks and asks the device to send only the tracks whose start
 * time is not saved yet. The cached track data is cleared first. Then each packet gives a track
 * index and its start time, and a read command is sent for each start time not found in storage.
 */
package com.jaltatec.blesports.gps.track;

import android.util.SparseArray;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

public class OnTrackStartTimeMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

    private static final String TAG = "OnTrackStartTimeMassDataListener";

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) {
                L.i(TAG, "allPacketsReceived: is empty data----------------");
            }
            return;
        }
        parseTrackStartTime(allPacketsMapMap);

    }

    /**
     * parse track start date time
     */
    private void parseTrackStartTime(SparseArray<byte[]> allPacketsMapMap) {
        // clean old data
        BleSportsApplication.getInstance().getCachedDeviceInfo().clearTrackCache();

        // Packet keys are read as 1 to size, so this loop expects them to be consecutive and to
        // start at 1.
        for (int packetIndex = 1; packetIndex <= allPacketsMapMap.size(); packetIndex++) {

            byte[] one = allPacketsMapMap.get(packetIndex);
            // Byte 0 holds the device's track index. Bytes 1-4 hold the start as seconds since
            // 1970, little-endian.
            int trackIndex = ByteUtil.getUInt(one[0]);
            // LSB, 4 bytes
            int second = ByteUtil.getUIntLessEndian(one[1], one[2], one[3], one[4]);

            String startTime = DateUtil.getCompatDateTimeStringFromSecondOverY1970(second);
            // A start time is treated as the identity of a track. Tracks already saved are not
            // read again, so a repeated sync does not save the same track twice.
            if (!TrackBiz.getInstance().isStartTimeExist(startTime)) {
                if (L.isDebug) {
                    L.i(TAG, "trackIndex=" + trackIndex + " not exist, read it.");
                }
                BleTrackOperation.getInstance().writeCmdOfReadTrack(trackIndex);

            } else {
                if (L.isDebug) {
                    L.i(TAG, "trackIndex=" + trackIndex + " already exist, do not read this track data");
                }
            }

        }
    }


}
