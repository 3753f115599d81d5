/*
 * Sends the app's start to one of two pedometer screens: Pedometer353Activity when SettingConfig
 * reports the 353 device, otherwise PedometerActivity.
 */
package com.jaltatec.blesports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaltatec.blesports.pedometer.Pedometer353Activity;
import com.jaltatec.blesports.pedometer.PedometerActivity;
import com.jaltatec.blesports.setting.SettingConfig;

public class LaunchActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The choice is made on each creation of this screen, so a changed device setting takes
		// effect on the next launch.
		if(SettingConfig.isDevice353()){
			Intent intent = new Intent(LaunchActivity.this, Pedometer353Activity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(LaunchActivity.this, PedometerActivity.class);
			startActivity(intent);
		}
	}
}
