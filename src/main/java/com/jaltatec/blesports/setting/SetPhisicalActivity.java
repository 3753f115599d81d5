/*
 * Edits the user's body settings: height, weight and stride on one shared set of four digit
 * wheels, plus gender, birthday and age. The values are saved to SettingConfig and, while a
 * Bluetooth link is up, to the pedometer. Each value is held as a string in heightNum, weightNum
 * or strideNum, in the stored unit, and setType picks which one the wheels show. A button tap or a
 * finished scroll writes the wheel reading into that string, clamps it and relabels its button.
 * The wheels are then redrawn so that each wheel offers only digits that keep the value in range.
 * Birthday and age come back from SetWheelActivity, and a local broadcast reloads everything from
 * SettingConfig when the device's parameters change.
 */
package com.jaltatec.blesports.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.NumberUtil;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.view.wheel.BaseWheelActivity;
import com.jaltatec.library.view.wheel.WheelView;

/**
 * Feeds BaseWheelActivity the wheel array, the digit list for each wheel (getContent) and the
 * conversions between a stored value and wheel positions (getStringValue/setStringValue); each of
 * these branches first on setType, then on selectUnit.
 */
public class SetPhisicalActivity extends BaseWheelActivity {

	// wheel view
	private static final int WHEEL_COUNT = 4;

	private static final String TAG = SetPhisicalActivity.class.getSimpleName();

	/**
	 * Digit lists. The get*Content methods choose one of these for each wheel from the current
	 * value, so that only in-range numbers can be dialled.
	 */
	private static final String[] NUMBER_VALUES = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	/**
	 * Height feet run 1 to 8. INCH_VALUES1 (used at 1 ft) makes the lowest height 1 ft 8 in, which
	 * is 20 in, and INCH_VALUES2 (used at 8 ft) makes the highest 8 ft 4 in, which is 100 in,
	 * matching checkHeight's imperial bounds.
	 */
	private static final String[] FOOT_VALUES = { "1", "2", "3", "4", "5", "6", "7", "8" };
	private static final String[] INCH_VALUES = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
	private static final String[] INCH_VALUES1 = { "8", "9", "10", "11" };
	private static final String[] INCH_VALUES2 = { "0", "1", "2", "3", "4" };

	/**
	 * Metric height spans 050 to 250 cm: hundreds 0 to 2, tens 0 to 5 under a 2 and 5 to 9 under a
	 * 0, and ones only 0 at 25x.
	 */
	private static final String[] HEIGHT100_VALUES = { "0", "1", "2" };
	private static final String[] HEIGHT10_VALUES = { "0", "1", "2", "3", "4", "5" };
	private static final String[] HEIGHT10_VALUES1 = { "5", "6", "7", "8", "9" };
	private static final String[] HEIGHT1_VALUES = { "0" };

	/**
	 * Weight spans 030 to 250 kg or 060 to 500 pounds; in pounds a leading 5 pins both lower
	 * wheels to WEIGHT1_VALUES.
	 */
	private static final String[] WEIGHT100_VALUES = { "0", "1", "2" };
	private static final String[] WEIGHT100_VALUES_POUND = { "0", "1", "2", "3", "4", "5" };
	private static final String[] WEIGHT10_VALUES = { "0", "1", "2", "3", "4", "5" };
	private static final String[] WEIGHT10_VALUES1 = { "3", "4", "5", "6", "7", "8", "9" };
	private static final String[] WEIGHT10_VALUES_POUND = { "6", "7", "8", "9" };
	private static final String[] WEIGHT1_VALUES = { "0" };

	/**
	 * Metric stride spans 020 to 200 cm; STRIDE1_VALUES also serves as the tens list when the
	 * hundreds digit is 2.
	 */
	private static final String[] STRIDE100_VALUES = { "0", "1", "2" };
	private static final String[] STRIDE10_VALUES = { "2", "3", "4", "5", "6", "7", "8", "9" };
	private static final String[] STRIDE1_VALUES = { "0" };

	/**
	 * Imperial stride spans 0 ft 5 in to 8 ft 4 in, that is 5 to 100 inches, as in checkStride.
	 */
	private static final String[] STRIDE_FOOT_VALUES = { "0", "1", "2", "3", "4", "5", "6", "7", "8" };
	private static final String[] STRIDE_INCH_VALUES1 = { "5", "6", "7", "8", "9", "10", "11" };
	private static final String[] STRIDE_INCH_VALUES2 = { "0", "1", "2", "3", "4" };

