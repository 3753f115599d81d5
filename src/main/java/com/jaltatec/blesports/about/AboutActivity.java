/*
 * Shows the app version, the connected device's firmware version and the bound device, and opens
 * help or user-protocol pages in WebviewActivity. Unbinding clears the stored pairing and drops
 * any live connection, then opens ScannerFragment filtered to the UDS service. The picked device
 * or a cancel comes back through the OnDeviceSelectedListener callbacks. The application's
 * unbinding flag is set while that flow runs, and both callbacks clear it. Local broadcasts about
 * firmware version, bond state and connection state are received only between onResume and
 * onPause, and each one redraws the matching row.
 */
package com.jaltatec.blesports.about;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

public class AboutActivity extends BackTitleBarActivity implements
		ScannerFragment.OnDeviceSelectedListener {
	private static final String TAG = AboutActivity.class.getSimpleName();

	private TextView unbindDescTv;
	private Button appVersionBtn;
	private Button unbindBtn;
	private Button firmwareVersionBtn;
	private Button helpBtn;
	private Button privacyBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		CrashHandler.getInstance().init(this);
		init();
	}

	private void init() {
		setTitleString(R.string.about);
		// findView must run first, because the two version methods and initUnbindDevice write into
		// views it looks up and would hit null fields otherwise.
		findView();
		initAppVersion();
		initFirmwareVersion();
		initUnbindDevice();
	}

	/**
	 * Runs at startup and again on each bond-state broadcast, re-reading SettingConfig each time.
	 * The description text is shown only while a device is bound, and the button label is then
	 * filled from the stored name and address.
	 */
	private void initUnbindDevice() {
		unbindBtn = (Button) findViewById(R.id.btn_unbind);
		if (SettingConfig.isBondDevice()) {
			unbindBtn.setText(getString(R.string.unbind_device,
					SettingConfig.getPairedDeviceName(),
					SettingConfig.getPairedDeviceAddress()));
			unbindDescTv.setVisibility(View.VISIBLE);
		} else {
			unbindBtn.setText(R.string.no_bond_device);
			unbindDescTv.setVisibility(View.GONE);
		}
	}

	private void initAppVersion() {
		String appVersionStr;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the package lookup fails, the label falls back to the unknown string, so the
			// button always gets text.
			appVersionStr = String.format("%s %s", getString(R.string.app_version), pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersionStr = String.format("%s %s", getString(R.string.app_version), getString(R.string.unknown));
		}
		appVersionBtn.setText(appVersionStr);
	}

	/**
	 * Re-run on firmware-version and disconnect broadcasts; the version shown is read from the
	 * application, not from any broadcast extra.
	 */
	private void initFirmwareVersion() {
		String firmwareVersionStr;
		if (BleSportsApplication.getInstance().isBleConnected()) {
			firmwareVersionStr = String.format("%s %s",
					getString(R.string.device_version),
					BleSportsApplication.getInstance().getDeviceSoftwareVersion());
		} else {
			firmwareVersionStr = String.format("%s %s",
					getString(R.string.device_version),
					getString(R.string.device_disconnected));
		}
		firmwareVersionBtn.setText(firmwareVersionStr);
	}

	private void findView() {
		appVersionBtn = (Button) findViewById(R.id.btn_app_version);
		firmwareVersionBtn = (Button) findViewById(R.id.btn_firmware_version);
		helpBtn = (Button) findViewById(R.id.btn_help);
		privacyBtn = (Button) findViewById(R.id.btn_privacy);
		unbindDescTv = (TextView)findViewById(R.id.tv_unbind_desc);
	}

	/**
	 * Only the help, privacy and unbind ids are handled; clicks from any other view fall through
	 * and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_help:
			doHelp();
			break;
		case R.id.btn_privacy:
			doPrivacy();
			break;
		case R.id.btn_unbind:
			doUnbindDevice();
			break;
		}
	}

	private void doUnbindDevice() {
		// The flag stays set until onDeviceSelected or onDialogCanceled clears it.
		BleSportsApplication.getInstance().setUnbinding(true);
		// 先停止扫描
		BleScanner.getInstance(this, false).stopScan();
		// Saving null name and address is how the pairing is cleared; with nothing bound this is
		// skipped, but the disconnect check and the scan dialog still follow.
		if (SettingConfig.isBondDevice()) { // 解绑设备
			SettingConfig.savePairedDeviceName(null);
			SettingConfig.savePairedDeviceAddress(null);
			unbindBtn.setText(R.string.no_bond_device);
			T.showShort(this, R.string.unbind_device_succeed);
		}
		if (BleSportsApplication.getInstance().isBleConnected()) {
			// 手机还有保存连接通道,先断掉
			BleSportsApplication.getInstance().getMainActivity().disconnect();
		}
		// 进入扫描UI
		ScannerFragment dialog = ScannerFragment.getInstance(NordicBleUUID.UDS_SERVICE_UUID);
		dialog.show(getFragmentManager(), "scan_fragment");
	}
	
	private void doHelp() {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", getString(R.string.help));
		intent.putExtra("url", getString(R.string.help_url));
		startActivity(intent);
	}
	
	private void doPrivacy(){
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", getString(R.string.user_protocol));
		intent.putExtra("url", getString(R.string.privacy_url));
		startActivity(intent);
	}

	/**
	 * Registering here and unregistering in onPause gives each register a matching unregister and
	 * keeps the receiver attached only while the activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		registerReceiver();
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver();
		super.onPause();
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_FIRMWARE_VERSION_READED");
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_BOND_STATE");
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_CONNECT_STATE");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (L.isDebug) {
				L.d("onReceive,action=" + action);
			}
			if ("com.jaltatec.blesports.BROADCAST_FIRMWARE_VERSION_READED".equals(action)) { // 读到软件版本的广播
				String firmwareVersion = intent
						.getStringExtra("com.jaltatec.blesports.EXTRA_FIRMWARE_VERSION");
				onFirmwareVersionReaded(firmwareVersion);
			} else if ("com.jaltatec.blesports.BROADCAST_BOND_STATE".equals(action)) {
				boolean isBonded = intent.getBooleanExtra(
						"com.jaltatec.blesports.EXTRA_IS_BONDED", false);
				onBondStateChanged(isBonded);
			} else if ("com.jaltatec.blesports.BROADCAST_CONNECT_STATE".equals(action)) {
				boolean isConnected = intent.getBooleanExtra(
						"com.jaltatec.blesports.EXTRA_IS_CONNECTED", false);
				// Only a disconnect redraws the firmware row here; because the extra defaults to
				// false, a connect-state broadcast without it is read as a disconnect.
				if (!isConnected) {
					initFirmwareVersion();
				}
			}
		}
	};

	/**
	 * The flag is ignored; the row is redrawn from SettingConfig instead.
	 */
	private void onBondStateChanged(boolean isBonded) {
		initUnbindDevice();
	}

	/**
	 * The received version is ignored; initFirmwareVersion reads it from the application.
	 */
	private void onFirmwareVersionReaded(String firmwareVersion) {
		initFirmwareVersion();
	}

	@Override
	public void onDeviceSelected(ScannerFragment.DeviceInfo device) {
		// Ends the unbind flow, then has the main activity connect by the picked address and name.
		BleSportsApplication.getInstance().setUnbinding(false);
		// 连接该设备
		BleSportsApplication.getInstance().getMainActivity().connect(device.address, device.name);
	}

	@Override
	public void onDialogCanceled() {
		L.c();
		// The dialog's own button also lands here when pressed during a scan, since it cancels the
		// dialog, so the flag is cleared in that case too.
		BleSportsApplication.getInstance().setUnbinding(false);
		// 不管有没有成功连接设备，此处都要重新连接
		BleScanner.getInstance(this).scanOrConnect();
	}
}
