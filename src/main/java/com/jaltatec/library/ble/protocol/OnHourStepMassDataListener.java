/*
 * Pedometer mass-data listener that hands a finished transfer to the inherited
 * getHourStepDictFromPackets, requesting no accurate timeout.
 */
package com.jaltatec.library.ble.protocol;

import android.util.SparseArray;

public class OnHourStepMassDataListener extends OnPedometerMassDataListener {
	@Override
	protected void allPacketsReceived(final SparseArray<byte[]> allPacketsMapMap) {
		getHourStepDictFromPackets(allPacketsMapMap);
	}

	@Override
	protected boolean shouldSetAccurateTimeout() {
		return false;
	}
}