	/**
	 * Slots in wheels[]. The sets overlap because only one quantity is shown at a time: metric
	 * height uses slots 2, 1, 0, metric stride and weight use 3, 2, 1, and both imperial layouts
	 * put feet in slot 1 and inches in slot 0.
	 */
	private static final int WHEEL_INDEX_HEIGHT_CM1 = 0;
	private static final int WHEEL_INDEX_HEIGHT_CM10 = 1;
	private static final int WHEEL_INDEX_HEIGHT_CM100 = 2;
	private static final int WHEEL_INDEX_HEIGHT_INCH = 0;
	private static final int WHEEL_INDEX_HEIGHT_FEET = 1;
	private static final int WHEEL_INDEX_STRIDE_CM1 = 1;
	private static final int WHEEL_INDEX_STRIDE_CM10 = 2;
	private static final int WHEEL_INDEX_STRIDE_CM100 = 3;
	private static final int WHEEL_INDEX_STRIDE_INCH = 0;
	private static final int WHEEL_INDEX_STRIDE_FEET = 1;
	private static final int WHEEL_INDEX_WEIGHT1 = 1;
	private static final int WHEEL_INDEX_WEIGHT10 = 2;
	private static final int WHEEL_INDEX_WEIGHT100 = 3;

	/**
	 * Values of setType, telling the shared wheel methods which quantity is being edited; the
	 * field's default 0 means height until a do* method runs.
	 */
	private static final int SET_HEIGHT = 0;
	private static final int SET_WEIGHT = 1;
	private static final int SET_STRIDE = 2;

	/**
	 * Filled by initView so that slot i holds wheel_i.
	 */
	private final WheelView wheels[] = new WheelView[WHEEL_COUNT];

	// height and stride
	private boolean scroll;// 身高和步长按滚轮不能及时刷新问题
	/**
	 * Kept as text so the digit helpers can split it. After a metric wheel read it may look like
	 * "075", which still parses to 75.
	 */
	private String heightNum;// 身高数值
	private String weightNum;// 体重数值
	private String strideNum;// 步长数值
	private Button heightBtn;// 身高按钮
	private Button weightBtn;// 体重按钮
	private Button strideBtn;// 步长按钮
	/**
	 * Compared with SettingConfig.UNIT_METRIC and UNIT_IMPERAL. Any other value matches no unit
	 * switch, and the value getters then return null.
	 */
	private int selectUnit;// 单位 米或英尺
	/**
	 * Loaded from SettingConfig; it picks the quantity opened first in setWheel and is written
	 * back unchanged by saveSetting.
	 */
	private int phsicalType;// 类型
	private int setType;// 设置数值类型

	private View birthdayView;
	private View ageView;
	private TextView birthdayTv;
	private TextView ageTv;
	private TextView maleTv;
	private TextView femaleTv;
	/**
	 * GENDER_MALE or GENDER_FEMALE; doGender toggles it and saveSetting stores it.
	 */
	private int gender;

