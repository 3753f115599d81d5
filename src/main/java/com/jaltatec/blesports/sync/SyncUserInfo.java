package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.setting.SettingConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the user's body data under the "user_info" key. It goes up only when a local change has
 * raised SettingConfig's user-info flag. Height, weight and stride are in the unit sent beside
 * them, so a download stores that unit first and then the values unchanged.
 */
public class SyncUserInfo extends SyncTemplate {

	private static SyncUserInfo instance;

	private SyncUserInfo() {
	}

	public static SyncUserInfo getInstance() {
		if (instance == null) {
			instance = new SyncUserInfo();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/userInfo";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// The server sends user_info only when it holds a newer one than max_last_modified.
		JSONObject info = jsonResult.optJSONObject(USER_INFO);
		if (info != null) {
			SettingConfig.saveUnitNoSync(info.getInt(UNIT));
			SettingConfig.savePhisical(SettingConfig.getPhsicalType(), info.getInt(HEIGHT),
					info.getInt(WEIGHT), info.getInt(STRIDE));
			SettingConfig.saveGender(info.getInt(GENDER));
			SettingConfig.saveBirthday(info.getString(BIRTHDAY));
			SettingConfig.saveUserInfoLastModified(info.getString(LAST_MODIFIED));
		}
		// Also clears the flag that savePhisical raised above.
		SettingConfig.saveUserInfoSyncNeeded(false);
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, SettingConfig.getUserInfoLastModified());

		if (SettingConfig.isUserInfoSyncNeeded()) {
			JSONObject info = new JSONObject();
			info.put(UNIT, SettingConfig.getUnit());
			info.put(HEIGHT, SettingConfig.getHeight());
			info.put(WEIGHT, SettingConfig.getWeight());
			info.put(STRIDE, SettingConfig.getStride());
			info.put(GENDER, SettingConfig.getGender());
			info.put(BIRTHDAY, SettingConfig.getBirthday());
			all.put(USER_INFO, info);
		}
		return all;
	}
}
