/*
 * Lets the user pick one exercise target type (calories, distance, pace or minutes) and its value
 * on up to five digit wheels. It then stores the choice and, when BLE is connected, sends the
 * parameters to the device. init loads the four stored values as strings, clamps each to its
 * range, labels the buttons and shows the wheels for the stored type. When a scroll ends, the
 * active type's string is read back from the wheels, clamped and shown on its button. A short
 * delayed pass then rebuilds the wheels whose digit lists depend on that value. targetType and the
 * four strings are shared state that every wheel method reads.
 */
package com.jaltatec.blesports.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.NumberUtil;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.view.wheel.BaseWheelActivity;
import com.jaltatec.library.view.wheel.WheelView;

/**
 * 设置锻炼目标
 */
public class SetTargetActivity extends BaseWheelActivity {
	
	/**
	 * The four type buttons also act as the type selector, and the selected one carries a check
	 * drawable.
	 */
	private Button paceBtn;
	private Button caloriesBtn;
	private Button minuteBtn;
	private Button distanceBtn;
	// 1 = calories, 2 = distance, 3 = pace, 4 = minute
	protected int targetType;
	/**
	 * Current value of each target, held as a decimal string; only the one matching targetType is
	 * edited by the wheels, and the others keep their loaded or last value.
	 */
	protected String caloriesNum;
	protected String paceNum;
	protected String minuteNum;
	protected String distanceNum;
	
	/**
	 * Posts the delayed wheel rebuild after a scroll.
	 */
	final Handler handler = new Handler();
	/**
	 * Digit lists offered by the wheels; getContent swaps in a shorter list for a top digit, or
	 * the single "0" list for lower digits when the top digit is at its maximum, so the wheels
	 * cannot form a value above the type's cap.
	 */
	private static final String[] values = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private static final String[] values_0 = new String[] { "0" };
	private static final String[] values_01 = new String[] { "0", "1" };
	private static final String[] values_0123456 = new String[] { "0", "1", "2", "3", "4", "5", "6" };
	private static final String[] values_012345 = new String[] { "0", "1", "2", "3", "4", "5" };
	private static final String[] values_01234 = new String[] { "0", "1", "2", "3", "4" };
	
	/**
	 * Wheel indices by place value, with the ones digit at 0; the pace, minute and distance
	 * indices equal these, so every type shares the same five views.
	 */
	private static final int WHEEL_INDEX_CALORIES10000 = 4;
	private static final int WHEEL_INDEX_CALORIES1000 = 3;
	private static final int WHEEL_INDEX_CALORIES100 = 2;
	private static final int WHEEL_INDEX_CALORIES10 = 1;
	private static final int WHEEL_INDEX_CALORIES1 = 0;
	
	private static final int WHEEL_INDEX_MINUTE1000 = 3;
	private static final int WHEEL_INDEX_MINUTE100 = 2;
	private static final int WHEEL_INDEX_MINUTE10 = 1;
	private static final int WHEEL_INDEX_MINUTE1 = 0;
	
	private static final int WHEEL_INDEX_PACE10000 = 4;
	private static final int WHEEL_INDEX_PACE1000 = 3;
	private static final int WHEEL_INDEX_PACE100 = 2;
	private static final int WHEEL_INDEX_PACE10 = 1;
	private static final int WHEEL_INDEX_PACE1 = 0;
	

	private static final int WHEEL_INDEX_DISTANCE100 = 2;
	private static final int WHEEL_INDEX_DISTANCE10 = 1;
	private static final int WHEEL_INDEX_DISTANCE1 = 0;
	
	private static final int WHEEL_COUNT = 5;
	/**
	 * Filled once in findView: index 4 is wheel_4, the highest digit, and index 0 is wheel_0, the
	 * ones digit.
	 */
	WheelView[] wheels = new WheelView[WHEEL_COUNT];

