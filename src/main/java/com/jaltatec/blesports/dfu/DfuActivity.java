package com.jaltatec.blesports.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.BleSportsService;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Firmware upgrade of the watch with the Intel HEX file given as the intent data. The connected
 * watch is told to enter DFU mode; when the scan finds it advertising the DFU service
 * (BROADCAST_DFU_FOUND from TitleBarActivity), DfuService uploads the file.
 */
public class DfuActivity extends BackTitleBarActivity {
	private static final String TAG = "DfuActivity";
	private static final String STATE_UPDATING = "isUpdating";
	private Uri firmwareUri;
	private TextView statusView;
	private ProgressBar progressBar;
	private View backBtn;
	private boolean isUpdating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);

		// Opened from the DFU notification without a file: nothing to do.
		firmwareUri = getIntent().getData();
		if (firmwareUri == null) {
			finish();
			return;
		}

		setContentView(R.layout.dfu);
		setTitleString(R.string.upgrade);
		statusView = (TextView) findViewById(R.id.tv_dfu_status);
		progressBar = (ProgressBar) findViewById(R.id.pb_dfu);
		backBtn = findViewById(R.id.btn_back);

		LocalBroadcastManager.getInstance(this).registerReceiver(dfuFoundReceiver,
				new IntentFilter(BleSportsService.BROADCAST_DFU_FOUND));
		DfuServiceListenerHelper.registerProgressListener(this, progressListener);

		if (savedInstanceState == null) {
			enterDfuMode();
		} else {
			isUpdating = savedInstanceState.getBoolean(STATE_UPDATING);
			if (isUpdating) {
				backBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_UPDATING, isUpdating);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (firmwareUri == null) {
			return;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuFoundReceiver);
		DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);

		// Left before the upload started: back to normal scanning.
		if (isFinishing() && !isUpdating) {
			BleSportsApplication.getInstance().setEnteredDFU(false);
		}
	}

	@Override
	public void onBackPressed() {
		if (isUpdating) {
			T.showShort(this, R.string.dfu_keep_on);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The watch drops the connection and restarts in DFU mode; the scan started after the
	 * disconnect then reports it. A watch not connected may already be in DFU mode, so the scan
	 * is restarted to report it again.
	 */
	private void enterDfuMode() {
		BleSportsApplication app = BleSportsApplication.getInstance();
		app.setEnteredDFU(true);
		statusView.setText(R.string.dfu_waiting_device);

		if (app.isBleConnected()) {
			BlePedoOperation.getInstance().writeCmdOfDfu();
		} else {
			BleScanner scanner = BleScanner.getInstance(this, false);
			scanner.stopScan();
			scanner.scanOrConnect();
		}
	}

	private void startDfu(BluetoothDevice device) {
		if (L.isDebug)
			L.i("%s: start DFU of %s with %s", TAG, device.getAddress(), firmwareUri);
		isUpdating = true;
		backBtn.setVisibility(View.INVISIBLE);
		statusView.setText(R.string.dfu_connecting);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DfuServiceInitiator.createDfuNotificationChannel(this);
		}
		// A file path, not the Uri: only a path ending in ".hex" is read as Intel HEX.
		new DfuServiceInitiator(device.getAddress())
				.setDeviceName(device.getName())
				.setBinOrHex(DfuBaseService.TYPE_APPLICATION, firmwareUri.getPath())
				.start(this, DfuService.class);
	}

	/**
	 * The watch restarts in normal mode after the upload, so scanning resumes to reconnect it.
	 */
	private void onDfuEnded(boolean completed, String message) {
		isUpdating = false;
		BleSportsApplication app = BleSportsApplication.getInstance();
		app.setEnteredDFU(false);
		BleScanner.getInstance(this, false).scanOrConnect();

		if (completed) {
			app.setDfuCompleted(true);
			T.showShort(this, R.string.dfu_completed);
			finish();
		} else {
			backBtn.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			statusView.setText(message);
		}
	}

	private final BroadcastReceiver dfuFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BleSportsService.EXTRA_DFU_DEVICE);
			if (device != null && !isUpdating) {
				startDfu(device);
			}
		}
	};

	private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(String deviceAddress) {
			statusView.setText(R.string.dfu_connecting);
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
				int currentPart, int partsTotal) {
			progressBar.setProgress(percent);
			statusView.setText(getString(R.string.dfu_uploading, percent));
		}

		@Override
		public void onFirmwareValidating(String deviceAddress) {
			statusView.setText(R.string.dfu_validating);
		}

		@Override
		public void onDfuCompleted(String deviceAddress) {
			onDfuEnded(true, null);
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			onDfuEnded(false, getString(R.string.dfu_aborted));
		}

		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			if (L.isDebug)
				L.e("%s: DFU error %d (type %d): %s", TAG, error, errorType, message);
			onDfuEnded(false, getString(R.string.dfu_failed, message));
		}
	};
}