	/**
	 * Counts runs of the runnable since the last setChange; only the first run after a reset
	 * redraws.
	 */
	int runCount;
	final Handler handler = new Handler();
	/**
	 * Deferred redraw, posted by setChange 10 ms after a wheel stops. If two stops post it close
	 * together, the second setChange resets runCount to 0. The first run then takes it to 1,
	 * redraws and removes the other pending post, so one redraw serves both.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			runCount++;
			if (runCount == 1) {
				setChangePhisical();
				handler.removeCallbacks(this);
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.c();
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		setContentView(R.layout.setting_phisical);
		// initView must run before init and the init* helpers, since they write into the views and
		// wheels it looks up.
		scroll = false;
		initView();
		// Loads the saved values, labels the buttons and opens the wheels on the saved quantity.
		init();
		initGender();
		initBirthday();
		initAge();
		// The device checks run after the values are filled in and only hide or show rows.
		initFor353();
		initFor199_3xx();
	}

	private void initAge() {
		int age = SettingConfig.getAge();
		// The age is shown as plain digits; saveSetting parses this text back with
		// Integer.parseInt.
		ageTv.setText("" + age);
	}

	private void initBirthday() {
		// saveSetting converts this displayed text back with DateUtil.toCompatDateString.
		birthdayTv.setText(DateUtil.toDateString(SettingConfig.getBirthday()));
	}

	private void initGender() {
		gender = SettingConfig.getGender();
		setGenderView(gender);
	}

	private void doAge() {
		// Opens the shared picker on the shown age; the chosen value comes back in
		// onActivityResult under the request code WHEEL_AGE.
		Intent intent = new Intent(this, SetWheelActivity.class);
		intent.putExtra("extra_wheel_type", SettingConfig.WHEEL_AGE);
		intent.putExtra("extra_wheel_value", ageTv.getText());
		startActivityForResult(intent, SettingConfig.WHEEL_AGE);
	}

	private void doGender() {
		// Any value other than GENDER_MALE toggles to male.
		if (gender == SettingConfig.GENDER_MALE) {
			gender = SettingConfig.GENDER_FEMALE;
		} else {
			gender = SettingConfig.GENDER_MALE;
		}
		setGenderView(gender);
		// onClick took the wheels' listeners off; showing the wheels again puts them back.
		setChangePhisical();
	}

	private void doBirthday() {
		Intent intent = new Intent(this, SetWheelActivity.class);
		intent.putExtra("extra_wheel_type", SettingConfig.WHEEL_BIRTHDAY);
		intent.putExtra("extra_wheel_value", birthdayTv.getText());
		startActivityForResult(intent, SettingConfig.WHEEL_BIRTHDAY);
	}

	private void setGenderView(int gender) {
		// Exactly one label is visible; any value other than GENDER_MALE shows the female label.
		if (gender == SettingConfig.GENDER_MALE) {
			maleTv.setVisibility(View.VISIBLE);
			femaleTv.setVisibility(View.GONE);
		} else {
			maleTv.setVisibility(View.GONE);
			femaleTv.setVisibility(View.VISIBLE);
		}
	}

	private void initFor353() {
		// On a 353 device the stride and birthday rows are hidden and age is entered instead.
		if (SettingConfig.isDevice353()) {
			strideBtn.setVisibility(View.GONE);
			birthdayView.setVisibility(View.GONE);
			ageView.setVisibility(View.VISIBLE);
		}
	}

	private void initFor199_3xx() {
		// Only 199 devices with NO_HRM firmware lose both the birthday and age rows; other
		// firmware leaves the layout as it is.
		if (SettingConfig.isDevice199()) {
			switch (SettingConfig.getFirmware199()) {
			case NO_HRM:
				birthdayView.setVisibility(View.GONE);
				ageView.setVisibility(View.GONE);
				break;
			}
		}
	}

	private void init() {
		// Order matters: initSetting fills the fields that setBtnText formats and setWheel clamps
		// and shows.
		initSetting();
		setBtnText();
		setWheel();
	}

	private void setWheel() {
		// An unknown type leaves setType and the wheels as they were.
		switch (phsicalType) {
		case SettingConfig.PHSICAL_TYPE_HEIGHT:
			doHeight();
			break;
		case SettingConfig.PHSICAL_TYPE_WEIGHT:
			doWeight();
			break;
		case SettingConfig.PHSICAL_TYPE_STRIDE:
			doStride();
			break;
		}
	}

	// 获取相关参数
	private void initSetting() {
		selectUnit = SettingConfig.getUnit();
		// The numbers become strings here and are parsed again wherever they are formatted or
		// split into digits.
		heightNum = SettingConfig.getHeight() + "";
		weightNum = SettingConfig.getWeight() + "";
		strideNum = SettingConfig.getStride() + "";
		phsicalType = SettingConfig.getPhsicalType();
		if(L.isDebug) {
			L.d("init setting : height=" + heightNum + " ,weight=" + weightNum + " ,stride=" + strideNum + ",phsicalType=" + phsicalType);
		}
	}

	// 设置不同单位
	private void setBtnText() {
		setHeightAndBtnText(heightNum);
		setWeightAndBtnText(weightNum);
		setStrideAndBtnText(strideNum);
	}

	private void initView() {
		heightBtn = (Button) findViewById(R.id.btn_height);
		weightBtn = (Button) findViewById(R.id.btn_weight);
		strideBtn = (Button) findViewById(R.id.btn_stride);
		wheels[WHEEL_INDEX_STRIDE_CM100] = (WheelView) findViewById(R.id.wheel_3);
		wheels[WHEEL_INDEX_STRIDE_CM10] = (WheelView) findViewById(R.id.wheel_2);
		wheels[WHEEL_INDEX_STRIDE_CM1] = (WheelView) findViewById(R.id.wheel_1);
		wheels[WHEEL_INDEX_HEIGHT_CM1] = (WheelView) findViewById(R.id.wheel_0);
		birthdayView = findViewById(R.id.btn_setting_birthday);
		ageView = findViewById(R.id.btn_setting_age);
		birthdayTv = (TextView)findViewById(R.id.tv_birthday);
		ageTv = (TextView)findViewById(R.id.tv_age);
		maleTv = (TextView)findViewById(R.id.tv_male);
		femaleTv = (TextView)findViewById(R.id.tv_female);
	}

	private void setHeightAndBtnText(String cmOrInch) {
		// Imperial values are truncated to whole inches before being split into feet and inches;
		// for example "70" is shown as 5 ft 10 in.
		heightNum = cmOrInch;
		if (selectUnit == SettingConfig.UNIT_IMPERAL) {
			setHeightBtnImperalString((int)Double.parseDouble(cmOrInch));// xxx-inch
		} else {
			setHeightBtnMetricString(cmOrInch);// xxx cm
		}
	}

	private void setStrideAndBtnText(String cmOrInch) {
		strideNum = cmOrInch;
		if (selectUnit == SettingConfig.UNIT_IMPERAL) {
			setStrideBtnImperalString((int)Double.parseDouble(cmOrInch));
		} else {
			setStrideBtnMetricString(cmOrInch);
		} 
	}

	private void setWeightAndBtnText(String kgOrPound) {
		// Unlike height and stride, weightNum is assigned inside the two formatting helpers.
		if (selectUnit == SettingConfig.UNIT_IMPERAL) {
			setWeightBtnImerialString(kgOrPound);
		} else {
			setWeightBtnMetricString(kgOrPound);
		}
	}

	private void setWeightBtnMetricString(String kg) {
		weightNum = kg;
		String unitString = getString(R.string.kg);
		double weight = Double.parseDouble(kg);
		// setting_weight receives the weight as a double followed by the unit label.
		String text = getString(R.string.setting_weight, weight, unitString);
		weightBtn.setText(text);
	}
	
	private void setWeightBtnImerialString(String pound) {
		weightNum = pound;
		String unitString = getString(R.string.pound);
		double weight = Double.parseDouble(pound);
		String text = getString(R.string.setting_weight, weight, unitString);
		weightBtn.setText(text);
	}

	private void setHeightBtnImperalString(int inchValue) {
		int result[] = UnitConverter.inchToFootInch(inchValue);
		int feet = result[0];
		int inch = result[1];
		// The format arguments go in this order: feet value, feet label, inch value, inch label.
		String text = getString(R.string.setting_height_imperial, feet, getString(R.string.feet), inch, getString(R.string.inch));
		heightBtn.setText(text);
	}

	private void setStrideBtnImperalString(int inchValue) {
		int result[] = UnitConverter.inchToFootInch(inchValue);
		int feet = result[0];
		int inch = result[1];
		String text = getString(R.string.setting_stride_imperial, feet, getString(R.string.feet), inch, getString(R.string.inch));
		strideBtn.setText(text);
	}

	private void setHeightBtnMetricString(String cm) {
		String text = getString(R.string.setting_height, Double.parseDouble(cm), getString(R.string.cm));
		heightBtn.setText(text);
	}

	private void setStrideBtnMetricString(String cm) {
		String text = getString(R.string.setting_stride, Double.parseDouble(cm), getString(R.string.cm));
		strideBtn.setText(text);
	}

	// 响应监听
	public void onClick(View v) {
		// A tap ends any scroll-driven update. scroll goes false for the next wheel positioning,
		// and listeners come off all four wheels before any of them is moved.
		scroll = false;
		for (int i = 0; i < WHEEL_COUNT; i++) {
			wheels[i].removeChangingListener(this);
			wheels[i].removeScrollingListener(this);
		}
		// Cancel and save finish the activity, birthday and age open SetWheelActivity, and the
		// three quantity buttons switch the wheels to that quantity.
		switch (v.getId()) {
		case R.id.btn_phisical_cancel:
			doCancel();
			break;
		case R.id.btn_phisical_save:
			doSave();
			break;
		case R.id.btn_setting_birthday:
			doBirthday();
			break;
		case R.id.btn_setting_age:
			doAge();
			break;
		case R.id.btn_setting_gender:
			doGender();
			break;
		case R.id.btn_height:
			doHeight();
			break;
		case R.id.btn_stride:
			doStride();
			break;
		case R.id.btn_weight:
			doWeight();
			break;
		}
	}

	// 设置步长
	private void doStride() {
		// Clamping first gives the content methods an in-range stride to pick digit lists from.
		checkStride();
		setType = SET_STRIDE;
		setSelected(strideBtn);
		if (selectUnit == SettingConfig.UNIT_METRIC) {
			// Metric uses three digit wheels in slots 3, 2, 1; imperial uses feet in slot 1 and
			// inches in slot 0.
			showWheel(WHEEL_INDEX_STRIDE_CM100, WHEEL_INDEX_STRIDE_CM10, WHEEL_INDEX_STRIDE_CM1);
		} else {
			showWheel(WHEEL_INDEX_STRIDE_FEET, WHEEL_INDEX_STRIDE_INCH);
		}
		// Set after showWheel, so the wheels already hold the lists for this value.
		setStringValue(strideNum);
	}

	// 设置体重
	private void doWeight() {
		checkWeight();
		setType = SET_WEIGHT;
		setSelected(weightBtn);
		// Weight uses the same three digit wheels in both units; only the digit lists differ.
		showWheel(WHEEL_INDEX_WEIGHT100, WHEEL_INDEX_WEIGHT10, WHEEL_INDEX_WEIGHT1);
		setStringValue(weightNum);
	}

	// 设置身高
	private void doHeight() {
		L.c();
		checkHeight();
		setType = SET_HEIGHT;
		setSelected(heightBtn);
		if (selectUnit == SettingConfig.UNIT_METRIC) {
			showWheel(WHEEL_INDEX_HEIGHT_CM100, WHEEL_INDEX_HEIGHT_CM10, WHEEL_INDEX_HEIGHT_CM1);
		} else {
			showWheel(WHEEL_INDEX_HEIGHT_FEET, WHEEL_INDEX_HEIGHT_INCH);
		}
		setStringValue(heightNum);
	}

	/**
	 * Clamps heightNum to 20 to 100 inches or 50 to 250 cm, the span the height digit lists allow.
	 * Values inside the range are kept as they are.
	 */
	public void checkHeight() {
		if (selectUnit == SettingConfig.UNIT_IMPERAL) {
			if (Double.parseDouble(heightNum) < 20) {
				heightNum = "20";
			} else if (Double.parseDouble(heightNum) > 100) {
				heightNum = "100";
			}
		} else {
			if (Double.parseDouble(heightNum) < 50) {
				heightNum = "50";
			} else if (Double.parseDouble(heightNum) > 250) {
				heightNum = "250";
			}
		}
	}

