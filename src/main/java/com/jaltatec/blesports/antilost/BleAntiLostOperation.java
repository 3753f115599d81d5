/*
 * Acts on both sides of the device alert protocol: it registers Immediate Alert and Link Loss
 * services on the local GATT server, handles alert levels written by the device, and writes alert
 * levels to the device to make it ring or stop. An incoming alert plays the default alarm ringtone
 * at full alarm volume for up to 60 seconds, shows TransparentActivity and announces the
 * finding-me state by local broadcast. While polling is on, it asks bleManager for signal strength
 * every 500 ms; onReadRssi averages each reading and raises the alarm once the average crosses the
 * near or far threshold. The constructor publishes itself for getInstance, so one must be built
 * before any static access.
 */
package com.jaltatec.blesports.antilost;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.util.TransparentActivity;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.StandardBleUUID;
import com.jaltatec.library.utils.zhy.L;

/**
 * Gatt server operation of Immediate Alert service and Link loss service
 * 
 */
public class BleAntiLostOperation {

	// Broadcasts: ACTION
	public static final String BROADCAST_FINDME_STATE = "com.jaltatec.blesports.BROADCAST_FINDME_STATE";
	// Extra data
	public static final String EXTRA_IS_FINDING_ME = "com.jaltatec.blesports.EXTRA_IS_FINDING_ME";

	private static final String TAG = "BleAntiLostOperation ";

	// Immediate alert service
	public static final int HIGH_ALERT = 2;
	public static final int NO_ALERT = 0;

	/**
	 * Set by the most recent constructor and cleared by destroy; getInstance throws while it is
	 * null.
	 */
	private static BleAntiLostOperation instance = null;
	private final Context mContext;
	private final BleGoogleManager bleManager;
	private Handler mHandler;
	/**
	 * Smoothed signal strength, starting at 0 and reset to 0 after each alarm.
	 */
	private int mRssi;

	private Ringtone mRingtoneAlarm;

	/**
	 * Posted by playAlarm so a ringing alarm stops on its own after a delay.
	 */
	private final Runnable stopAlarmTimer = new Runnable() {
		public void run() {
			stopAlarm();
		}
	};

	private final int rssiCount = 0;
	private final int[] rssiArray = new int[3];

	public BleAntiLostOperation(Context context, BleGoogleManager bleManager) {
		this.bleManager = bleManager;
		// Bound to the main looper, so the write, alarm timeout and polling callbacks all run on
		// the UI thread whatever thread calls in.
		mHandler = new Handler(context.getApplicationContext().getMainLooper());
		mContext = context;
		initializeAlarm();
		instance = this;
	}

	public void destroy() {
		instance = null;
	}

	public static BleAntiLostOperation getInstance() {
		if (instance == null) {
			throw new RuntimeException(
					"Misuse, initilize first.");
		}

		return instance;
	}

	/**
	 * call this Function when receiver an alert level
	 * 
	 * @param alertLevel
	 */
	public void onImmediateAlert(int alertLevel) {
		// Any level other than 0 counts as a find request, not only HIGH_ALERT; for example 1 also
		// starts the alarm.
		boolean isFindingMe = alertLevel != NO_ALERT;

		if (isFindingMe) {
			if (L.isDebug)
				Log.i(TAG, "[Gatt Server] Immediate alarm request received: ON");
			playAlarm();
			showAntiLostAlert();
		} else {
			if(L.isDebug)
				Log.i(TAG, "[Gatt Server] Immediate alarm request received: OFF");
			stopAlarm();
			// Closes the alert screen when silencing, if one is open.
			TransparentActivity alert = TransparentActivity.getInstance();
			if(alert != null){
				alert.closeSelf();;
			}
		}

		// The flag is stored before the broadcast, so a receiver reading BleSportsApplication sees
		// the new state.
		BleSportsApplication.getInstance().setFindingMe(isFindingMe);
		sendFindMeBroadcast(mContext, isFindingMe);
	}
	
