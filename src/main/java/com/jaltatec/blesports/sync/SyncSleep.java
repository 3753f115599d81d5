/*
 * Synchronizes sleep rows at /sync/sleep through SyncTemplate's hooks. getUpData sends the
 * credentials, SleepBiz's max last-modified value and the rows needing sync under "sleep". On a
 * success result, saveDownData reads the "sleep" array back, fills start, wake, bad, good, end and
 * date, and saves each row through SleepBiz.saveSyncData with a match entity holding only start.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.SleepEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.sleep.SleepBiz;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncSleep extends SyncTemplate {

	private static SyncSleep instance;

	private SyncSleep() {
	}

	/**
	 * Lazily creates the single instance and returns the same one on every later call.
	 */
	public static SyncSleep getInstance() {
		if (instance == null) {
			instance = new SyncSleep();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/sleep";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		JSONArray array = jsonResult.getJSONArray("sleep");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			SleepEntity entity = new SleepEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			// start and end are ints here, not strings as in SyncLap, so a server value that is
			// not numeric makes getInt throw.
			entity.setStart(one.getInt("start"));
			entity.setWake(one.getInt("wake"));
			entity.setBad(one.getInt("bad"));
			entity.setGood(one.getInt("good"));
			entity.setEnd(one.getInt("end"));
			entity.setDate(one.getString("date"));
			// The match uses start alone, not date, so two rows with the same date but different
			// start values carry different match values.
			SleepEntity matchEntity = new SleepEntity();
			matchEntity.setStart(entity.getStart());
			SleepBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, SleepBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		List<SleepEntity> list = SleepBiz.getInstance().getSyncNeededData();
		for (SleepEntity data : list) {
			JSONObject one = new JSONObject();
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("start", data.getStart());
			one.put("wake", data.getWake());
			one.put("bad", data.getBad());
			one.put("good", data.getGood());
			one.put("end", data.getEnd());
			one.put("date", data.getDate());
			array.put(one);
		}
		all.put("sleep", array);

		return all;
	}
}
