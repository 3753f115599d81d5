package com.jaltatec.blesports.dfu;

import android.app.Activity;

import com.jaltatec.library.utils.zhy.L;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Uploads the firmware to a watch in DFU mode; started by DfuActivity through DfuServiceInitiator.
 */
public class DfuService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return DfuActivity.class;
	}

	@Override
	protected boolean isDebug() {
		return L.isDebug;
	}
}