	/**
	 * Clamps to 60 to 500 pounds or 30 to 250 kg. For example, 520 pounds becomes "500", and its
	 * tens and ones wheels then offer only 0.
	 */
	public void checkWeight() {
		if (selectUnit == SettingConfig.UNIT_IMPERAL) {
			if (Double.parseDouble(weightNum) < 60) {
				weightNum = "60";
			} else if (Double.parseDouble(weightNum) > 500) {
				weightNum = "500";
			}
		} else {
			if (Double.parseDouble(weightNum) < 30) {
				weightNum = "30";
			} else if (Double.parseDouble(weightNum) > 250) {
				weightNum = "250";
			}
		}

	}

	/**
	 * Clamps to 5 to 100 inches or 20 to 200 cm; for example, a metric 15 becomes "20", which sits
	 * on the wheels as 0, 2, 0.
	 */
	public void checkStride() {
		if (selectUnit == SettingConfig.UNIT_IMPERAL) {
			if (Double.parseDouble(strideNum) < 5) {
				strideNum = "5";
			} else if (Double.parseDouble(strideNum) > 100) {
				strideNum = "100";
			}
		} else {
			if (Double.parseDouble(strideNum) < 20) {
				strideNum = "20";
			} else if (Double.parseDouble(strideNum) > 200) {
				strideNum = "200";
			}
		}

	}

