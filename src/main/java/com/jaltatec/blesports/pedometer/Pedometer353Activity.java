/*
 * Shows one day's pedometer summary: the step count, progress toward the configured daily target,
 * and a grid of derived statistics. The user moves between dates by swiping, with the today
 * button, or through a list picker. Every date change goes through doDate, which stores
 * selectDate, updates the calendar bar, then calls updateStepView; that method picks an entity and
 * passes it to refreshAll. Today's values are cached in todayEntity together with todayEntityDate,
 * filled either from TrackTodayBiz storage or from BROADCAST_353_TODAY local broadcasts, and
 * written back by saveOnlineData on onStop. Other days are read from storage each time into
 * otherdayEntity.
 */
package com.jaltatec.blesports.pedometer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.BluetoothIntf;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.db.TrackTodayEntity;
import com.jaltatec.blesports.gps.GoogleMapFragmentBase;
import com.jaltatec.blesports.gps.alp.AlpUtil;
import com.jaltatec.blesports.gps.track.TrackBiz;
import com.jaltatec.blesports.gps.track.TrackHeadSmall;
import com.jaltatec.blesports.phone.NotificationUtil;
import com.jaltatec.blesports.phone.PhoneReceiver;
import com.jaltatec.blesports.setting.ParameterVO;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.Formula;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Satisfies BluetoothIntf by forwarding connect to startAndBindBleService and disconnect to
 * disconnectDevice.
 */
public class Pedometer353Activity extends TitleBarActivity implements BluetoothIntf {
    public static final String TAG = "Pedometer353Activity";
    private static final String DONT_REMIND = "DONT_REMIND";
    /**
     * Request code passed to startActivityForResult in onCalendarBtnClicked and matched again in
     * onActivityResult.
     */
    private static final int REQ_PEDOMETER353_LIST = 75;
	
    private TextView todayStepsTv;
    private TextView todayPercentTv;
    private TextView todayTargeTv;
    private ProgressBar todayProgress;
    private GridView mGridView;
	
    /**
     * Cached values for today, replaced by storage reads in updateStepView or by 353 broadcasts;
     * it stays null while today has neither.
     */
    private TrackEntity todayEntity;
    /**
     * Compat date string of the day todayEntity was built for; updateStepView compares it with the
     * current day to detect a day change.
     */
    private String todayEntityDate;
    /**
     * Entity for the last non-today date shown; always non-null after such a date is loaded.
     */
    private TrackEntity otherdayEntity;
    /**
     * Date currently displayed; onResume, onSyncSucceed, onParamterChanged and buildSharedText all
     * read it.
     */
    private Date selectDate;
    /**
     * Grid item descriptions keyed by item id, parsed once in initGrid and walked by position in
     * generatefilteredGridData.
     */
    private SparseArray<String> itemDescs;
    
    PhoneReceiver phoneReceiver = new PhoneReceiver();
    /**
     * Set true by clean and passed to the two-argument onConnectStateChanged, so connection
     * changes after the user confirms exit are reported with that flag.
     */
    private boolean isExitingApp;
    /**
     * One list object reused for every grid refresh; it is cleared and refilled rather than
     * reallocated.
     */
    private List<HashMap<String, Object>> filteredGridData;	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	L.c();
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
        setContentView(R.layout.pedometer_353);
        // init ends with doDate for the current date, so selectDate has a value before onResume
        // passes it to updateStepView.
        init();
        registerTransparentReceiver();
        registerPhoneReceiver();
        NotificationUtil.showSettingDialogIfNoPrivilege(this);
        // The service is bound here only if a BLE connection already exists; otherwise binding is
        // left to connect.
        if (BleSportsApplication.getInstance().isBleConnected()) {
			bindService();
        }
        
        BleSportsApplication.getInstance().setMainActivity(this);
		GoogleMapFragmentBase.initDomain();
        
