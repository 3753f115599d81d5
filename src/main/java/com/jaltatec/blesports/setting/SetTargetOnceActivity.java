/*
 * Same target editor under a different title, reading and saving the one-off target values in
 * SettingConfig instead of the standing ones.
 */
package com.jaltatec.blesports.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.zhy.L;

/**
 * 设置一次性锻炼目标
 */
public class SetTargetOnceActivity extends SetTargetActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title is set afterwards because super.onCreate inflates the layout.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.btn_setting_taget_once);
	}
	
	@Override
	protected void initSetting() {
		targetType = SettingConfig.getTargetTypeOnce();
		caloriesNum = "" + SettingConfig.getTargetKcalOnce();
		distanceNum = "" + SettingConfig.getTargetDistanceOnce();
		minuteNum = "" + SettingConfig.getTargetMinuteOnce();
		paceNum = "" + SettingConfig.getTargetPaceOnce();	
		
		if (L.isDebug) {
			L.d("targetType=%d, caloriesNum=%s, distanceNum=%s, minuteNum=%s, paceNum=%s", targetType, caloriesNum, distanceNum, minuteNum, paceNum);
		}
	}
	
	@Override
	protected void save() {
		SettingConfig.saveTargetOnce(targetType, Integer.parseInt(paceNum), Integer.parseInt(caloriesNum), Integer.parseInt(minuteNum), Integer.parseInt(distanceNum));
	}
	
}