	private void setSelected(View v) {
		// Clears all three buttons and then highlights only the quantity being edited.
		heightBtn.setSelected(false);
		weightBtn.setSelected(false);
		strideBtn.setSelected(false);
		v.setSelected(true);
	}

	// 取消设置
	private void doCancel() {
		finish();
	}

	// 保存设置
	private void doSave() {
		// The values are stored before finish closes the activity.
		saveSetting();
		finish();
	}

	private void saveSetting() {
		// All three numbers and the age text must parse as integers; gender and birthday come from
		// the current views, not from SettingConfig.
		SettingConfig.savePhisical(phsicalType, Integer.parseInt(heightNum), Integer.parseInt(weightNum), Integer.parseInt(strideNum));
		SettingConfig.saveAge(Integer.parseInt(ageTv.getText().toString()));
		SettingConfig.saveBirthday(DateUtil.toCompatDateString(birthdayTv.getText().toString()));
		SettingConfig.saveGender(gender);
		// The device copy is written only while connected; otherwise only SettingConfig holds the
		// new values.
		if (BleSportsApplication.getInstance().isBleConnected()) {
			BlePedoOperation.getInstance().saveParameterPage1ToDevice();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause.
		registerReceiver();
		// onPause took the wheels' listeners off; showing the wheels again puts them back.
		setChangePhisical();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		unregisterReceiver();
		// Listeners are also off while the activity is paused, for example while SetWheelActivity
		// is in front.
		for (int i = 0; i < WHEEL_COUNT; i++) {
			wheels[i].removeChangingListener(this);
			wheels[i].removeScrollingListener(this);
		}
		super.onPause();
	}

	/**
	 * Copies the current wheel reading, clamped into its range, into the matching *Num field and
	 * button. The content methods then use that field to pick digit ranges. The clamp matters when a
	 * leading digit moves before the wheels after it are narrowed: 180 cm with the hundreds turned
	 * to 2 reads 280 and is kept as 250.
	 */
	private void doChange() {
		String value = getStringValue();
		switch (setType) {
		case SET_HEIGHT:
			heightNum = value;
			checkHeight();
			setHeightAndBtnText(heightNum);
			break;
		case SET_WEIGHT:
			weightNum = value;
			checkWeight();
			setWeightAndBtnText(weightNum);
			break;
		case SET_STRIDE:
			strideNum = value;
			checkStride();
			setStrideAndBtnText(strideNum);
			break;
		}
	}

	@Override
	protected String getStringValue() {
		String value = null;
		// Returns null if setType is none of the three values.
		switch (setType) {
		case SET_HEIGHT:
			value = getHeightStringValue();
			break;
		case SET_WEIGHT:
			value = getWeightStringValue();
			break;
		case SET_STRIDE:
			value = getStrideStringValue();
			break;
		}
		return value;
	}

	private String getHeightStringValue() {
		String height = null;
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			// Concatenates the shown digits; for example, wheels on 1, 7, 5 give "175", and a
			// leading 0 stays, as in "075".
			height = "" + getStringValue(WHEEL_INDEX_HEIGHT_CM100) + getStringValue(WHEEL_INDEX_HEIGHT_CM10) + getStringValue(WHEEL_INDEX_HEIGHT_CM1);
			break;
		case SettingConfig.UNIT_IMPERAL:
			// Folds feet and inches back into total inches; for example, 5 and 10 give "70".
			height = "" + UnitConverter.footInchToInch(getIntValue(WHEEL_INDEX_HEIGHT_FEET), getIntValue(WHEEL_INDEX_HEIGHT_INCH));
			break;
		}
		return height;
	}

