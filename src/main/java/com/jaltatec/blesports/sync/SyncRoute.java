/*
 * Synchronizes route rows at /sync/route through SyncTemplate's hooks. getUpData sends the
 * credentials, RouteBiz's max last-modified value and every row RouteBiz reports as needing sync
 * under "route". On a success result, saveDownData reads the reply's "route" array and saves each
 * row, with its name, start and altitude and coordinate array strings, through
 * RouteBiz.saveSyncData.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.gps.route.RouteBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRoute extends SyncTemplate {

	private static SyncRoute instance;

	private SyncRoute() {
	}

	/**
	 * Lazily creates the single instance and returns the same one on every later call.
	 */
	public static SyncRoute getInstance() {
		if (instance == null) {
			instance = new SyncRoute();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/route";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		JSONArray array = jsonResult.getJSONArray("route");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			RouteEntity entity = new RouteEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			entity.setName(one.getString("name"));
			entity.setStart(one.getString("start"));
			// The altitude and coordinate arrays travel as plain strings in both directions; this
			// code never parses them.
			entity.setAltitude_array(one.getString("altitude_array"));
			entity.setCoordinate_array(one.getString("coordinate_array"));
			// Only start is copied into the match entity, as in SyncLap and SyncPoi.
			RouteEntity matchEntity = new RouteEntity();
			matchEntity.setStart(entity.getStart());
			RouteBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, RouteBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		// An empty list still posts an empty "route" array with the credentials.
		List<RouteEntity> list = RouteBiz.getInstance().getSyncNeededData();
		for (RouteEntity data : list) {
			JSONObject one = new JSONObject();
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("name", data.getName());
			one.put("start", data.getStart());
			one.put("altitude_array", data.getAltitude_array());
			one.put("coordinate_array", data.getCoordinate_array());
			array.put(one);
		}
		all.put("route", array);

		return all;
	}
}
