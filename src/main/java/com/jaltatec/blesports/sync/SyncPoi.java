/*
 * Synchronizes Poi rows at /sync/poi through SyncTemplate's hooks. getUpData puts the credentials,
 * PoiBiz's max last-modified value and the rows PoiBiz reports as needing sync under "poi". On a
 * success result, saveDownData reads the reply's "poi" array back, rebuilds each row with name,
 * start, icon and the lat, lon and ati numbers, and saves it through PoiBiz.saveSyncData.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.gps.poi.PoiBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPoi extends SyncTemplate {

	private static SyncPoi instance;

	private SyncPoi() {
	}

	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static SyncPoi getInstance() {
		if (instance == null) {
			instance = new SyncPoi();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/poi";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		JSONArray array = jsonResult.getJSONArray("poi");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			PoiEntity entity = new PoiEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			entity.setName(one.getString("name"));
			entity.setStart(one.getString("start"));
			// icon is read as an int and lat, lon and ati as doubles; a missing or non-numeric
			// value makes the get call throw JSONException and stops the loop.
			entity.setIcon(one.getInt("icon"));
			entity.setLat(one.getDouble("lat"));
			entity.setLon(one.getDouble("lon"));
			entity.setAti(one.getDouble("ati"));
			// Only start is copied into the match entity; name, icon and coordinates are left
			// unset there.
			PoiEntity matchEntity = new PoiEntity();
			matchEntity.setStart(entity.getStart());
			PoiBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, PoiBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		List<PoiEntity> list = PoiBiz.getInstance().getSyncNeededData();
		for (PoiEntity data : list) {
			JSONObject one = new JSONObject();
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("name", data.getName());
			one.put("start", data.getStart());
			one.put("icon", data.getIcon());
			one.put("lat", data.getLat());
			one.put("lon", data.getLon());
			one.put("ati", data.getAti());
			array.put(one);
		}
		all.put("poi", array);

		return all;
	}
}