	/**
	 * Passed to every setIntValue call as its third argument; the shown code only ever sets it to
	 * false.
	 */
	private boolean scroll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		setContentView(R.layout.setting_target);
		scroll = false;
		init();
	}

	/**
	 * Views must be found before button texts are set, and values must be loaded and clamped
	 * before they reach the buttons and wheels.
	 */
	private void init() {
		findView();
		initSetting();
		checkSetting();
		initBtnText();
		initWheel();
	}

	/**
	 * A targetType outside the four known values shows no wheels here, while getViewByTargetType
	 * falls back to the pace button.
	 */
	private void initWheel() {
		L.c();
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
			doCalories();
			break;
		case SettingConfig.TARGET_TYPE_DISTANCE:
			doDistance();
			break;
		case SettingConfig.TARGET_TYPE_PACE:
			doPace();
			break;
		case SettingConfig.TARGET_TYPE_MINUTE:
			doMinute();
			break;
		default:
			break;
		}
	}

	/**
	 * Overridden by the one-off subclass to read a different set of stored values; each value
	 * becomes a string because the wheels work on digit strings.
	 */
	protected void initSetting() {
		targetType = SettingConfig.getTargetType();
		caloriesNum = "" + SettingConfig.getTargetKcal();
		distanceNum = "" + SettingConfig.getTargetDistance();
		minuteNum = "" + SettingConfig.getTargetMinute();
		paceNum = "" + SettingConfig.getTargetPace();
		
		if (L.isDebug) {
			L.d("targetType=%d, caloriesNum=%s, distanceNum=%s, minuteNum=%s, paceNum=%s", targetType, caloriesNum, distanceNum, minuteNum, paceNum);
		}
	}

	

	/**
	 * Clamps loaded values into the wheel ranges before they are displayed.
	 */
	private void checkSetting() {
		checkPace();
		checkDistance();
		checkCalories();
		checkMinute();
	}

	

	private void initBtnText() {
		setDistenceBtnText(distanceNum);
		setCaloriesBtnText(caloriesNum);
		setPaceBtnText(paceNum);
		setMinuteBtnText(minuteNum);
		
		setSelected(getViewByTargetType(targetType));
		
	}

	private void findView() {
		distanceBtn = (Button) findViewById(R.id.btn_distance);
		caloriesBtn = (Button) findViewById(R.id.btn_calories);
		paceBtn = (Button) findViewById(R.id.btn_pace);
		minuteBtn = (Button) findViewById(R.id.btn_minute);
		
		wheels[WHEEL_INDEX_CALORIES10000] = (WheelView) findViewById(R.id.wheel_4);
		wheels[WHEEL_INDEX_CALORIES1000] = (WheelView) findViewById(R.id.wheel_3);
		wheels[WHEEL_INDEX_CALORIES100] = (WheelView) findViewById(R.id.wheel_2);
		wheels[WHEEL_INDEX_CALORIES10] = (WheelView) findViewById(R.id.wheel_1);
		wheels[WHEEL_INDEX_CALORIES1] = (WheelView) findViewById(R.id.wheel_0);
	}

	/**
	 * Unknown types map to the pace button, so setSelected always gets a button.
	 */
	private Button getViewByTargetType(int targetType) {
		Button btn;
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
			btn = caloriesBtn;
			break;
		case SettingConfig.TARGET_TYPE_DISTANCE:
			btn = distanceBtn;
			break;
		case SettingConfig.TARGET_TYPE_PACE:
			btn = paceBtn;
			break;
		case SettingConfig.TARGET_TYPE_MINUTE:
			btn = minuteBtn;
			break;
		default:
			btn = paceBtn;
			break;
		}
		return btn;
	}

	/**
	 * Unit is miles unless the metric setting is on; value must parse as an int, or
	 * Integer.parseInt throws NumberFormatException.
	 */
	private void setDistenceBtnText(String value) {
	
		String unit ;
		if (!SettingConfig.isMetric()) {
			unit = getString(R.string.mi);
		} else {
			unit = getString(R.string.km);
		}
		String str;
		str = getString(R.string.setting_distance, Integer.parseInt(value),unit);
		distanceBtn.setText(str);
	}

	private void setCaloriesBtnText(String value) {
		String str;
		str = getString(R.string.setting_calories, Integer.parseInt(value));
		caloriesBtn.setText(str);
	}

	/**
	 * Unlike the other labels, a value that fails to parse is logged, and the label falls back to
	 * 1000.
	 */
	private void setPaceBtnText(String value) {
		String str = getString(R.string.setting_pace, 1000);
		try {
			str = getString(R.string.setting_pace, Integer.parseInt(value));
		} catch (Exception e) {
			L.e("setPaceBtnText", e);
		}
		paceBtn.setText(str);
	}
	
	private void setMinuteBtnText(String value) {
		String str;
		str = getString(R.string.setting_minute, Integer.parseInt(value));
		minuteBtn.setText(str);
	}

	/**
	 * Choosing a type button only switches the wheels to that type; nothing is stored until save.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_target_cancel:
			doCancel();
			break;
		case R.id.btn_target_save:
			doSave();
			break;
		case R.id.btn_pace:
			doPace();
			break;
		case R.id.btn_distance:
			doDistance();
			break;
		case R.id.btn_calories:
			doCalories();
			break;
		case R.id.btn_minute:
			doMinute();
			break;
		default:
			break;
		}
	}

	/**
	 * targetType is set before showWheel and setStringValue because both consult it to choose the
	 * digit lists and the wheel mapping.
	 */
	private void doPace() {
		L.c();
		targetType = SettingConfig.TARGET_TYPE_PACE;
		setSelected(paceBtn);
		showWheel(WHEEL_INDEX_PACE10000, WHEEL_INDEX_PACE1000, WHEEL_INDEX_PACE100, WHEEL_INDEX_PACE10, WHEEL_INDEX_PACE1);
		setStringValue(paceNum);
	}

	/**
	 * Below 0 becomes 0; the cap is 400 on a 353 device and 100 otherwise, so "250" on another
	 * device becomes "100". These caps match the hundreds lists in getContent.
	 */
	public void checkDistance() {
		if (Double.parseDouble(distanceNum) < 0) {
			distanceNum = "0";
		}
		
		else if (SettingConfig.isDevice353()) {
			if (Double.parseDouble(distanceNum) > 400) {
				distanceNum = "400";
			}
		}	
		
		else {
			if (Double.parseDouble(distanceNum) > 100) {
				distanceNum = "100";
				
			}
		}
	}
	
	/**
	 * Cap of 600 matches the minute hundreds wheel of 0 to 6, whose lower digits are forced to 0
	 * at 6.
	 */
	public void checkMinute() {
		if (Double.parseDouble(minuteNum) < 0) {
			minuteNum = "0";
		} else if (Double.parseDouble(minuteNum) > 600) {
			minuteNum = "600";
		}
	}

	/**
	 * 99999 is the largest value that five 0-9 wheels can form.
	 */
	public void checkPace() {
		if (Double.parseDouble(paceNum) < 0) {
			paceNum = "0";
		} else if (Double.parseDouble(paceNum) > 99999) {
			paceNum = "99999";
		}
	}
	
	/**
	 * 59999 is the cap because the top calories wheel offers only 0 to 5.
	 */
	public void checkCalories() {
		if (Double.parseDouble(caloriesNum) < 0) {
			caloriesNum = "0";
		} else if (Double.parseDouble(caloriesNum) > 59999) {
			caloriesNum = "59999";
		}
	}

	/**
	 * Clears the selection and the left check drawable on all four buttons, then sets both on v,
	 * so exactly one button looks selected.
	 */
	private void setSelected(Button v) {

		paceBtn.setSelected(false);
		paceBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		caloriesBtn.setSelected(false);
		caloriesBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		distanceBtn.setSelected(false);
		distanceBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		minuteBtn.setSelected(false);
		minuteBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		v.setSelected(true);
		v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
	}

	private void doCalories() {
		targetType = SettingConfig.TARGET_TYPE_CALORIES;
		setSelected(caloriesBtn);
		showWheel(WHEEL_INDEX_CALORIES10000, WHEEL_INDEX_CALORIES1000, WHEEL_INDEX_CALORIES100, WHEEL_INDEX_CALORIES10, WHEEL_INDEX_CALORIES1);
		setStringValue(caloriesNum);
	}

	/**
	 * Minutes and distance use only the three lower wheels.
	 */
	private void doMinute() {
		targetType = SettingConfig.TARGET_TYPE_MINUTE;
		setSelected(minuteBtn);
		showWheel(WHEEL_INDEX_MINUTE100, WHEEL_INDEX_MINUTE10, WHEEL_INDEX_MINUTE1);
		setStringValue(minuteNum);
	}
	
	private void doDistance() {
		targetType = SettingConfig.TARGET_TYPE_DISTANCE;
		setSelected(distanceBtn);
		showWheel(WHEEL_INDEX_DISTANCE100, WHEEL_INDEX_DISTANCE10, WHEEL_INDEX_DISTANCE1);
		setStringValue(distanceNum);
	}

	/**
	 * Closes without saving, which discards any wheel changes.
	 */
	private void doCancel() {
		finish();
	}

	/**
	 * Stores locally first, sends parameter page 1 to the device only if BLE is connected, and
	 * closes either way.
	 */
	private void doSave() {
		save();
		if (BleSportsApplication.getInstance().isBleConnected()) {
			BlePedoOperation.getInstance().saveParameterPage1ToDevice();
		}
		finish();
	}

	/**
	 * Every value string must parse as an int; the argument order is pace, calories, minutes,
	 * distance.
	 */
	protected void save() {
		SettingConfig.saveTarget(targetType, Integer.parseInt(paceNum), Integer.parseInt(caloriesNum), Integer.parseInt(minuteNum), Integer.parseInt(distanceNum));
	}

	/**
	 * For example, minute wheels at 6, 3, 0 read as "630", are clamped to "600", and the button
	 * then shows 600.
	 */
	private void doChange() {
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
			caloriesNum = getStringValue();
			checkCalories();
			setCaloriesBtnText(caloriesNum);
			break;
		case SettingConfig.TARGET_TYPE_DISTANCE:
			distanceNum = getStringValue();
			checkDistance();
			setDistenceBtnText(distanceNum);
			break;
		case SettingConfig.TARGET_TYPE_PACE:
			paceNum = getStringValue();
			checkPace();
			setPaceBtnText(paceNum);
			break;
		case SettingConfig.TARGET_TYPE_MINUTE:
			minuteNum = getStringValue();
			checkMinute();
			setMinuteBtnText(minuteNum);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// The receiver is registered only while the activity is in the foreground.
		super.onResume();
		registerReceiver();
	}
	
	@Override
	protected void onPause() {
		L.c();
		unregisterReceiver();
		super.onPause();
	}

	@Override
	protected String getStringValue() {
		StringBuffer sb = new StringBuffer();
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
		case SettingConfig.TARGET_TYPE_PACE:
			// five-digit values fall through to the three lower digits
			sb.append(getStringValue(WHEEL_INDEX_CALORIES10000));
			sb.append(getStringValue(WHEEL_INDEX_CALORIES1000));
		case SettingConfig.TARGET_TYPE_MINUTE:
		case SettingConfig.TARGET_TYPE_DISTANCE:
			sb.append(getStringValue(WHEEL_INDEX_CALORIES100));
			sb.append(getStringValue(WHEEL_INDEX_CALORIES10));
			sb.append(getStringValue(WHEEL_INDEX_CALORIES1));
			break;
		default:
			break;
		}
		return sb.toString();
	}

	@Override
	protected void setStringValue(String value) {
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
			setCaloriesWheelValue(value);
			break;
		case SettingConfig.TARGET_TYPE_DISTANCE:
			setDistanceWheelValue(value);
			break;
		case SettingConfig.TARGET_TYPE_PACE:
			setPaceWheelValue(value);
			break;
		case SettingConfig.TARGET_TYPE_MINUTE:
			setMinuteWheelValue(value);
			break;
		default:
			break;
		}
	}

	

	/**
	 * Each wheel gets the digit of value at its place, as returned by the NumberUtil helpers.
	 */
	private void setCaloriesWheelValue(String value) {
		setIntValue(NumberUtil.getBit10000(value),WHEEL_INDEX_CALORIES10000, scroll);
		setIntValue(NumberUtil.getBit1000(value), WHEEL_INDEX_CALORIES1000, scroll);
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_CALORIES100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_CALORIES10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_CALORIES1, scroll);
	}
	
	private void setMinuteWheelValue(String value) {
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_MINUTE100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_MINUTE10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_MINUTE1, scroll);
	}

	private void setPaceWheelValue(String value) {
		setIntValue(NumberUtil.getBit10000(value),WHEEL_INDEX_PACE10000, scroll);
		setIntValue(NumberUtil.getBit1000(value),WHEEL_INDEX_PACE1000, scroll);
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_PACE100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_PACE10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_PACE1, scroll);
	}

	
	
	private void setDistanceWheelValue(String value) {
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_DISTANCE100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_DISTANCE10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_DISTANCE1, scroll);
	}

	@Override
	protected String[] getContent(int wheelIndex) {
		String[] str = values;
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
			switch (wheelIndex) {
			case WHEEL_INDEX_CALORIES10000:
				str = values_012345;
				break;
			default:
				break;
			}
			break;
		case SettingConfig.TARGET_TYPE_PACE:
			switch (wheelIndex) {
			default:
				break;
			}
			break;
		case SettingConfig.TARGET_TYPE_DISTANCE:
			switch (wheelIndex) {
			case WHEEL_INDEX_DISTANCE100:
				if (SettingConfig.isDevice353()) {
					str = values_01234;
				} else {
					str = values_01;
				}
				break;
			case WHEEL_INDEX_DISTANCE10:
			case WHEEL_INDEX_DISTANCE1:
				// at the maximum hundreds digit the lower digits are limited to 0
				if (SettingConfig.isDevice353()) {
					if (NumberUtil.getBit100(distanceNum) == 4) {
						str = values_0;
					}
				} else {
					if (NumberUtil.getBit100(distanceNum) == 1) {
						str = values_0;
					}
				}
				break;

			default:
				break;
			}
			break;	
		case SettingConfig.TARGET_TYPE_MINUTE:
			switch (wheelIndex) {
			case WHEEL_INDEX_MINUTE10:
			case WHEEL_INDEX_MINUTE1:
				if (NumberUtil.getBit100(minuteNum) == 6) {
					str = values_0;
				}
				break;
			case WHEEL_INDEX_MINUTE100:
				str = values_0123456;
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		return str;
	}

	@Override
	protected WheelView getWheel(int wheelIndex) {
		return wheels[wheelIndex];
	}

	@Override
	protected int getWheelCount() {
		return WHEEL_COUNT;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		L.c();
		scroll = false;
		doChange();
		changeWheelContentIfNeeded();
	}
	
	/**
	 * When run executes, removeCallbacks drops any copies still queued, so several posts within
	 * the delay lead to a single rebuild.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			changeWheelContent();
			handler.removeCallbacks(this);
		}
	};
	
	protected void changeWheelContentIfNeeded() {
		handler.postDelayed(runnable, 10);
	}
	
	/**
	 * Only distance and minutes have lists that change with the value, so only they are rebuilt;
	 * the current value is then reapplied to the new lists.
	 */
	protected void changeWheelContent() {
		switch (targetType) {
			case SettingConfig.TARGET_TYPE_DISTANCE:
				showWheel(WHEEL_INDEX_DISTANCE100, WHEEL_INDEX_DISTANCE10, WHEEL_INDEX_DISTANCE1);
				setStringValue(distanceNum);
				break;
			case SettingConfig.TARGET_TYPE_MINUTE:
				showWheel(WHEEL_INDEX_MINUTE100, WHEEL_INDEX_MINUTE10, WHEEL_INDEX_MINUTE1);
				setStringValue(minuteNum);
				break;
			default:
				break;
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Both actions are registered, but the receiver acts only on the parameter-page change; the
     * other action is only logged when L.isDebug is set.
     */
    private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED");
		filter.addAction("com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
    
    private void unregisterReceiver() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (L.isDebug) {
				L.d("onReceive,action=" + action);
			}
            if ("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED".equals(action)) {
            	// The ParameterVO extra is read, but onParamterChanged reloads everything from
            	// SettingConfig instead.
            	ParameterVO param = (ParameterVO) intent.getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
            	onParamterChanged(param);
			}
        }
    };

    /**
     * Reruns the whole init, so stored values replace any unsaved wheel edits.
     */
    private void onParamterChanged(ParameterVO param) {
    	scroll = false;
    	init();
    }
    
}
