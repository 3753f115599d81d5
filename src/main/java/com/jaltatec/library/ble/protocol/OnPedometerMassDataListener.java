/*
 * Base for step-history listeners. It groups received packets four at a time into records and
 * reads the 24 hourly step counts out of a record, and subclasses decide what to build from those
 * records.
 */
package com.jaltatec.library.ble.protocol;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;

import java.util.ArrayList;

public abstract class OnPedometerMassDataListener extends BleSportsOperation.OnSportsMassDataListener{

    protected ArrayList<Byte[]> getAllRecordFromPackets(SparseArray<byte[]> packetDict) {
        ArrayList<Byte[]> recordArray = new ArrayList<>();
        // Records start at packet keys 1, 5, 9 and so on; the key is compared with the packet
        // count, so 8 packets give two records (keys 1-4 and 5-8), and with 9 packets key 9 is
        // never read.
        for (int i = 1; i < packetDict.size(); i += 4) {
            Byte[] oneRecord = getOneRecordFromPackets(packetDict, i);
            recordArray.add(oneRecord);
        }
        return recordArray;
    }

    protected Byte[] getOneRecordFromPackets(SparseArray<byte[]> packetDict, int indexOfPacket) {
        // Key indexOfPacket and the three keys after it form one record.
        int packetIndexEnd = indexOfPacket + 4 - 1;
        return convert2ByteArray(packetDict, indexOfPacket, packetIndexEnd);
    }

    /**
     * Reports the hourly steps of the first record only, and sends nothing when there are no
     * records.
     */
    protected void getHourStepDictFromPackets(SparseArray<byte[]> packetDict) {
        ArrayList<Byte[]> recordArray = getAllRecordFromPackets(packetDict);
        if (recordArray.size() > 0) {
            HourStepData hourStepData = new HourStepData();
            hourStepData.hourStepMap = getHourStepMap(recordArray.get(0));
            getDataCallback().onDataChanged(hourStepData);
        }
    }

    /**
     * Reads 24 little-endian 2-byte values from bytes 12-59 as hours 0-23; bytes 10 27 at offset
     * 12 put 10000 at hour 0, and hours with zero steps are left out of the map.
     */
    protected SparseIntArray getHourStepMap(Byte[] oneRecord) {
        SparseIntArray hourStepMap = new SparseIntArray();
        int offset = 4 * 3;//head
        for (int hour = 0; hour < 24; hour++) {
            int step = ByteUtil.getUIntLessEndian(oneRecord[offset], oneRecord[offset + 1]);
            if (step > 0) {
                hourStepMap.put(hour, step);
            }
            offset += 2;
        }
        return hourStepMap;
    }
}
