/*
 * Synchronises daily activity totals with the "/sync/trackToday" endpoint through the base class's
 * three hooks. getUpData() sends the credentials, TrackTodayBiz's newest last-modified stamp and
 * each record it reports as needing sync, all under "track_today". saveDownData() rebuilds a
 * TrackTodayEntity from each element of the reply's "track_today" array and passes it to
 * TrackTodayBiz.saveSyncData() with a second entity holding only its date. Unlike the track and
 * triathlon records, these carry no name, start or end, point arrays, cadence, mode or type.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.TrackTodayEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.pedometer.TrackTodayBiz;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTrackToday extends SyncTemplate {
	private static SyncTrackToday instance;

	public static SyncTrackToday getInstance() {
		// Built on first use and reused on every later call.
		if (instance == null) {
			instance = new SyncTrackToday();
		}
		return instance;
	}

	private SyncTrackToday() {
	}

	@Override
	protected String getSyncUri() {
		return "/sync/trackToday";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// A missing "track_today" array, or any missing or mistyped key below, throws
		// JSONException and stops the loop after the earlier elements have been saved.
		JSONArray jsonArray = jsonResult.getJSONArray("track_today");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			TrackTodayEntity serverEntity = new TrackTodayEntity();
			// SyncEntity
			serverEntity.setGuid(jsonObject.getString("guid"));
			serverEntity.setDeleted(jsonObject.getInt("deleted"));
			// Downloaded records always take SYNC_STATUS_NONE, because the reply's own sync state
			// is not read.
			serverEntity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			serverEntity.setLast_modified(jsonObject.getString("last_modified"));
			// TrackTodayEntity
			serverEntity.setV_speed_max(jsonObject.getDouble("v_speed_max"));
			serverEntity.setV_speed_avg(jsonObject.getDouble("v_speed_avg"));
			serverEntity.setV_speed_min(jsonObject.getDouble("v_speed_min"));
			serverEntity.setActive_sec(jsonObject.getInt("active_sec"));
			serverEntity.setTarget_kcal(jsonObject.getInt("target_kcal"));
			serverEntity.setTarget_minute(jsonObject.getInt("target_minute"));
			serverEntity.setTarget_step(jsonObject.getInt("target_step"));
			serverEntity.setPerimeter(jsonObject.getDouble("perimeter"));
			serverEntity.setHrm_max(jsonObject.getInt("hrm_max"));
			serverEntity.setHrm_avg(jsonObject.getInt("hrm_avg"));
			serverEntity.setHrm_min(jsonObject.getInt("hrm_min"));
			serverEntity.setStep(jsonObject.getInt("step"));
			serverEntity.setTarget_km(jsonObject.getInt("target_km"));
			serverEntity.setMeter(jsonObject.getInt("meter"));
			serverEntity.setKcal(jsonObject.getInt("kcal"));
			serverEntity.setArea(jsonObject.getDouble("area"));
			serverEntity.setDate(jsonObject.getString("date"));
			serverEntity.setSpeed_max(jsonObject.getDouble("speed_max"));
			serverEntity.setSpeed_avg(jsonObject.getDouble("speed_avg"));
			serverEntity.setSpeed_min(jsonObject.getDouble("speed_min"));
			TrackTodayEntity findEntity = new TrackTodayEntity();
			// Only date is set on the second argument, so date is the only field of the record
			// that it carries to saveSyncData.
			findEntity.setDate(serverEntity.getDate());
			TrackTodayBiz.getInstance().saveSyncData(serverEntity, findEntity);
		}

	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("user_id", LoginConfig.getUserId());
		result.put("user_pwd", LoginConfig.getUserPwd());
		result.put("max_last_modified", TrackTodayBiz.getInstance().getSyncMaxLastModified());
		JSONArray array = new JSONArray();
		List<TrackTodayEntity> list = TrackTodayBiz.getInstance().getSyncNeededData();
		// Each item mirrors the fields saveDownData reads, except last_modified, which is not
		// sent. An empty list yields an empty array.
		for (TrackTodayEntity data : list) {
			JSONObject item = new JSONObject();
			// SyncEntity
			item.put("guid", data.getGuid());
			item.put("deleted", data.getDeleted());
			// TrackTodayEntity
			item.put("v_speed_max", data.getV_speed_max());
			item.put("v_speed_avg", data.getV_speed_avg());
			item.put("v_speed_min", data.getV_speed_min());
			item.put("active_sec", data.getActive_sec());
			item.put("target_kcal", data.getTarget_kcal());
			item.put("target_minute", data.getTarget_minute());
			item.put("target_step", data.getTarget_step());
			item.put("perimeter", data.getPerimeter());
			item.put("hrm_max", data.getHrm_max());
			item.put("hrm_avg", data.getHrm_avg());
			item.put("hrm_min", data.getHrm_min());
			item.put("step", data.getStep());
			item.put("target_km", data.getTarget_km());
			item.put("meter", data.getMeter());
			item.put("kcal", data.getKcal());
			item.put("area", data.getArea());
			// Date travels as a string in both directions, and saveDownData copies the same value
			// onto its second entity.
			item.put("date", data.getDate());
			item.put("speed_max", data.getSpeed_max());
			item.put("speed_avg", data.getSpeed_avg());
			item.put("speed_min", data.getSpeed_min());
			array.put(item);
		}
		result.put("track_today", array);
		return result;
	}
}