        // download the alp file
        try {
            AlpUtil.downloadAlpFile(this);
        } catch (Exception e) {
            L.e(e);
        }
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy; phone-state and SMS actions are
     * received at the highest filter priority.
     */
    private void registerPhoneReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(phoneReceiver, filter);
    }

    private void unregisterPhoneReceiver() {
    	unregisterReceiver(phoneReceiver);
    }
	
    /**
     * findView and initGrid must run before doDate, because doDate writes into the text views,
     * progress bar, grid and filteredGridData.
     */
    private void init() {
        findView();
        initGrid();
        doDate(DateUtil.getCurrentDate());
    }

    /**
     * Called when the app comes to the foreground; a scan starts only while no device is
     * connected.
     */
    private void scanIfNeeded() {
        if (!BleSportsApplication.getInstance().isBleConnected()){
            super.startScan();
        }
    }
	
    private void findView() {
        todayStepsTv = (TextView) findViewById(R.id.tv_total_step_num);
        todayPercentTv = (TextView) findViewById(R.id.tv_percent_text);
        todayTargeTv = (TextView) findViewById(R.id.tv_today_target);
        todayProgress = (ProgressBar) findViewById(R.id.tv_percent);
        View view = findViewById(R.id.layout_pedometer);
        // The whole page layout and the grid share the same onTouchListener.
        view.setOnTouchListener(onTouchListener);
    }

    private void doNextDay() {
        // When today is already shown the date does not move; only a toast appears.
        if (DateUtil.isToday(selectDate)) {
            showIsLatestToast();
        } else {
            Date date = TrackTodayBiz.getInstance().getNextDataDate(selectDate);
            // A null result means no stored day lies after selectDate, so the view jumps to today.
            // Example: stored days are the 3rd and 5th, today is the 9th, and the 5th is shown, so
            // the next date is null and the 9th is displayed.
            if (date == null) {
                date = DateUtil.getCurrentDate();
            }
            doDate(date);
        }
    }

    private void doPreviousDay() {//向前一天
        Date date = TrackTodayBiz.getInstance().getPreviousDataDate(selectDate);
        // A null result means no stored day lies before selectDate, so the date stays unchanged.
        if (date == null) {
            showIsEarliestToast();
        } else {
            doDate(date);
        }
    }

    public void doDate(final Date date) {//跳去某一天
        if (L.isDebug) {
            Log.d(TAG, "doDate: date=" + DateUtil.formatDateString(date));
        }
        selectDate = date;
        updateCalendarBar(date);
        updateStepView(date);
    }
	
    /**
     * Copies the distance, calorie, step, area, activity time, speed, heart-rate and target fields
     * one by one; a null input gives null, which the views treat as no data.
     */
    private TrackEntity conver2TrackEntity(TrackTodayEntity todayEntity) {
    	TrackEntity entity;
    	if (todayEntity == null) {
    		entity = null;
    	}
    	else {
    		entity = new TrackEntity();
    		entity.setMeter(todayEntity.getMeter());
            entity.setKcal(todayEntity.getKcal());
            entity.setArea(todayEntity.getArea());
            entity.setStep(todayEntity.getStep());
            entity.setPerimeter(todayEntity.getPerimeter());
            entity.setActive_sec(todayEntity.getActive_sec());
            entity.setSpeed_avg(todayEntity.getSpeed_avg());
            entity.setSpeed_max(todayEntity.getSpeed_max());
            entity.setSpeed_min(todayEntity.getSpeed_min());
            entity.setV_speed_avg(todayEntity.getV_speed_avg());
            entity.setV_speed_max(todayEntity.getV_speed_max());
            entity.setV_speed_min(todayEntity.getV_speed_min());
            entity.setHrm_avg(todayEntity.getHrm_avg());
            entity.setHrm_max(todayEntity.getHrm_max());
            entity.setHrm_min(todayEntity.getHrm_min());
            entity.setTarget_kcal(todayEntity.getTarget_kcal());
            entity.setTarget_km(todayEntity.getTarget_km());
            entity.setTarget_minute(todayEntity.getTarget_minute());
            entity.setTarget_step(todayEntity.getTarget_step());
    	}
    	
    	return entity;
    }
    
    /**
     * Reverse of conver2TrackEntity for the same field set; the date, deleted, guid and sync
     * fields are filled in afterwards by saveOnlineData.
     */
    private TrackTodayEntity conver2TrackTodayEntity(TrackEntity trackEntity) {
    	TrackTodayEntity entity;
    	if (trackEntity == null) {
    		entity = null;
    	}
    	else {
    		entity = new TrackTodayEntity();
    		entity.setMeter(trackEntity.getMeter());
            entity.setKcal(trackEntity.getKcal());
            entity.setArea(trackEntity.getArea());
            entity.setStep(trackEntity.getStep());
            entity.setPerimeter(trackEntity.getPerimeter());
            entity.setActive_sec(trackEntity.getActive_sec());
            entity.setSpeed_avg(trackEntity.getSpeed_avg());
            entity.setSpeed_max(trackEntity.getSpeed_max());
            entity.setSpeed_min(trackEntity.getSpeed_min());
            entity.setV_speed_avg(trackEntity.getV_speed_avg());
            entity.setV_speed_max(trackEntity.getV_speed_max());
            entity.setV_speed_min(trackEntity.getV_speed_min());
            entity.setHrm_avg(trackEntity.getHrm_avg());
            entity.setHrm_max(trackEntity.getHrm_max());
            entity.setHrm_min(trackEntity.getHrm_min());
            entity.setTarget_kcal(trackEntity.getTarget_kcal());
            entity.setTarget_km(trackEntity.getTarget_km());
            entity.setTarget_minute(trackEntity.getTarget_minute());
            entity.setTarget_step(trackEntity.getTarget_step());
    	}
    	
    	return entity;   	
    }
    
    public void updateStepView(Date date) {// 刷新步数
        TrackEntity entity;
        if (DateUtil.isToday(date)) {//判断是不是今天
            // Today is read from the database only while todayEntity is null or belongs to an
            // earlier day. After that, the cached value and the 353 broadcasts keep it current.
            String todayDate = DateUtil.getCurrentCompatDateString();
            if(todayEntity == null || !todayDate.equals(todayEntityDate)){//todayEntity没有值
                TrackTodayEntity trackTodayEntity = TrackTodayBiz.getInstance().getTrackTodayDataByDate(date);//从数据库获取今天数据
                todayEntity = conver2TrackEntity(trackTodayEntity);
                todayEntityDate = todayDate;
            }
            entity = todayEntity;
        }
        else {
            TrackTodayEntity trackTodayEntity = TrackTodayBiz.getInstance().getTrackTodayDataByDate(date);
            // A missing row for a past day is replaced by a new empty TrackEntity, so the views
            // still receive an object. For today, a missing row leaves todayEntity null instead.
            if (trackTodayEntity != null) {
                otherdayEntity = conver2TrackEntity(trackTodayEntity);
            } else {
                otherdayEntity = new TrackEntity();
            }
            entity = otherdayEntity;
        }
        
        // Both branches end here with the entity that buildSharedText will later select by the
        // same today test.
        refreshAll(entity);     
    }
	
	/**
	 * The header and the grid are always refreshed from the same entity.
	 */
	private void refreshAll(TrackEntity entity) {
	    updateTodayView(entity);
	    refreshGridView(entity);
	}

    /**
     * calendarBtn and todayBtn are not declared in this class, so they come from TitleBarActivity.
     * The today button is hidden while today itself is shown.
     */
    public void updateCalendarBar(Date date){//更新日期
        calendarBtn.setText(DateUtil.formatDateString(date));
        if (DateUtil.isToday(date)) {
            todayBtn.setVisibility(View.INVISIBLE);
        } else {
            todayBtn.setVisibility(View.VISIBLE);
        }        
    }
    
    private void updateTodayView(TrackEntity entity) {
        L.c();
        // The target text depends only on settings, so it is refreshed even when entity is null.
        // The step and percent views keep their old contents in that case.
        setTodayTargetTvValue();// 设置目标Tv
        if (entity != null) {
            setTodayStepsTvValue(entity.getStep());// 设置步数值
        	updateTargetPercentView(entity);
        }     
    }
    
    private void saveOnlineData() {
    	L.c();
    	// Runs on every onStop and through saveTodayOnlineData. Nothing is saved until todayEntity
    	// has a value. Each save gets a fresh guid and the date the cached values belong to.
    	if (todayEntity != null) {
    		TrackTodayEntity entity = conver2TrackTodayEntity(todayEntity);
    		entity.setDate(todayEntityDate);
    		if (L.isDebug) {
    			L.i("saveOnlineData: today entity not null, date=" + entity.getDate());
    		}
    		
            entity.setDeleted(0);
            entity.setGuid(Guid.genCompatGuid());
            entity.setSync_status(1);
            TrackTodayBiz.getInstance().saveTrackTodayData(entity);
    	}
    }

    private void setTodayStepsTvValue(int todayStep) {
        // Zero-padded to at least five digits: 42 shows as 00042, while 123456 keeps all six
        // digits.
        todayStepsTv.setText(String.format("%1$05d", todayStep));
    }

    private void setTodayPercentTvValue(double percent) {
        todayPercentTv.setText(getString(R.string.percent_text, percent));
    }

    /**
     * 设置当前完成
     */
    private void updateTargetPercentView(TrackEntity entity) {
        // Distance is converted to kilometres or miles by TrackBiz before Formula weighs it
        // together with steps, kcal and active seconds.
        float kmOrMile = TrackBiz.getInstance().getKmOrMile(entity);
        double percent = Formula.getTargetPercent(
        		entity.getStep()
                , entity.getKcal()
                , kmOrMile
                , entity.getActive_sec());
        if (L.isDebug) {
            L.d("target percent=" + percent);
        }
        // Formula returns a fraction. With 0.25 the text receives 25.0, and a bar with max 100
        // gets progress 25; ProgressBar clamps any value above its max.
        setTodayPercentTvValue(percent * 100);
        todayProgress.setProgress((int) (todayProgress.getMax() * percent));
    }

    /**
     * 设置今日目标的值
     */
    private void setTodayTargetTvValue() {
        // An unknown target type leaves the value at 0 and the unit empty, so the text still
        // formats.
        int targetValue = 0;
        String unit = "";
        switch (SettingConfig.getTargetType()) {
            case SettingConfig.TARGET_TYPE_CALORIES://目标是卡路里
                targetValue = SettingConfig.getTargetKcal();
                unit = getString(R.string.kcal);
                break;
            case SettingConfig.TARGET_TYPE_DISTANCE://目标是距离
                targetValue = SettingConfig.getTargetDistance();
                // The distance unit follows the metric setting: km when metric, mi otherwise.
                if (SettingConfig.isMetric()) {
                    unit = getString(R.string.km);
                }
                else unit = getString(R.string.mi);
                break;
            case SettingConfig.TARGET_TYPE_PACE://目标是步数
                targetValue = SettingConfig.getTargetPace();
                unit = getString(R.string.pace);
                break;
            case SettingConfig.TARGET_TYPE_MINUTE://目标是时间值
                targetValue = SettingConfig.getTargetMinute();
                unit = getString(R.string.minute);
                break;
            default:
                break;
        }
        todayTargeTv.setText(getString(R.string.today_target,//设置目标的text
                targetValue, unit));
    }

    @Override
    public void onStart() {
    	L.c();
        super.onStart();
    }
	
    @Override
    public void onResume() {
        L.c();
        super.onResume();
        // Reloads the selected day on every resume. For today, the cached todayEntity is kept
        // unless it is null or from an earlier day.
        updateStepView(selectDate);
        // The parameter receiver is live only between onResume and onPause, where it is
        // unregistered again.
        registerParameterReceiver();
    }
    
    private final BroadcastReceiver parameterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {        	
            String action = intent.getAction();
            if (L.isDebug) {
				Log.d(TAG, "onReceive,action=" + action);
			}
            
            // All three page-change actions are handled the same way, with the ParameterVO taken
            // from the extra.
            if ("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED".equals(action)
            		|| "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE1_CHANGED".equals(action)
            		|| "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED".equals(action)) {
                ParameterVO param = (ParameterVO) intent
                        .getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
                onParamterChanged(param);
            }
        }
    };
    
    private void registerParameterReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED");
        filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE1_CHANGED");
        filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(parameterReceiver, filter);
    }     
    
    private void unregisterParameterReceiver() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(parameterReceiver);
	}    
    
    /**
     * Registered in onCreate and removed in onDestroy, so these broadcasts still arrive while the
     * activity is stopped, unlike parameter changes.
     */
    private void registerTransparentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_353_TODAY");
        filter.addAction("BROADCAST_MAIN_PAGE_SHOULD_CHANGE");
        filter.addAction("com.jaltatec.libraray.deviceFound");
		LocalBroadcastManager.getInstance(this).registerReceiver(transparentReceiver, filter);
    }     
    
    private void unregisterTransparentReceiver() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(transparentReceiver);
	}
    
    private final BroadcastReceiver transparentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {     	
            String action = intent.getAction();
            if (L.isDebug) {
				Log.d(TAG, "onReceive,action=" + action);
			}
            
            // Each action is routed to its own handler: 353 today data, a main-page switch, or a
            // found BLE device.
            if ("BROADCAST_353_TODAY".equals(action)) {
            	TrackHeadSmall head = (TrackHeadSmall) intent
                        .getSerializableExtra("EXTRA_353_TODAY_HEAD");
                on353TodayChanged(head);
            } else if ("BROADCAST_MAIN_PAGE_SHOULD_CHANGE".equals(action)) {
            	changeMainPage();            	
            } else if ("com.jaltatec.libraray.deviceFound".equals(action)) {
                onDeviceFound(intent);
            }
        }
    };    
    
    private void changeMainPage() {
		Intent intent = new Intent(this, PedometerActivity.class);
		// CLEAR_TASK together with NEW_TASK starts PedometerActivity as the root of a fresh task,
		// removing this activity and everything else in the current task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);    	
    }
    
    private void on353TodayChanged(TrackHeadSmall headSmall) { //接收到广播
    	if (L.isDebug) {
			L.d("on353TodayChanged start=" + headSmall.getCompatStartDateTime());
		}
    	
    	// The broadcast replaces the cached today values wholesale and stamps them with the
    	// current day, so updateStepView will not re-read storage for today afterwards.
    	todayEntity = convert2TrackEntity(headSmall);
    	todayEntityDate = DateUtil.getCurrentCompatDateString();
		refreshAll(todayEntity);
    }
    
    private void onParamterChanged(ParameterVO param) {
    	if (L.isDebug) {
			L.d("onParamterChanged: height=" + param.getHeight() + ", weight=" + param.getWeight());
		}
    	
    	// Only the height and weight are logged; the selected day is reloaded so values shown
    	// through TrackBiz and Formula are drawn again.
    	updateStepView(selectDate);
    }

    @Override
    protected void onPause() {
    	L.c();
    	unregisterParameterReceiver();
        super.onPause();
    }

    @Override
    protected void onStop() {
    	L.c();
    	// The cached today values are saved before super.onStop, on every stop and not only on
    	// exit.
    	saveOnlineData();
        super.onStop(); 
    }

    @Override
    public void onDestroy() {   	
    	unregisterTransparentReceiver();
        unregisterPhoneReceiver();
    	// unbindService throws when the connection is not bound, which happens when bindService
    	// never ran; that exception is ignored here.
    	try{
	    	unbindService(mServiceConnection);	//解绑定
    	}
    	catch(Exception e){
    		//ignore
    	} 
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Exit asks for confirmation. Yes runs clean at once and finishes one second later through
        // mHandler; No just closes the dialog.
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.popup_title)
        .setMessage(R.string.popup_message)
        .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clean();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        })
        .setNegativeButton(R.string.popup_no, null)
        .show();
    }

    @Override
    protected void swipeToPreviousRecord() {
        // Swipe gestures map to moving to the previous or next stored day.
        doPreviousDay();
    }

    @Override
    protected void swipeToNextRecord() {
        doNextDay();
    }

    private void clean() {
        // The flag is set first so connection callbacks triggered by the cleanup and disconnect
        // below see that the app is exiting.
        isExitingApp = true;
        BleScanner.getInstance(this, false).stopScan();
        BleSportsApplication.getInstance().cleanUp();
        GoogleMapFragmentBase.cleanDomain();

        // disconnect bluetooth when exiting the app
        if (bleService != null) {
            if (L.isDebug) {
                L.i(" disconnecting....");
            }
            bleService.getBleManager().disconnect();
        }
    }

    @Override
    protected void doBluetoothStateOff() {
        if (L.isDebug) {
            L.w("phone's bluetooth state off");
        }
        // Turning the phone's Bluetooth off closes this screen.
        finish(); // finish the activity.
    }

    @Override
    protected void doBluetoothTurningOff() {
        if (L.isDebug) {
            L.i("phone's bluetooth is turning off");
        }
    }

    @Override
    protected void doBluetoothStateOn() {
        if (L.isDebug) {
            L.i("phone's bluetooth just turn on, restart ble scan");
        }
        // Any running scan is stopped before a new one starts.
        BleScanner.getInstance(this, false).stopScan();
        super.startScan();
    }

    @Override
    protected void doHomeKeyPressed() {
        // nothing to do.
    }

    @Override
    protected void onTodayBtnClicked() {
        // Goes through doDate like every other date change.
        doDate(DateUtil.getCurrentDate());
    }

    @Override
    protected void onSyncSucceed() {
        // Reloads the selected date after a sync. For today, updateStepView still keeps the cached
        // todayEntity while it belongs to today.
        doDate(selectDate);
    }

    @Override
    protected String buildSharedText() {
        TrackEntity entity;
        // The entity is chosen with the same today test that updateStepView uses, so it matches
        // what is on screen.
        if (DateUtil.isToday(selectDate)) {
            entity = todayEntity;
        }
        else {
            entity = otherdayEntity;
        }
        TrackBiz biz = TrackBiz.getInstance();              	
        String distanceUnit = getString(R.string.m);
        // Metres when metric, yards otherwise, matching the units TrackBiz.getDistance produces
        // for each setting.
        if(!SettingConfig.isMetric()){//false is imperial
            distanceUnit = getString(R.string.yard);
        }
		String distance = TrackBiz.getDistance(entity) + distanceUnit;
        String kcal = TrackBiz.getCalories(entity) + getString(R.string.kcal);
        // Takes the date and step count straight from the displayed views rather than from the
        // entity.
        return getString(R.string.share_msg_pedometer,
                calendarBtn.getText(), biz.getWorkoutTimeHHMMSS(entity),
                todayStepsTv.getText(), distance, kcal);
    }
    
    @Override
    protected void saveTodayOnlineData() {
        saveOnlineData();
    }

    protected void onAppEnterBackgound() {
        if (L.isDebug) {
            Log.e(TAG, "onAppEnterBackgound");
        }
        // Scanning stops in the background only while no device is connected.
        if (!BleSportsApplication.getInstance().isBleConnected()) {
            BleScanner.getInstance(this, false).stopScan();
        }
    }

    protected void onAppEnterForegound() {
        if (L.isDebug) {
            Log.e(TAG, "onAppEnterForegound");
        }
        scanIfNeeded();
    }

    public void initGrid() {
        mGridView = (GridView)this.findViewById(R.id.gridview_pedo);
        // A transparent selector removes the highlight drawn behind a pressed grid item.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT )); // 去除点击项的背景色
        mGridView.setOnTouchListener(onTouchListener);
        // itemDescs and filteredGridData are created once here; every refresh reuses them.
        itemDescs = ResourceUtil.parseStringArray(this, R.array.item_desc);  	
        filteredGridData = new ArrayList<HashMap<String, Object>>();
    }    
    
    private void generatefilteredGridData(TrackEntity entity){

        int unitId = R.array.item_unit;
        // The unit array follows the metric setting and is read by position, in step with
        // itemDescs.
        if (!SettingConfig.isMetric()) {
            unitId = R.array.item_unit_imperial;
        }

        SparseArray<String> itemUnits = ResourceUtil.parseStringArray(this, unitId);
        // This array lists the item positions to show; items whose position is absent are left out
        // of the grid.
        int[] filterIndexs = getResources().getIntArray(R.array.item_filter_pedometer);

        filteredGridData.clear();      
        for (int i=0; i<itemDescs.size(); i++) {
            // The filter is compared with the position i, while getItemValue receives the key
            // stored at that position. Example: a filter of {0, 14} keeps the first and fifteenth
            // descriptions.
            if (isInFilter(filterIndexs, i)) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(ITEM_VALUE, getItemValue(entity, itemDescs.keyAt(i)));
                map.put(ITEM_UNIT, itemUnits.valueAt(i));
                map.put(ITEM_DESC, itemDescs.valueAt(i));
                filteredGridData.add(map);
            }
        }

    }
    
    /**
     * Linear search returning true on the first match. An empty array gives false for every index,
     * which leaves the grid empty.
     */
    private boolean isInFilter(int[] filterIndexs, int index) {
        boolean result = false;

        for (int i=0; i<filterIndexs.length; i++) {
            if (filterIndexs[i] == index) {
                result = true;
                break;
            }
        }
        return result;
    }
     
    private String getItemValue(TrackEntity entity, int itemId) {
        String ret = "";
        // A null entity shows -- for every item, for example a day with no data for today.
        if (entity == null){
            ret = "--";
        }
        else {
            TrackBiz biz = TrackBiz.getInstance();
            // Most cases build a string by appending the value to an empty string. Cases 0, 13 and
            // 15 replace it entirely, and an unknown id leaves it empty.
            switch (itemId) {
                case 0:
                    ret = biz.getWorkoutTimeHHMMSS(entity);
                    break;
                case 1:
                    ret = ret + TrackBiz.getDistance(entity);
                    break;
                case 2:
                    ret = ret + TrackBiz.getCalories(entity);
                    break;
                case 3:
                    ret = ret + biz.getPace(entity);
                    break;
                case 4:
                    ret = ret + entity.getHrm_avg();
                    break;
                case 5:
                    ret = ret + entity.getHrm_max();
                    break;
                case 6:
                    ret = ret + entity.getHrm_min();
                    break;
                case 7:
                    ret = ret + biz.getAvgSpeed(entity);
                    break;
                case 8:
                    ret = ret + biz.getMaxSpeed(entity);
                    break;
                case 9:
                    ret = ret + biz.getMinSpeed(entity);
                    break;
                case 10:
                    ret = ret + biz.getVerticalAvgSpeed(entity);
                    break;
                case 11:
                    ret = ret + biz.getVerticalMaxSpeed(entity);
                    break;
                case 12:
                    ret = ret + biz.getVerticalMinSpeed(entity);
                    break;
                case 13:
                    ret = biz.getTime(entity);
                    break;
                case 14:
                    ret = ret + entity.getStep();
                    break;
                case 15:
                    // Locale.US fixes the decimal point to '.', so a zero altitude becomes 0.0 and
                    // the check below can match it.
                    ret = String.format(Locale.US, "%.1f", biz.getAverageAltitude(entity));
                    break;
                case 16:
                    ret = ret + biz.getAscent(entity);
                    break;
                case 17:
                    ret = ret + biz.getDescent(entity);
                    break;
                default:

                    break;
            }
            // Only the exact strings 0 and 0.0 become --. For example, 0 steps shows as --, while
            // a value formatted as 0.00 stays as it is.
            if (ret.equals("0") || ret.equals("0.0")){
                ret = "--";
            }
        }

        return ret;
    }

    /**
     * Map keys shared by generatefilteredGridData and the from array of the SimpleAdapter.
     */
    private static final String ITEM_VALUE = "ItemNum";
    private static final String ITEM_UNIT = "ItemUnit";
    private static final String ITEM_DESC = "ItemDesc";   
    
    
    private List<HashMap<String, Object>> filter(List<HashMap<String, Object>> data, int[] filterIndexs) {
    	List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
    	
    	for(int i=0; i<filterIndexs.length; i++) {
    		result.add(data.get(filterIndexs[i]));
    	}
    	
    	return result;
    }
    
    private void setGridAdapter(List<HashMap<String, Object>> data) {
        // A new adapter is built on each refresh. The three keys are bound in order to the number,
        // unit and description views of each grid item.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,
        		data,
                R.layout.pedometer353_grid_item,
                new String[]{ITEM_VALUE, ITEM_UNIT, ITEM_DESC},
                new int[]{R.id.item_num1,R.id.item_unit,R.id.item_desc});
        mGridView.setAdapter(simpleAdapter);
    }    
    
    
	private void refreshGridView(TrackEntity entity) {
		generatefilteredGridData(entity);
		setGridAdapter(filteredGridData);
	}
	
	/**
	 * Same field copy as conver2TrackEntity, but this one also sets the start time and the mode
	 * from the broadcast header.
	 */
	private TrackEntity convert2TrackEntity(TrackHeadSmall headSmall) {
		TrackEntity entity;
		if (headSmall == null) {
			entity = null;
		} else {
			entity = new TrackEntity();
	        entity.setMeter(headSmall.getMeter());
            entity.setKcal(headSmall.getKcal());
            entity.setStep(headSmall.getStep());
            entity.setArea(headSmall.getArea());
            entity.setStart(headSmall.getCompatStartDateTime());
            entity.setPerimeter(headSmall.getPerimeter());
            entity.setMode(headSmall.getMode());
            entity.setActive_sec(headSmall.getActiveSecond());
            entity.setSpeed_avg(headSmall.getSpeedAvg());
            entity.setSpeed_max(headSmall.getSpeedMax());
            entity.setSpeed_min(headSmall.getSpeedMin());
            entity.setV_speed_avg(headSmall.getVerticalSpeedAvg());
            entity.setV_speed_max(headSmall.getVerticalSpeedMax());
            entity.setV_speed_min(headSmall.getVerticalSpeedMin());
            entity.setHrm_avg(headSmall.getHrmAvg());
            entity.setHrm_max(headSmall.getHrmMax());
            entity.setHrm_min(headSmall.getHrmMin());
            entity.setTarget_kcal(headSmall.getTargetKcal());
            entity.setTarget_km(headSmall.getTargetKm());
            entity.setTarget_minute(headSmall.getTargetMinute());
            entity.setTarget_step(headSmall.getTargetStep());
		}
		
		return entity;
	}

    @Override
    protected void onConnectStateChanged(boolean isConnected) {
        // The base handling runs first, then the overload that also receives isExitingApp.
        super.onConnectStateChanged(isConnected);
        onConnectStateChanged(isConnected, isExitingApp);
    }

    @Override
    protected void onCalendarBtnClicked() { //切换日期
        // The picked date returns through onActivityResult with REQ_PEDOMETER353_LIST.
        Intent intent = new Intent(this, Pedometer353ListActivity.class);
        startActivityForResult(intent, REQ_PEDOMETER353_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (L.isDebug) {
            L.d("onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);
        }

        // Cancelled results are ignored. On success, the extra_date compat string is parsed and
        // shown through doDate.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_PEDOMETER353_LIST:
                    String compatDate = data.getStringExtra("extra_date");
                    doDate(DateUtil.parseCompatDateString(compatDate));
                    break;
                default:
                    break;
            }
        }
    }

	@Override
	public void connect(String address, String name) {
		startAndBindBleService(address, name);
	}

	@Override
	public void disconnect() {
		disconnectDevice();
	}
}
