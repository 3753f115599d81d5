/*
 * Shows the settings screen: the distance unit, the HRM minute and interval values, the connected
 * device's name, and buttons that open further setting screens. Displayed values come from
 * SettingConfig. The minute and interval are edited in SetWheelActivity, which is launched with
 * the wheel type as both the extra and the request code, so onActivityResult can save the returned
 * number. The unit is toggled in place, and some changes are also written to the device through
 * BlePedoOperation while connected. While the screen is resumed, a local broadcast receiver
 * refreshes the unit on parameter page changes and the device name on connection changes.
 */
package com.jaltatec.blesports.setting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.library.utils.CrashHandler;

public class SettingActivity extends BackTitleBarActivity{

	private static final String TAG = "SettingActivity ";
	private TextView metricTV;
	private TextView imperalTV;
	private TextView minuteTv;
	private TextView intervalTv;
	private TextView intervalUnitTv;
	private TextView deviceNameTv;
	private View hrmView;
	private View hrmTimerView;
	private View targetOnceView;
	private View bikeView;
	
	/**
	 * Unit shown on screen, as read from SettingConfig by initUnit and flipped by
	 * toggleSelectedUnit.
	 */
	private int selectedUnit;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		CrashHandler.getInstance().init(this);
		init();
	}
	
	private void init(){
		setTitleString(R.string.tv_setting);
		// findView has to run first, since every later step writes to the views it looks up.
		// initFor199_3xx_4xx runs after initFor353, so its visibility changes win wherever both
		// apply.
		findView();
		initUnit();
		initHrmMinute();
		initHrmInterval();
		initDeviceName();
		initFor353();
		initFor199_3xx_4xx();
	}
	
	private void initFor353(){
		if(SettingConfig.isDevice353()){
			hrmView.setVisibility(View.GONE);
			bikeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initFor199_3xx_4xx(){
		if(!SettingConfig.isDevice199())
			return;
		// NO_HRM hides both the minute row and the interval row. UV and DYNAMIC_HRM also reveal
		// the target-once row and then fall into TIMER_HRM, which swaps the minute row for the
		// interval row. Any other value leaves visibility as it was.
		switch(SettingConfig.getFirmware199()){
		case NO_HRM:
			hrmView.setVisibility(View.GONE);
			hrmTimerView.setVisibility(View.GONE);
			break;
		case UV:
		case DYNAMIC_HRM:
			targetOnceView.setVisibility(View.VISIBLE);
			// fall through
		case TIMER_HRM:
			hrmView.setVisibility(View.GONE);
			hrmTimerView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void initDeviceName(){
		// The name is shown only when connected and a connected device is returned; otherwise the
		// text keeps whatever it showed before.
		BleSportsApplication application = BleSportsApplication.getInstance();
		if(application.isBleConnected()){
			BluetoothDevice device = BlePedoOperation.getInstance().getBleManager().getConnectedDevice();
			if(device != null)
				deviceNameTv.setText(device.getName());
		}
	}
	
	private void initHrmMinute(){
		minuteTv.setText(""+SettingConfig.getHrmMinute());
	}
	
	private void initHrmInterval(){
		int interval = SettingConfig.getHrmInterval();
		// The tag keeps the raw number as a string because the text may be the closed label, and
		// doHrmInterval sends the tag rather than the text. A value of 0 shows closed and makes
		// the unit label INVISIBLE, which keeps its space in the layout.
		intervalTv.setTag(""+interval);
		if(interval == 0){
			intervalTv.setText(R.string.closed);
			intervalUnitTv.setVisibility(View.INVISIBLE);
		}else{
			intervalTv.setText(""+interval);
			intervalUnitTv.setVisibility(View.VISIBLE);
		}
	}
	
	private void initUnit(){
		selectedUnit = SettingConfig.getUnit();
		Log.d(TAG, "initUnit(): selectedUnit=" + selectedUnit);
		setUnitView(selectedUnit);
	}
	
	private void findView(){
		metricTV = (TextView)findViewById(R.id.tv_metric);
		imperalTV = (TextView)findViewById(R.id.tv_imperal);
		minuteTv = (TextView)findViewById(R.id.tv_minute_value);
		intervalTv = (TextView)findViewById(R.id.tv_interval_value);
		intervalUnitTv = (TextView)findViewById(R.id.tv_unit_minute);
		deviceNameTv = (TextView)findViewById(R.id.tv_device_name);
		hrmView = findViewById(R.id.btn_setting_minute);
		hrmTimerView = findViewById(R.id.btn_setting_interval);
		targetOnceView = findViewById(R.id.btn_setting_taget_once);
		bikeView = findViewById(R.id.btn_setting_bike);
	}
	
	private void setUnitView(int unit){
		// Shows exactly one of the two unit labels; any other value changes nothing.
		switch(unit){
		case SettingConfig.UNIT_METRIC:
			metricTV.setVisibility(View.VISIBLE);
			imperalTV.setVisibility(View.GONE);
			break;
		case SettingConfig.UNIT_IMPERAL:
			metricTV.setVisibility(View.GONE);
			imperalTV.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	public void onClick(View view){
		switch(view.getId()){
		case R.id.btn_setting_phisical:
			doPhisicalSetting();
			break;
		case R.id.btn_setting_bike:
			doBikeSetting();
			break;
		case R.id.btn_setting_taget:
			doTagetSetting();
			break;
		case R.id.btn_setting_taget_once:
			doTagetOnceSetting();
			break;	
		case R.id.btn_setting_system:
			doUnitSetting();
			break;
		case R.id.btn_setting_minute:
			doHrmMinute();
			break;
		case R.id.btn_setting_interval:
			doHrmInterval();
			break;
		case R.id.btn_setting_device_name:
			doDeviceName();
			break;
		}
	}
	
	private void doDeviceName(){
		BleSportsApplication application = BleSportsApplication.getInstance();
		// Editing needs a live connection; otherwise a toast asks the user to connect first. The
		// current name is used as the field's hint.
		if(!application.isBleConnected()){
			Toast.makeText(this, R.string.connect_pedometer_first, Toast.LENGTH_SHORT).show();
			return;
		}
		final EditText deviceNameEt = new EditText(this);
		deviceNameEt.setHint(deviceNameTv.getText());
		new AlertDialog.Builder(this).setTitle(R.string.device_name)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(deviceNameEt)
			.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {  
		                
		            @Override  
		            public void onClick(DialogInterface dialog, int which) { 
		                String name = deviceNameEt.getEditableText().toString();
		                // The name returned by writeCmdOfChangeName, not the typed text, is what
		                // gets shown and saved as the paired device name.
		                String retName = BlePedoOperation.getInstance().writeCmdOfChangeName(name);
		                deviceNameTv.setText(retName);
		                SettingConfig.savePairedDeviceName(retName);
		            }
		        })
	        .setNegativeButton(R.string.popup_cancel, null).show();
	}

	private void doHrmMinute(){
		Intent intent = new Intent(this, SetWheelActivity.class);
		intent.putExtra("extra_wheel_type", SettingConfig.WHEEL_HRM_MINUTE);
		intent.putExtra("extra_wheel_value", minuteTv.getText());
		// The request code equals the wheel type, so onActivityResult can switch on the same
		// SettingConfig constants.
		startActivityForResult(intent, SettingConfig.WHEEL_HRM_MINUTE);
	}
	
	private void doHrmInterval(){
		Intent intent = new Intent(this, SetWheelActivity.class);
		intent.putExtra("extra_wheel_type", SettingConfig.WHEEL_HRM_TIMER);
		// Sends the numeric tag set by initHrmInterval, so 0 arrives as "0" and SetWheelActivity
		// turns it into the closed label.
		intent.putExtra("extra_wheel_value", (String)intervalTv.getTag());
		startActivityForResult(intent, SettingConfig.WHEEL_HRM_TIMER);
	}
	
	private void doTagetSetting(){
		Intent intent = new Intent(this, SetTargetActivity.class);
		startActivity(intent);
	}
	
	private void doTagetOnceSetting(){
		Intent intent = new Intent(this, SetTargetOnceActivity.class);
		startActivity(intent);
	}
	
	private void doUnitSetting(){
		// Flips the unit, updates the labels and saves it, then pushes parameter page 1 to the
		// device only while connected. When offline, the saved value stays local.
		toggleSelectedUnit();
		setUnitView(selectedUnit);
		SettingConfig.saveUnit(selectedUnit);
		if(BleSportsApplication.getInstance().isBleConnected()){
			BlePedoOperation.getInstance().saveParameterPage1ToDevice();
		}
	}
	
	/** Toggles between metric (0) and imperial (1). */
	private void toggleSelectedUnit(){
		// Any value other than UNIT_METRIC becomes UNIT_METRIC.
		if(selectedUnit == SettingConfig.UNIT_METRIC)
			selectedUnit = SettingConfig.UNIT_IMPERAL;
		else
			selectedUnit = SettingConfig.UNIT_METRIC;
	}

	private void doPhisicalSetting(){
		Intent intent = new Intent(this, SetPhisicalActivity.class);
		startActivity(intent);
	}
	
	private void doBikeSetting(){
		Intent intent = new Intent(this, SetBikeActivity.class);
		startActivity(intent);
	}
	
	@Override
    public void onResume(){
		super.onResume();
		// Re-reads the unit each time the screen returns, because the receiver is registered only
		// while resumed and broadcasts sent in the meantime are not seen here.
		initUnit();
		registerReceiver();
	}
	
	@Override
    protected void onPause(){
		// Pairs with the registration in onResume, so the receiver is held only while the screen
		// is in front.
		unregisterReceiver();
		super.onPause();
	}
    
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED");
		filter.addAction("com.jaltatec.blesports.BROADCAST_CONNECT_STATE");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}
	
	private void unregisterReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	
	/**
	 * The same instance is passed to both register and unregister, which LocalBroadcastManager
	 * needs in order to match them.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive,action=" + action);
			if("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED".equals(action)){
				// The parameter object is read, but onParamterChanged only re-reads the unit from
				// SettingConfig.
				ParameterVO param = (ParameterVO)intent.getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
				onParamterChanged(param);
			}else if("com.jaltatec.blesports.BROADCAST_CONNECT_STATE".equals(action)){
				// A missing flag counts as disconnected.
				boolean isConnected = intent.getBooleanExtra("com.jaltatec.blesports.EXTRA_IS_CONNECTED", false);
				onConnectStateChanged(isConnected);
			}
		}
	};
	
	private void onConnectStateChanged(boolean isConnected){
		// A reconnect re-reads the name from the connected device; a disconnect shows the na
		// string.
		if(isConnected){
			initDeviceName();
		}else{
			deviceNameTv.setText(this.getString(R.string.na));
		}
	}
	
	private void onParamterChanged(ParameterVO param){
		initUnit();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled edits change nothing. The returned string must parse as an integer, which
		// holds for the interval because SetWheelActivity turns closed back into "0".
		if(resultCode != RESULT_OK)
			return;
		String str;
		switch(requestCode){
		case SettingConfig.WHEEL_HRM_MINUTE:
			str = data.getStringExtra("extra_wheel_value");
			minuteTv.setText(str);
			// The minute is saved locally only; no device write follows.
			SettingConfig.saveHrmMinute(Integer.parseInt(str));
			break;
		case SettingConfig.WHEEL_HRM_TIMER:
			str = data.getStringExtra("extra_wheel_value");
			// The value is saved before initHrmInterval, which reloads the text and tag from
			// SettingConfig. It is then written to the device wherever saveParameter2Device199
			// allows.
			SettingConfig.saveHrmInterval(Integer.parseInt(str));
			initHrmInterval();
			saveParameter2Device199();
			break;
		}
	}
	
	private void saveParameter2Device199(){
		// Writes to the device only for a connected 199 device with TIMER_HRM, DYNAMIC_HRM or UV
		// firmware. Other firmware keeps the value locally only.
		if(!SettingConfig.isDevice199())
			return;
		if(!BleSportsApplication.getInstance().isBleConnected())
			return;
		switch(SettingConfig.getFirmware199()){
		case TIMER_HRM:
		case DYNAMIC_HRM:
		case UV:
			BlePedoOperation.getInstance().saveParameterPage1ToDevice();
		}
	}
	
	
	private void saveParameter2Device353(){
		// Writes parameter page 1 only for a connected 353 device.
		if(!SettingConfig.isDevice353())
			return;
		if(BleSportsApplication.getInstance().isBleConnected()){
			BlePedoOperation.getInstance().saveParameterPage1ToDevice();
		}
	}
}
