/*
 * Synchronizes pedometer rows at /sync/pedometer through SyncTemplate's hooks. getUpData sends the
 * credentials, PedometerBiz's max last-modified value and the rows PedometerBiz marks as needing
 * sync under "pedometer". On a success result, saveDownData reads that same key back and passes
 * each rebuilt row to PedometerBiz.saveSyncData, together with a match entity holding only its
 * date.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.PedometerEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.pedometer.PedometerBiz;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPedometer extends SyncTemplate {

	private static SyncPedometer instance;

	private SyncPedometer() {
	}

	/**
	 * Creates the instance on the first call and returns it on every later one; the constructor is
	 * private.
	 */
	public static SyncPedometer getInstance() {
		if (instance == null) {
			instance = new SyncPedometer();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/pedometer";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		JSONArray array = jsonResult.getJSONArray("pedometer");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			PedometerEntity entity = new PedometerEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			entity.setSecond(one.getInt("second"));
			entity.setStep(one.getInt("step"));
			entity.setMeter(one.getInt("meter"));
			// kcal is read and sent as a double here, whereas SyncLap treats its kcal as an int.
			entity.setKcal(one.getDouble("kcal"));
			entity.setDate(one.getString("date"));

			// Only date goes into the match entity, so two downloaded rows with the same date
			// reach saveSyncData with identical match values.
			PedometerEntity matchEntity = new PedometerEntity();
			matchEntity.setDate(entity.getDate());
			PedometerBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, PedometerBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		// An empty list still posts an empty "pedometer" array along with the credentials.
		List<PedometerEntity> list = PedometerBiz.getInstance()
				.getSyncNeededData();
		for (PedometerEntity data : list) {
			JSONObject one = new JSONObject();
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("second", data.getSecond());
			one.put("step", data.getStep());
			one.put("meter", data.getMeter());
			one.put("kcal", data.getKcal());
			one.put("date", data.getDate());
			array.put(one);
		}
		all.put("pedometer", array);

		return all;
	}
}
