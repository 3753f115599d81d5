/*
 * Takes the hourly step map from the first record of a finished transfer and broadcasts it through
 * the inherited helper.
 */
package com.jaltatec.blesports.pedometer;

import android.util.SparseArray;

public class OnHourStepMassDataListener extends OnPedometerMassDataListener {

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        getHourStepDictFromPackets(allPacketsMapMap);
    }

    @Override
	protected boolean shouldSetAccurateTimeout() {
		return false;
	}
}
