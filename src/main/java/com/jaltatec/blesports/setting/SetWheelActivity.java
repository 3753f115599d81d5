/*
 * Shows up to three scroll wheels in a full-width window pinned to the bottom of the screen, so
 * one setting value can be picked and returned as a string result. The caller passes the wheel
 * mode and the current value as intent extras. onCreate reads them, fills the wheels through the
 * overridden base-class hooks getContent, getWheel and getWheelCount, and seeds the selection with
 * setStringValue. Each mode keeps its own string format in both directions: birthday as
 * year-month-day, the interval with a closed label standing for 0, and the others as plain
 * integers. Tapping done converts the wheels back with getStringValue and finishes with RESULT_OK.
 */
package com.jaltatec.blesports.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.view.wheel.BaseWheelActivity;
import com.jaltatec.library.view.wheel.WheelView;

public class SetWheelActivity extends
		BaseWheelActivity{

	/**
	 * Number of wheel views held. The single-value modes use only wheel 0, and the birthday mode
	 * uses all three, with day, month and year at indexes 0, 1 and 2.
	 */
	private static final int WHEEL_COUNT = 3;
	private static final int WHEEL_INDEX_HRM_MINUTE = 0;
	private static final int WHEEL_INDEX_HRM_INTERVAL = 0;
	private static final int WHEEL_INDEX_AGE = 0;
	
	private static final int WHEEL_INDEX_DAY = 0;
	private static final int WHEEL_INDEX_MONTH = 1;
	private static final int WHEEL_INDEX_YEAR = 2;

	private final boolean scroll = false;
	

	private static final String TAG = "SetWheelActivity";
	
	private String currentValue;

	/**
	 * Filled by initView from the layout ids wheel_0 to wheel_2. getWheel indexes into it, so it
	 * must be filled before any wheel setup runs.
	 */
	private final WheelView[] wheels = new WheelView[WHEEL_COUNT];

	/**
	 * Mode chosen by the caller through extra_wheel_type. Every switch below dispatches on it.
	 */
	private int wheelType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wheel);
		init();
	}

	/**
	 * Order matters: the wheels must be looked up and the extras read before initWheel, because
	 * initWheel picks its branch from wheelType and seeds the wheels from currentValue.
	 */
	private void init(){
		initLayout();
		initView();
		initExtra();
		initWheel();
	}
	
	private void initLayout(){
		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;  
		lp.gravity = Gravity.BOTTOM;  
		getWindow().setAttributes(lp);
	}
	
	private void initWheel(){
		switch(wheelType){
		case SettingConfig.WHEEL_HRM_MINUTE:
			initHrmMinute();
			break;
		case SettingConfig.WHEEL_BIRTHDAY:
			initBirthday();
			break;
		case SettingConfig.WHEEL_AGE:
			initAge();
			break;
		case SettingConfig.WHEEL_HRM_TIMER:
			initHrmInterval();
			break;
		}
	}
	
	private void initExtra(){
		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent. No case matches -1, so initWheel configures
		// nothing and getStringValue returns null.
		wheelType = intent.getIntExtra("extra_wheel_type", -1);
		currentValue = intent.getStringExtra("extra_wheel_value");
		if(L.isDebug)
			L.d("initExtra: wheelType=" + wheelType + ", currentValue=" + currentValue);
	}
	
	private void initView(){
		wheels[0] = (WheelView)findViewById(R.id.wheel_0);
		wheels[1] = (WheelView)findViewById(R.id.wheel_1);
		wheels[2] = (WheelView)findViewById(R.id.wheel_2);
		if(L.isDebug)
			Log.d(TAG, String.format("wheels[0]=%s, wheels[1]=%s, wheels[2]=%s", wheels[0], wheels[1], wheels[2]));
	}
	
	private void initHrmMinute(){
		showWheel(0);
		setStringValue(currentValue);
	}
	
	private void initHrmInterval(){
		showWheel(0);
		setStringValue(currentValue);
	}
	
	private void initAge(){
		showWheel(0);
		setStringValue(currentValue);
	}
	
	/**
	 * The passed value must be in the year-month-day form that setWheelBirthdayValue splits.
	 */
	private void initBirthday(){
		showWheel(0, 1, 2);
		setLabel(R.string.year, WHEEL_INDEX_YEAR);
		setLabel(R.string.month, WHEEL_INDEX_MONTH);
		setLabel(R.string.day, WHEEL_INDEX_DAY);
		setStringValue(currentValue);
	}
	
	/**
	 * Keeps the day wheel's range in step with the chosen month. Once the year or month wheel
	 * stops, the day list is rebuilt from MIN_DAY up to DateUtil.getDays for the selected year and
	 * month. Other modes, and stops of the day wheel itself, leave the content alone, because the
	 * day range depends only on year and month.
	 */
	@Override
	public void onScrollingFinished(WheelView wheel) {
		if(wheelType != SettingConfig.WHEEL_BIRTHDAY)
			return;
		if(wheel == wheels[WHEEL_INDEX_DAY])
			return;
		int year = getIntValue(WHEEL_INDEX_YEAR);
		int month = getIntValue(WHEEL_INDEX_MONTH);
		int maxDays = DateUtil.getDays(year, month);
		String[] content = buildStringContent(SettingConfig.MIN_DAY, maxDays);
		setContent(content, WHEEL_INDEX_DAY);
	}

	/**
	 * get value in String.
	 * 	1. if hrm, return just the int string
	 *  2. if birthday, return a special format YYYY-MM-DD
	 */
	@Override
	protected String getStringValue(){
		switch(wheelType){
		case SettingConfig.WHEEL_BIRTHDAY:
			// Month and day are zero-padded to two digits, so month 3 and day 7 in year 1990 give
			// "1990-03-07". The year is used as the wheel shows it.
			String month = getStringValue(WHEEL_INDEX_MONTH);
			if(month.length() == 1)
				month = "0" + month;
			String day = getStringValue(WHEEL_INDEX_DAY);
			if(day.length() == 1)
				day = "0" + day;
			return getStringValue(WHEEL_INDEX_YEAR) + "-" + month + "-" + day;
		case SettingConfig.WHEEL_HRM_MINUTE:
			return getWheelHrmMinuteValue();
		case SettingConfig.WHEEL_AGE:
			return getWheelAgeValue();
		case SettingConfig.WHEEL_HRM_TIMER:
			return getWheelHrmIntervalValue();
		default:
			return null;
		}
	}

	private String getWheelHrmMinuteValue(){
		return getStringValue(WHEEL_INDEX_HRM_MINUTE);
	}
	
	private String getWheelHrmIntervalValue(){
		// Maps the closed label back to "0", undoing setWheelHrmIntervalValue, so the caller
		// receives a number string it can parse.
		String value = getStringValue(WHEEL_INDEX_HRM_INTERVAL);
		String closedStr = getString(R.string.closed);
		if(value.equals(closedStr))
			value = "0";
		return value;
	}
	
	
	private String getWheelAgeValue(){
		return getStringValue(WHEEL_INDEX_AGE);
	}
	
	/**
	 * Set value, usually, this value comes from the last setting
	 * 1. HRM: just the int, such as "75"
	 * 2. Birthday: YEAR-(M)M-(D)D
	 */
	@Override
	protected void setStringValue(String value){
		switch(wheelType){
		case SettingConfig.WHEEL_HRM_MINUTE:
			setWheelHrmMinuteValue(value);
			break;
		case SettingConfig.WHEEL_BIRTHDAY:
			setWheelBirthdayValue(value);
			break;
		case SettingConfig.WHEEL_AGE:
			setWheelAgeValue(value);
			break;
		case SettingConfig.WHEEL_HRM_TIMER:
			setWheelHrmIntervalValue(value);
			break;
		}
	}

	private void setWheelBirthdayValue(String value){
		// Expects exactly the year-month-day form: fewer than three parts, or an empty month or
		// day, makes the indexing below throw. Only one leading zero is stripped, so "1990-03-07"
		// selects year 1990, month 3 and day 7, which matches the unpadded entries built by
		// buildStringContent.
		String[] array = value.split("-");
		// (M)M --> M
		if(array[1].charAt(0) == '0')
			array[1] = array[1].substring(1);
		// (D)D --> D
		if(array[2].charAt(0) == '0')
			array[2] = array[2].substring(1);
		setStringValue(array[0], WHEEL_INDEX_YEAR, false);
		setStringValue(array[1], WHEEL_INDEX_MONTH, false);
		setStringValue(array[2], WHEEL_INDEX_DAY, false);
	}
	
	private void setWheelHrmMinuteValue(String value){
		// Accepts a decimal string and rounds it to a whole number before selecting. For example,
		// "75" stays "75", and "75.5" becomes "76" because %.0f rounds half up. A null or
		// non-numeric value throws.
		float fValue = Float.parseFloat(value);
		String strValue = String.format("%.0f", fValue);
		setStringValue(strValue, WHEEL_INDEX_HRM_MINUTE, false);
	}
	
	private void setWheelHrmIntervalValue(String value){
		// 0 is shown as the closed label, which is entry 0 of the interval content.
		if(value.equals("0")){
			value = getString(R.string.closed);
		}
		setStringValue(value, WHEEL_INDEX_HRM_INTERVAL, false);
	}
	
	private void setWheelAgeValue(String value){
		setStringValue(value, WHEEL_INDEX_AGE, false);
	}
	
	/**
	 * Supplies each wheel's entry list to the base class, by mode and wheel index. An unknown
	 * mode, or an index the mode doesn't use, gives null.
	 */
	@Override
	protected String[] getContent(int wheelIndex) {
		switch(wheelType){
		case SettingConfig.WHEEL_HRM_MINUTE:
			return getHrmMinuteContent(wheelIndex);
		case SettingConfig.WHEEL_HRM_TIMER:
			return getHrmIntervalContent(wheelIndex);
		case SettingConfig.WHEEL_BIRTHDAY:
			return getBirthdayContent(wheelIndex);
		case SettingConfig.WHEEL_AGE:
			return getAgeContent(wheelIndex);
		}
		return null;
	}

	private String[] getBirthdayContent(int wheelIndex){
		String[] ret = null;
		switch(wheelIndex){
		case WHEEL_INDEX_DAY:
			// The day list starts with the day count of MIN_MONTH in INIT_YEAR.
			// onScrollingFinished replaces it once the year or month wheel moves.
			int maxDays = DateUtil.getDays(SettingConfig.INIT_YEAR, SettingConfig.MIN_MONTH);
			ret = buildStringContent(SettingConfig.MIN_DAY, maxDays);
			break;
		case WHEEL_INDEX_MONTH:
			ret = buildStringContent(SettingConfig.MIN_MONTH, SettingConfig.MAX_MONTH);
			break;
		case WHEEL_INDEX_YEAR:
			ret = buildStringContent(SettingConfig.MIN_YEAR, SettingConfig.MAX_YEAR);
			break;
		}
		return ret;
	}
	
	
	private String[] getHrmMinuteContent(int whichWheel) {
		String[] ret = null;
		switch (whichWheel) {
		case WHEEL_INDEX_HRM_MINUTE:
			ret = buildStringContent(SettingConfig.MIN_HRM_MINUTE, SettingConfig.MAX_HRM_MINUTE);
		}
		return ret;
	}
	
	private String[] getHrmIntervalContent(int whichWheel){
		String[] ret = null;
		switch(whichWheel){
		case WHEEL_INDEX_HRM_INTERVAL:
			ret = buildIntervalStringContent(SettingConfig.MIN_HRM_INTERVAL, SettingConfig.MAX_HRM_INTERVAL, SettingConfig.INTERVAL_HRM_INTERVAL);
		}
		return ret;
	}
	
	private String[] getAgeContent(int whichWheel){
		String[] ret = null;
		switch(whichWheel){
		case WHEEL_INDEX_AGE:
			ret = buildStringContent(SettingConfig.MIN_AGE, SettingConfig.MAX_AGE);
		}
		return ret;
	}
	
	private String[] buildStringContent(int min, int max){
		return buildStringContent(min, max, 1);
	}
	
	private String[] buildStringContent(int min, int max, int itv){
		// Builds the labels min, min+itv and so on, with (max - min) / itv + 1 entries using
		// integer division. Min 0, max 12 and itv 5 give "0", "5", "10", so max appears only when
		// the gap is a multiple of itv. A max below min gives an empty array or, for a larger gap,
		// a negative-size exception.
		String[] array = new String[(max - min) / itv + 1];
		for(int i = 0; i < array.length; i++){
			array[i] = ""+(i*itv+min); 
		}
		return array;
	}
	
	/** Like buildStringContent, but the first entry is the "closed" label. */
	private String[] buildIntervalStringContent(int min, int max, int itv){
		String[] array = new String[(max - min) / itv + 1];
		// Entry 0, which would otherwise hold min, holds the closed label instead, so min itself
		// is never offered. Min 0, max 10 and itv 5 give closed, "5", "10".
		array[0] = getString(R.string.closed);
		for(int i = 1; i < array.length; i++){
			array[i] = ""+(i*itv+min); 
		}
		return array;
	}
	
	@Override
	protected WheelView getWheel(int wheelIndex){
		// Valid indexes are 0 to 2.
		return wheels[wheelIndex];
	}
	
	@Override
	protected int getWheelCount() {
		return WHEEL_COUNT;
	}

	public void onClick(View view){
		// Only the done button is handled; other view ids are ignored.
		switch(view.getId()){
		case R.id.btn_done:
			doDone();
			break;
		}
	}

	
	private void doDone(){
		Intent intent = new Intent();
		currentValue = getStringValue();
		// Returns the selection under the same extra key used for input. SettingActivity parses it
		// with Integer.parseInt for the HRM minute and interval modes.
		intent.putExtra("extra_wheel_value", currentValue);
		setResult(RESULT_OK, intent);
		finish();
	}
}