	/**
	 * send Finding me state broadcast
	 * 
	 * @param isFindingMe
	 */
	private static void sendFindMeBroadcast(Context context, boolean isFindingMe){
		if (L.isDebug) Log.d(TAG,"sendFindMeBroadcast:");
		Intent intent = new Intent(BROADCAST_FINDME_STATE);
		intent.putExtra(EXTRA_IS_FINDING_ME, isFindingMe);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Initialize alarm tone. The tone is selected from the list of default
	 * alarm sounds available on the Android device.
	 */
	private void initializeAlarm() {
		Uri alarmUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mRingtoneAlarm = RingtoneManager.getRingtone(mContext, alarmUri);

		// Plays on the alarm stream, so the volume playAlarm sets applies to it.
		mRingtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
	}

	public void writeLinklossAlertLevel() {
		// Posted to the main looper; writes HIGH_ALERT to the device's Link Loss alert level
		// through the write without the queue.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				byte[] data = new byte[1];
				data[0] = (byte) HIGH_ALERT;
				bleManager.writeCharacristicNoQueue(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,data,
						StandardBleUUID.LL_SERVICE_UUID,
						StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
			}
		});

	}


	/**
	 * Start alarm tone. If the alarm is already playing do nothing.
	 */
	public void playAlarm() {
		if (L.isDebug)
			Log.e(TAG, "playAlarm");
		// The guard keeps a second request from restarting the tone or pushing back its timeout.
		if (!mRingtoneAlarm.isPlaying()) {
			AudioManager am = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM,
					am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			mRingtoneAlarm.play();
			mHandler.removeCallbacks(stopAlarmTimer);
			// Any earlier timeout is removed first, so exactly one stop is pending, 60000 ms (60
			// s) after this start.
			mHandler.postDelayed(stopAlarmTimer, 60000);
		}
	}

	/**
	 * Stop alarm tone. If the alarm is not playing do nothing.
	 */
	public void stopAlarm() {
		if (L.isDebug){
			L.e(TAG, "stopAlarm");
		}

		if (mRingtoneAlarm.isPlaying()) {
			mRingtoneAlarm.stop();
			// A stop before the timeout also cancels the pending timeout.
			mHandler.removeCallbacks(stopAlarmTimer);
		}
	}

	/**
	 * Add Immediate Alert Service in the connected GATT Server
	 */
	public void addImmediateAlertService() {
		if (L.isDebug)
			L.i("[Gatt Server] addImmediateAlertService....");
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
				StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);

		// Starts at HIGH_ALERT as a one-byte unsigned value at offset 0.
		characteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

		BluetoothGattService service = new BluetoothGattService(
				StandardBleUUID.IA_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);

		service.addCharacteristic(characteristic);

		// Write-without-response only, so the device can change the level here but cannot read it
		// back.
		bleManager.addService(service);
	}

	/**
	 * Add Link Loss service to the connected GATT Server
	 */
	public void addLinklossService() {
		if (L.isDebug)
			L.i("[Gatt Server] addLinklossService....");
		// Unlike the Immediate Alert characteristic, this one allows reads and acknowledged
		// writes; it reuses the alert level UUID inside the Link Loss service.
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
				StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ
				| BluetoothGattCharacteristic.PERMISSION_WRITE);

		characteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

		BluetoothGattService service = new BluetoothGattService(
				StandardBleUUID.LL_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);

		service.addCharacteristic(characteristic);

		bleManager.addService(service);
	}
	
	/**
	 * find or silent pedometer by call this function
	 * @param isFind
	 */
	public void findOrSilentPedometer(boolean isFind){
		if (isFind){
			findPedometer();
		} else {
			silentPedometer();
		}
	}

	public void findPedometer() {
		byte[] data = new byte[1];
		data[0] = (byte) HIGH_ALERT;
		// Writes 2 to the device's Immediate Alert level without waiting for a response; the local
		// finding flag is left for the caller to set.
		bleManager.writeCharacristic(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,data, StandardBleUUID.IA_SERVICE_UUID,
				StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
	}

	public void silentPedometer() {
		byte[] data = new byte[1];
		data[0] = (byte) NO_ALERT;
		bleManager.writeCharacristic(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,data, StandardBleUUID.IA_SERVICE_UUID,
				StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
		
		// Silencing the device also stops any local alarm and clears the finding flag, so both
		// ends end up quiet.
		stopAlarm();
		BleSportsApplication.getInstance().setFindingMe(false);
	}

	/**
	 * called when a signal value is read; smooths it and raises the
	 * anti-lost alarm when it drops below the configured distance threshold
	 * 
	 * @param rssi
	 */
	public void onReadRssi(int rssi) {
		// Weighted average, new reading weight 1/8, with integer division truncating toward zero:
		// from mRssi -80 and reading -100, (-560 - 100) / 8 = -82.
		mRssi = (mRssi * 7 + rssi) / 8;

		if (L.isDebug) L.i(TAG, "onReadRssi: mRssi=" + mRssi);

		if (AntiLostConfig.isAntiLostAlarmOn()) {
			// Thresholds: far alarms below -89, near below -79, so near alarms at a stronger
			// signal. For example, -82 triggers near but not far.
			if ((AntiLostConfig.isAlarmDistanceFar() && mRssi < -89)
					|| (!AntiLostConfig.isAlarmDistanceFar() && mRssi < -79)) {
				findPedometer();
				playAlarm();
				showAntiLostAlert();
				
				// Resetting to 0 means the average must fall again over several readings before
				// the alarm can re-fire; from 0, a steady -100 gives -12 after one reading.
				mRssi = 0;
			}
		}
	}


	/**
	 * start or stop timer for read signal value
	 * 
	 * @param isStart
	 */
	public void startOrStopReadRssi(boolean isStart) {
		if (isStart)
			startReadRssi();
		else
			stopReadRssi();
	}

	/**
	 * start timer for read signal value
	 */
	public void startReadRssi() {
		// First read comes after 500 ms; rssiTimer then reposts itself, and stopReadRssi removes
		// every pending post, ending the chain.
		mHandler.postDelayed(rssiTimer, 500);
	}

	/**
	 * stop timer for read signal value
	 */
	public void stopReadRssi() {
		mHandler.removeCallbacks(rssiTimer);
	}

	private final Runnable rssiTimer = new Runnable() {
		@Override
		public void run() {
			bleManager.readRssi();
			// Reposting after each read keeps polling every 500 ms until removed.
			mHandler.postDelayed(this, 500);
		}
	};
	
	public void showAntiLostAlert(){
		// Skips launching when the alert screen is already up, so repeated alarms do not stack
		// screens.
		if(TransparentActivity.isShowing){
			return;
		}
		Intent intent = new Intent(mContext, TransparentActivity.class);
		// NEW_TASK is required to start an activity from a non-Activity context, which mContext
		// may be.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(TransparentActivity.FLAG, TransparentActivity.FLAG_STOP_ALARM);
		mContext.startActivity(intent);
	}
}
