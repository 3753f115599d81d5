/*
 * Shows the anti-lost screen: a connect-first notice, three toggles (find me, anti-lost alarm
 * on/off, near/far alarm distance), and a way into the saved disconnected location. View
 * references are looked up once in onCreate. On every resume the visibility and labels are rebuilt
 * from the application's connection and finding-me flags and from AntiLostConfig. Taps go through
 * onClick into do* methods, each of which flips a stored setting, passes it to
 * BleAntiLostOperation and redraws the matching label. While resumed, a local broadcast receiver
 * keeps the screen in step with find-me and connection changes raised elsewhere.
 */
package com.jaltatec.blesports.antilost;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.CrashHandler;

public class AntiLostActivity extends Activity {
	private static final String TAG = "AntiLostActivity ";

	private TextView findMeTv;
	private TextView alarmOffTv;
	private TextView alarmOnTv;
	private TextView connectFirstTv;
	private View findmeBtn;
	private View antilostAlarmBtn;
	private View alarmDistanceBtn;
	private TextView farTv;
	private TextView nearTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anti_lost);
		CrashHandler.getInstance().init(this);

		// Only looks up views here, because onCreate runs before onResume and every field read by
		// initView must already be set.
		init();
	}

	private void init() {
		findView();
		
	}
	
	private void initView(){
		Log.i(TAG,"initView:");
		// The connect-first notice is the inverse of the buttons: visible only while disconnected,
		// when the three buttons below are hidden.
		initConnectFirstText();
		initFindmeBtn();
		initAntilostAlarmBtn();
		initAlarmDistanceBtn();
	}
	
	private void initConnectFirstText(){

		// Connection state is read fresh on each call rather than cached, so a resume or a
		// connection broadcast always shows the current state.
		boolean isConnected = BleSportsApplication.getInstance().isBleConnected();
		if (!isConnected){
			connectFirstTv.setVisibility(View.VISIBLE);
		} else {
			connectFirstTv.setVisibility(View.INVISIBLE);
		}
	
	}
	
	private void initFindmeBtn(){
		boolean isConnected = BleSportsApplication.getInstance().isBleConnected();
		if (!isConnected){
			findmeBtn.setVisibility(View.INVISIBLE);
		} else {
			findmeBtn.setVisibility(View.VISIBLE);
			// Label follows the application's finding-me flag, so it stays right after the device
			// changed state while this screen was away.
			setFindMeTv(BleSportsApplication.getInstance().isFindingMe());
		}
	}
	
	private void initAntilostAlarmBtn(){
		boolean isConnected = BleSportsApplication.getInstance().isBleConnected();
		if (!isConnected){
			antilostAlarmBtn.setVisibility(View.INVISIBLE);
		} else {
			antilostAlarmBtn.setVisibility(View.VISIBLE);
			setAntiLostAlarm(AntiLostConfig.isAntiLostAlarmOn());
		}	
	}
	
	private void initAlarmDistanceBtn(){
		boolean isConnected = BleSportsApplication.getInstance().isBleConnected();
		// Distance only matters while the alarm is on, so the button needs both a connection and
		// an enabled alarm; doAntiLostAlarm calls this again after each toggle.
		if (!isConnected || !AntiLostConfig.isAntiLostAlarmOn()){
			alarmDistanceBtn.setVisibility(View.INVISIBLE);
		} else {
			alarmDistanceBtn.setVisibility(View.VISIBLE);
			setAlarmDistance(AntiLostConfig.isAlarmDistanceFar());
		}	
	}

	private void findView(){
		findMeTv = (TextView) findViewById(R.id.findme);
		alarmOffTv = (TextView) findViewById(R.id.alert_off);
		alarmOnTv = (TextView) findViewById(R.id.alert_on);
		connectFirstTv = (TextView) findViewById(R.id.tv_connect_first);
		findmeBtn = findViewById(R.id.btn_findme);
		antilostAlarmBtn = findViewById(R.id.btn_antilost_alarm);
		farTv = (TextView) findViewById(R.id.switch_far);
		nearTv = (TextView) findViewById(R.id.switch_near);
		alarmDistanceBtn = findViewById(R.id.btn_antilost_distance);
	}


	/**
	 * Dispatches taps by view id; any unknown id is ignored.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setting_bar_menu_btn:
			this.finish();
			break;

		case R.id.btn_findme:
			doFindMe();
			break;

		case R.id.btn_antilost_alarm:
			doAntiLostAlarm();
			break;
			
		case R.id.btn_antilost_distance:
			doAlarmDistance();
			break;
		case R.id.btn_disconnected_location:
			doDisconnectedLocation();
			break;
		default:
			break;
		}
	}
	
	private void doDisconnectedLocation(){
		String value = AntiLostConfig.getTime();		
		// An empty saved time means no disconnected location has been recorded, so a toast is
		// shown instead of opening an empty screen.
		if (value.equals("")){
			Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
		} else {		
			Intent intent = new Intent(this,DisconnectedLocationActivity.class);
			startActivity(intent);
		}
	}

	private void doFindMe(){
		boolean isFinding;

		// Toggle: if the device is not being found, this tap starts finding; otherwise it
		// silences.
		if (!BleSportsApplication.getInstance().isFindingMe())
			isFinding = true;
		else
			isFinding = false;
		
		// The device is written first, then the label, then the application flag, so the next tap
		// reads the new state.
		BleAntiLostOperation.getInstance().findOrSilentPedometer(isFinding);
		setFindMeTv(isFinding);
		BleSportsApplication.getInstance().setFindingMe(isFinding);

	}
	
	/**
	 * true means the device is currently alerting, so the label offers silencing; false offers
	 * finding.
	 */
	private void setFindMeTv(boolean isFindingMe){
		if (isFindingMe){
			findMeTv.setText(getString(R.string.findme_silent));
		} else {
			findMeTv.setText(getString(R.string.findme_find));
			
		}
	}
	
	private void doAntiLostAlarm(){
		boolean turnOn;
		if (!AntiLostConfig.isAntiLostAlarmOn()){
			turnOn = true;
		} else {
			turnOn = false;
		}
		// The label, stored setting and signal polling all take the same new value; polling runs
		// only while the alarm is on.
		setAntiLostAlarm(turnOn);	
		AntiLostConfig.saveAntiLostAlarm(turnOn);
		BleAntiLostOperation.getInstance().startOrStopReadRssi(turnOn);
		// Re-evaluated because turning the alarm off must hide the distance button and turning it
		// on must show it.
		initAlarmDistanceBtn();
	}
	
	private void doAlarmDistance(){
		boolean setFar;
		if (!AntiLostConfig.isAlarmDistanceFar()){
			setFar = true;
		} else {
			setFar = false;
		}
		setAlarmDistance(setFar);
		AntiLostConfig.saveAlarmDistance(setFar);
	}
	
	/**
	 * Exactly one of the two labels is visible; GONE removes the other from layout rather than
	 * leaving a gap.
	 */
	private void setAntiLostAlarm(boolean isAlarmOn){
		if (isAlarmOn){
			alarmOffTv.setVisibility(View.GONE);
			alarmOnTv.setVisibility(View.VISIBLE);
		} else {
			alarmOffTv.setVisibility(View.VISIBLE);
			alarmOnTv.setVisibility(View.GONE);
		}	
	}
	
	private void setAlarmDistance(boolean isFar){
		if (isFar){
			nearTv.setVisibility(View.GONE);
			farTv.setVisibility(View.VISIBLE);
		} else {
			nearTv.setVisibility(View.VISIBLE);
			farTv.setVisibility(View.GONE);
		}	
	}


	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt here, not in onCreate, so changes made while the screen was paused or stopped
		// show on return.
		initView();
		registerFindmeReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume so the receiver never outlives the visible screen
		// or is registered twice.
		unregisterFindmeReceiver();
	}

	private void registerFindmeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BleAntiLostOperation.BROADCAST_FINDME_STATE);
		// This action string must match the one the connection code broadcasts, as there is no
		// shared constant for it here.
		filter.addAction("com.jaltatec.blesports.BROADCAST_CONNECT_STATE");
		LocalBroadcastManager.getInstance(this).registerReceiver(findmeReceiver,
				filter);
	}

	private void unregisterFindmeReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				findmeReceiver);
	}

	private final BroadcastReceiver findmeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive,action=" + action);

			if (BleAntiLostOperation.BROADCAST_FINDME_STATE.equals(action)) {
				boolean isFindingMe = intent.getBooleanExtra(
						BleAntiLostOperation.EXTRA_IS_FINDING_ME, false);
				onFindMeStateChanged(isFindingMe);

			} else if ("com.jaltatec.blesports.BROADCAST_CONNECT_STATE".equals(action)) {
				boolean isConnected = intent.getBooleanExtra(
						"com.jaltatec.blesports.EXTRA_IS_CONNECTED", false);
				onConnectStateChanged(isConnected);
			}
		}
	};

	
	private void onFindMeStateChanged(boolean isFindingMe){
		setFindMeTv(isFindingMe);
	}
	
	private void onConnectStateChanged(boolean isConnected){
		// A connection change can alter the visibility of every control, so the whole view is
		// rebuilt rather than one label.
		initView();
	}
}
