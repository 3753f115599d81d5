/*
 * Synchronizes sleep detail rows at /sync/sleepDetail through SyncTemplate's hooks. Rows
 * SleepDetailBiz reports as needing sync go up under "sleep_detail" with the credentials and the
 * max last-modified value. After a success result, each object in the reply's "sleep_detail" array
 * is rebuilt with start, hour and step and saved through SleepDetailBiz.saveSyncData.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.SleepDetailEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.sleep.SleepDetailBiz;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncSleepDetail extends SyncTemplate {

	private static SyncSleepDetail instance;

	private SyncSleepDetail() {
	}

	/**
	 * Lazily creates the single instance and returns the same one on every later call.
	 */
	public static SyncSleepDetail getInstance() {
		if (instance == null) {
			instance = new SyncSleepDetail();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/sleepDetail";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// The array key is sleep_detail while the path spells sleepDetail; getUpData writes the
		// same key.
		JSONArray array = jsonResult.getJSONArray("sleep_detail");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			SleepDetailEntity entity = new SleepDetailEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			entity.setStart(one.getInt("start"));
			entity.setHour(one.getInt("hour"));
			entity.setStep(one.getInt("step"));
			// start and hour both go into the match entity, so rows with start s at hour 1 and at
			// hour 2 carry different match values.
			SleepDetailEntity matchEntity = new SleepDetailEntity();
			matchEntity.setStart(entity.getStart());
			matchEntity.setHour(entity.getHour());
			SleepDetailBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, SleepDetailBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		List<SleepDetailEntity> list = SleepDetailBiz.getInstance()
				.getSyncNeededData();
		for (SleepDetailEntity data : list) {
			JSONObject one = new JSONObject();
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("start", data.getStart());
			one.put("hour", data.getHour());
			one.put("step", data.getStep());
			array.put(one);
		}
		all.put("sleep_detail", array);

		return all;
	}
}
