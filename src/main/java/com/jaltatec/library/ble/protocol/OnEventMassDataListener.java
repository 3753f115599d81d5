/*
 * Decodes a single event packet from the mass-data channel into an EventData and passes it to the
 * data callback. validateData and isTransferFinished return true for any data, and no accurate
 * timeout is requested.
 */
package com.jaltatec.library.ble.protocol;

import android.util.SparseArray;

import com.jaltatec.library.ble.operation.BleSportsOperation;
import com.jaltatec.library.utils.ByteUtil;
import com.jaltatec.library.utils.zhy.L;

public class OnEventMassDataListener extends BleSportsOperation.OnSportsMassDataListener {

	@Override
	protected boolean validateData(byte[] data) {
		return true;
	}

	@Override
	protected boolean isTransferFinished(byte[] data) {
		return true;
	}

	@Override
	protected void allPacketsReceived(final SparseArray<byte[]> allPacketsMapMap) {
		// valueAt(0) takes the entry with the smallest key, since SparseArray keeps its keys
		// sorted.
		final byte[] eventData = allPacketsMapMap.valueAt(0);
		if(L.isDebug)
			L.d("event data=%s", ByteUtil.toHexString(eventData));
		// Byte 2 holds the event code, which must lie in 1 to 5 for Event.valueToEvent, and byte 8
		// its value; a packet shorter than 9 bytes throws ArrayIndexOutOfBoundsException.
		final int event = ByteUtil.getUInt(eventData[2]);
		final int value = ByteUtil.getUINT8Byte(eventData[8]);
		final EventData eventResult = new EventData();
		eventResult.event = Event.valueToEvent(event);
		eventResult.value = value;
		getDataCallback().onDataChanged(eventResult);
	}

	@Override
	protected boolean shouldSetAccurateTimeout() {
		return false;
	}

	@SuppressWarnings("unused")
	private static final int FIND_PHONE = 4;
	@SuppressWarnings("unused")
	private static final int PRESS_KEY = 5;
}
