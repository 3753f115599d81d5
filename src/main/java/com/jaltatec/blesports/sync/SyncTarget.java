package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.setting.SettingConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the daily target under the "target" key. It goes up only when a local change has raised
 * SettingConfig's target flag. The distance travels in metres, whatever the unit.
 */
public class SyncTarget extends SyncTemplate {

	private static final double METRE_PER_KM = 1000;
	private static final double METRE_PER_MILE = 1609.344;

	private static SyncTarget instance;

	private SyncTarget() {
	}

	public static SyncTarget getInstance() {
		if (instance == null) {
			instance = new SyncTarget();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/target";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// The server sends target only when it holds a newer one than max_last_modified.
		JSONObject target = jsonResult.optJSONObject(TARGET);
		if (target != null) {
			// saveTarget takes the distance in the current unit.
			double metrePerUnit = SettingConfig.isMetric() ? METRE_PER_KM : METRE_PER_MILE;
			int distance = (int) Math.round(target.getInt(METER) / metrePerUnit);
			SettingConfig.saveTarget(target.getInt(TYPE), target.getInt(STEP),
					target.getInt(KCAL), target.getInt(MINUTE), distance);
			SettingConfig.saveTargetLastModified(target.getString(LAST_MODIFIED));
		}
		// Also clears the flag that saveTarget raised above.
		SettingConfig.saveTargetSyncNeeded(false);
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, SettingConfig.getTargetLastModified());

		if (SettingConfig.isTargetSyncNeeded()) {
			double metrePerUnit = SettingConfig.isMetric() ? METRE_PER_KM : METRE_PER_MILE;
			JSONObject target = new JSONObject();
			target.put(TYPE, SettingConfig.getTargetType());
			// The step target is kept under the "pace" name in SettingConfig.
			target.put(STEP, SettingConfig.getTargetPace());
			target.put(METER, Math.round(SettingConfig.getTargetDistance() * metrePerUnit));
			target.put(KCAL, SettingConfig.getTargetKcal());
			target.put(MINUTE, SettingConfig.getTargetMinute());
			all.put(TARGET, target);
		}
		return all;
	}
}