	private String getWeightStringValue() {
		String weight = null;
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			// Both units read the same three digit wheels.
			weight = getWeightWheelStringValue();
			break;
		case SettingConfig.UNIT_IMPERAL:
			weight = getWeightWheelStringValue();
			break;
		}
		return weight;
	}

	private String getWeightWheelStringValue() {
		return getStringValue(WHEEL_INDEX_WEIGHT100) + getStringValue(WHEEL_INDEX_WEIGHT10) + getStringValue(WHEEL_INDEX_WEIGHT1);
	}

	private String getStrideStringValue() {
		String stride = null;
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			stride = getStringValue(WHEEL_INDEX_STRIDE_CM100) + getStringValue(WHEEL_INDEX_STRIDE_CM10) + getStringValue(WHEEL_INDEX_STRIDE_CM1);
			break;
		case SettingConfig.UNIT_IMPERAL:
			stride = "" + UnitConverter.footInchToInch(getIntValue(WHEEL_INDEX_STRIDE_FEET), getIntValue(WHEEL_INDEX_STRIDE_INCH));
			break;
		}
		return stride;
	}

	@Override
	protected void setStringValue(String value) {
		switch (setType) {
		case SET_HEIGHT:
			setHeightStringValue(value);
			break;
		case SET_WEIGHT:
			setWeightStringValue(value);
			break;
		case SET_STRIDE:
			setStrideStringValue(value);
			break;
		}
	}

	private void setHeightStringValue(String value) {
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			// Places each wheel on one digit of the value; scroll is passed through to the base
			// class's setIntValue.
			setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_HEIGHT_CM100, scroll);
			setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_HEIGHT_CM10, scroll);
			setIntValue(NumberUtil.getBit1Rounded(value), WHEEL_INDEX_HEIGHT_CM1, scroll);
			break;
		case SettingConfig.UNIT_IMPERAL:
			// The value is truncated to whole inches and then split; for example, 70 gives feet 5
			// and inches 10.
			int result[] = UnitConverter.inchToFootInch((int)Double.parseDouble(value));
			setIntValue(result[0], WHEEL_INDEX_HEIGHT_FEET, scroll);
			setIntValue(result[1], WHEEL_INDEX_HEIGHT_INCH, scroll);
			break;
		}
	}

	private void setWeightStringValue(String value) {
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			setWeightWheelStringValue(value);
			break;
		case SettingConfig.UNIT_IMPERAL:
			setWeightWheelStringValue(value);
			break;
		}

	}

	private void setWeightWheelStringValue(String value) {
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_WEIGHT100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_WEIGHT10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_WEIGHT1, scroll);
	}

	private void setStrideStringValue(String value) {
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_STRIDE_CM100, scroll);
			setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_STRIDE_CM10, scroll);
			setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_STRIDE_CM1, scroll);
			break;
		case SettingConfig.UNIT_IMPERAL:
			int result[] = UnitConverter.inchToFootInch((int)Double.parseDouble(value));
			setIntValue(result[0], WHEEL_INDEX_STRIDE_FEET, scroll);
			setIntValue(result[1], WHEEL_INDEX_STRIDE_INCH, scroll);
			break;
		}
	}

	@Override
	protected String[] getContent(int wheelIndex) {
		String content[] = null;
		// Returns null for an unknown setType or for a wheel index the current quantity doesn't
		// use.
		switch (setType) {
		case SET_HEIGHT:
			content = getHeightContent(wheelIndex);
			break;
		case SET_WEIGHT:
			content = getWeightContent(wheelIndex);
			break;
		case SET_STRIDE:
			content = getStrideContent(wheelIndex);
			break;
		}
		return content;
	}

	private String[] getHeightMetricContent(int wheelIndex) {
		String content[] = null;
		switch (wheelIndex) {
		case WHEEL_INDEX_HEIGHT_CM1:
			// A 25x height can only be 250, so the ones wheel offers just 0.
			if (NumberUtil.getBit100(heightNum) == 2 && NumberUtil.getBit10(heightNum) == 5) {
				content = HEIGHT1_VALUES;
			} else {
				content = NUMBER_VALUES;
			}
			break;
		case WHEEL_INDEX_HEIGHT_CM10:
			// Under a 2 the tens stop at 5, for a maximum of 250; under a 0 they start at 5, for a
			// minimum of 50.
			if (NumberUtil.getBit100(heightNum) == 2) {
				content = HEIGHT10_VALUES;
			} else if (NumberUtil.getBit100(heightNum) == 0) {
				content = HEIGHT10_VALUES1;
			} else {
				content = NUMBER_VALUES;
			}
			break;
		case WHEEL_INDEX_HEIGHT_CM100:
			content = HEIGHT100_VALUES;
			break;
		}
		return content;
	}

	private String[] getHeightContent(int wheelIndex) {
		String content[] = null;
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			content = getHeightMetricContent(wheelIndex);
			break;
		case SettingConfig.UNIT_IMPERAL:
			content = getHeightImperialContent(wheelIndex);
			break;
		}
		return content;
	}

	private String[] getHeightImperialContent(int wheelIndex) {
		String content[] = null;
		switch (wheelIndex) {
		case WHEEL_INDEX_HEIGHT_INCH:
			// Feet comes from the whole-inch value. At 8 ft the inches are limited to 0 to 4 (up
			// to 100), and at 1 ft to 8 to 11 (from 20).
			int result[] = UnitConverter.inchToFootInch((int)Double.parseDouble(heightNum));
			if (result[0] == 8) {// 最大英尺
				content = INCH_VALUES2;
			} else if (result[0] == 1) {// 最小英尺
				content = INCH_VALUES1;
			} else {
				content = INCH_VALUES;
			}
			break;
		case WHEEL_INDEX_HEIGHT_FEET:
			content = FOOT_VALUES;
			break;
		}
		return content;
	}

	private String[] getWeightContent(int wheelIndex) {
		String content[] = null;
		switch (wheelIndex) {
		case WHEEL_INDEX_WEIGHT100:
			if (selectUnit == SettingConfig.UNIT_IMPERAL) {
				content = WEIGHT100_VALUES_POUND;
			} else {
				content = WEIGHT100_VALUES;
			}
			break;
		case WHEEL_INDEX_WEIGHT10:
			if (selectUnit == SettingConfig.UNIT_IMPERAL) {
				// In pounds, a leading 5 can only mean 500, so the tens wheel reuses the
				// single-zero list; a leading 0 limits the tens to 6 to 9, for a 60 minimum.
				if (NumberUtil.getBit100(weightNum) == 5) {
					content = WEIGHT1_VALUES;
				} else if (NumberUtil.getBit100(weightNum) == 0) {
					content = WEIGHT10_VALUES_POUND;
				} else {
					content = NUMBER_VALUES;
				}
			} else {
				// In kg, a leading 2 limits the tens to 0 to 5 and a leading 0 limits them to 3 to
				// 9, giving 30 to 250.
				if (NumberUtil.getBit100(weightNum) == 2) {
					content = WEIGHT10_VALUES;
				} else if (NumberUtil.getBit100(weightNum) == 0) {
					content = WEIGHT10_VALUES1;
				} else {
					content = NUMBER_VALUES;
				}
			}
			break;
		case WHEEL_INDEX_WEIGHT1:
			if (selectUnit == SettingConfig.UNIT_IMPERAL) {
				if (NumberUtil.getBit100(weightNum) == 5) {
					content = WEIGHT1_VALUES;
				} else {
					content = NUMBER_VALUES;
				}
			} else {
				// At 25x kg only 250 is allowed, so the ones wheel offers just 0.
				if (NumberUtil.getBit100(weightNum) == 2 && NumberUtil.getBit10(weightNum) == 5) {
					content = WEIGHT1_VALUES;
				} else {
					content = NUMBER_VALUES;
				}
			}
			break;
		}
		return content;

	}

	private String[] getStrideMetricContent(int wheelIndex) {
		String content[] = null;
		switch (wheelIndex) {
		case WHEEL_INDEX_STRIDE_CM1:
			// Any 2xx stride must be 200, so the ones and tens wheels both offer only 0; a leading
			// 0 limits the tens to 2 to 9, for a 20 cm minimum.
			if (NumberUtil.getBit100(strideNum) == 2) {
				content = STRIDE1_VALUES;
			} else {
				content = NUMBER_VALUES;
			}
			break;
		case WHEEL_INDEX_STRIDE_CM10:
			if (NumberUtil.getBit100(strideNum) == 2) {
				content = STRIDE1_VALUES;
			} else if (NumberUtil.getBit100(strideNum) == 0) {
				content = STRIDE10_VALUES;
			} else {
				content = NUMBER_VALUES;
			}
			break;
		case WHEEL_INDEX_STRIDE_CM100:
			content = STRIDE100_VALUES;
			break;
		}
		return content;
	}

	private String[] getStrideContent(int wheelIndex) {
		String content[] = null;
		switch (selectUnit) {
		case SettingConfig.UNIT_METRIC:
			content = getStrideMetricContent(wheelIndex);
			break;
		case SettingConfig.UNIT_IMPERAL:
			content = getStrideImperialContent(wheelIndex);
			break;
		}
		return content;
	}

	private String[] getStrideImperialContent(int wheelIndex) {
		String content[] = null;
		switch (wheelIndex) {
		case WHEEL_INDEX_STRIDE_INCH:
			// At 8 ft the inches are limited to 0 to 4 (up to 100); at 0 ft they run 5 to 11 (from
			// 5).
			int result[] = UnitConverter.inchToFootInch((int)Double.parseDouble(strideNum));
			if (result[0] == 8) {// 最大英尺
				content = STRIDE_INCH_VALUES2;
			} else if (result[0] == 0) {// 最小英尺
				content = STRIDE_INCH_VALUES1;
			} else {
				content = INCH_VALUES;
			}
			break;
		case WHEEL_INDEX_STRIDE_FEET:
			content = STRIDE_FOOT_VALUES;
			break;
		}
		return content;
	}

	@Override
	protected WheelView getWheel(int wheelIndex) {
		// wheelIndex must be in 0 to WHEEL_COUNT - 1.
		return wheels[wheelIndex];
	}

	@Override
	protected int getWheelCount() {
		return WHEEL_COUNT;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// scroll turns true for the wheel positioning that follows. doChange stores and clamps the
		// reading, and setChange defers the full redraw rather than running it inside this
		// callback.
		scroll = true;
		doChange();
		setChange();
	}

	protected void setChange() {
		// Resetting runCount lets the next run of the runnable redraw, even if earlier runs pushed
		// the count past 1.
		runCount = 0;
		handler.postDelayed(runnable, 10);
	}

	protected void setChangePhisical() {
		// Uses the same layout and value as the do* methods but neither clamps nor changes the
		// selected button, so it relies on the *Num fields already being in range.
		switch (setType) {
		case SET_HEIGHT:
			if (selectUnit == SettingConfig.UNIT_METRIC) {
				showWheel(WHEEL_INDEX_HEIGHT_CM100, WHEEL_INDEX_HEIGHT_CM10, WHEEL_INDEX_HEIGHT_CM1);
			} else {
				showWheel(WHEEL_INDEX_HEIGHT_FEET, WHEEL_INDEX_HEIGHT_INCH);
			}
			setStringValue(heightNum);
			break;
		case SET_WEIGHT:
			showWheel(WHEEL_INDEX_WEIGHT100, WHEEL_INDEX_WEIGHT10, WHEEL_INDEX_WEIGHT1);
			setStringValue(weightNum);
			break;
		case SET_STRIDE:
			if (selectUnit == SettingConfig.UNIT_METRIC) {
				showWheel(WHEEL_INDEX_STRIDE_CM100, WHEEL_INDEX_STRIDE_CM10, WHEEL_INDEX_STRIDE_CM1);
			} else {
				showWheel(WHEEL_INDEX_STRIDE_FEET, WHEEL_INDEX_STRIDE_INCH);
			}
			setStringValue(strideNum);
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

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// The same action literal is checked again in onReceive.
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive,action=" + action);
			if ("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED".equals(action)) {
				// onParamterChanged takes its new values from SettingConfig.
				final ParameterVO param = (ParameterVO) intent.getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
				onParamterChanged(param);
			}
		}
	};

	private void onParamterChanged(ParameterVO param) {
		// scroll goes false so the reload positions the wheels as on a fresh open; age and gender
		// are reloaded only for 353 devices.
		scroll = false;
		init();
		if(SettingConfig.isDevice353()) {
			initAge();
			initGender();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the shown birthday and age unchanged; the returned text is
		// displayed as given and parsed only on save.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SettingConfig.WHEEL_BIRTHDAY:
				String birthday = data.getStringExtra("extra_wheel_value");
				birthdayTv.setText(birthday);
				break;
			case SettingConfig.WHEEL_AGE:
				String age = data.getStringExtra("extra_wheel_value");
				ageTv.setText(age);
				break;
			}
		}
	}
	

}
