/*
 * Shared helpers for pedometer mass-data listeners. Packets are grouped four at a time into
 * records. Each record's 24 two-byte little-endian values, starting at byte 12, become an
 * hour-to-step map. Subclasses call these helpers from allPacketsReceived.
 */
package com.jaltatec.blesports.pedometer;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;

import java.util.ArrayList;

public abstract class OnPedometerMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

	protected ArrayList<Byte[]> getAllRecordFromPackets(SparseArray<byte[]> packetDict) {
		ArrayList<Byte[]> recordArray = new ArrayList<Byte[]>();
		// Positions start at 1 and step by four. With 8 packets, for example, records span
		// positions 1-4 and 5-8, since each record covers its start position plus the next three.
		for (int i = 1; i < packetDict.size(); i += 4) {
			Byte[] oneRecord = getOneRecordFromPackets(packetDict, i);
			recordArray.add(oneRecord);
		}
		return recordArray;
	}
	
	protected Byte[] getOneRecordFromPackets(SparseArray<byte[]> packetDict, int indexOfPacket) {
		return convert2ByteArray(packetDict, indexOfPacket, indexOfPacket + 4 - 1);
	}
	
	protected void getHourStepDictFromPackets(SparseArray<byte[]> packetDict) {
        ArrayList<Byte[]> recordArray = getAllRecordFromPackets(packetDict);
        // Only the first record is used, and nothing is broadcast when there are no records.
        if (recordArray.size() > 0) {
            BlePedoOperation.sendHourStepBroadcast(BleSportsApplication.getInstance(), getHourStepMap(recordArray.get(0)));
        }
	}

    protected SparseIntArray getHourStepMap(Byte[] oneRecord) {
        int offset = 12;
		SparseIntArray hourStepMap = new SparseIntArray();
		int step;
        for (int hour = 0; hour < 24; hour++) {
            // Low byte first: for example, 0x10 then 0x01 gives 16 + 256 = 272 steps.
            step = ByteUtil.getUIntLessEndian(oneRecord[offset], oneRecord[offset + 1]);
            // Hours with zero steps are left out, so the map can hold fewer than 24 entries.
            if (step > 0) {
                hourStepMap.put(hour, step);
            }
            offset += 2;
        }
        return hourStepMap;
    }
}
