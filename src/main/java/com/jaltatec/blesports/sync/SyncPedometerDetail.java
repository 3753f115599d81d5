/*
 * Synchronizes per-hour step rows at /sync/pedometerDetail through SyncTemplate's hooks. Rows
 * PedometerDetailBiz marks as needing sync go up under "pedometer_detail", next to the credentials
 * and the max last-modified value. After a success result, each object in the reply's
 * "pedometer_detail" array is rebuilt and saved through PedometerDetailBiz.saveSyncData.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.PedometerDetailEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.pedometer.PedometerDetailBiz;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPedometerDetail extends SyncTemplate {

	private static SyncPedometerDetail instance;

	private SyncPedometerDetail() {
	}

	/**
	 * Lazily creates the single instance; the private constructor blocks direct construction.
	 */
	public static SyncPedometerDetail getInstance() {
		if (instance == null) {
			instance = new SyncPedometerDetail();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/pedometerDetail";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// The array key is pedometer_detail although the path spells pedometerDetail; getUpData
		// writes the same key.
		JSONArray array = jsonResult.getJSONArray("pedometer_detail");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			PedometerDetailEntity entity = new PedometerDetailEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			entity.setHour(one.getInt("hour"));
			entity.setStep(one.getInt("step"));
			entity.setDate(one.getString("date"));
			// Date and hour both go into the match entity, unlike SyncPedometer, which uses date
			// alone. For example, rows for date d at hour 8 and at hour 9 carry different match
			// values.
			PedometerDetailEntity matchEntity = new PedometerDetailEntity();
			matchEntity.setDate(entity.getDate());
			matchEntity.setHour(entity.getHour());
			PedometerDetailBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, PedometerDetailBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		// An empty list still posts an empty "pedometer_detail" array.
		List<PedometerDetailEntity> list = PedometerDetailBiz.getInstance()
				.getSyncNeededData();
		for (PedometerDetailEntity data : list) {
			JSONObject one = new JSONObject();
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("hour", data.getHour());
			one.put("step", data.getStep());
			one.put("date", data.getDate());
			array.put(one);
		}
		all.put("pedometer_detail", array);

		return all;
	}
}
