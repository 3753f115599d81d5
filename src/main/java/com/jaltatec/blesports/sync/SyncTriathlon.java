/*
 * Synchronises triathlon records with the "/sync/triathlon" endpoint through the three hooks the
 * base class declares. getUpData() sends the credentials, TriathlonBiz's newest last-modified
 * stamp and each record it reports as needing sync, all under "triathlon". saveDownData() rebuilds
 * a TriathlonEntity from every element of the reply's "triathlon" array and passes it to
 * TriathlonBiz.saveSyncData() with a second entity holding only its start. The field set is
 * SyncTrack's plus index and track_start. getInstance() creates one shared instance on first use.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.TriathlonEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.gps.track.TriathlonBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTriathlon extends SyncTemplate {
	private static SyncTriathlon instance;

	public static SyncTriathlon getInstance() {
		if (instance == null) {
			instance = new SyncTriathlon();
		}
		return instance;
	}
	private SyncTriathlon() {
	}

	@Override
	protected String getSyncUri() {
		return "/sync/triathlon";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// A missing "triathlon" array, or any missing or mistyped key below, throws JSONException
		// and ends the loop, with the earlier elements already saved.
		JSONArray jsonArray = jsonResult.getJSONArray("triathlon");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			TriathlonEntity serverEntity = new TriathlonEntity();
			serverEntity.setGuid(jsonObject.getString("guid"));
			serverEntity.setDeleted(jsonObject.getInt("deleted"));
			// Sync status is set locally to SYNC_STATUS_NONE for every downloaded record instead
			// of being read from the reply.
			serverEntity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			serverEntity.setLast_modified(jsonObject.getString("last_modified"));
			// index and track_start are the two fields this class moves that SyncTrack does not.
			// Both are written on upload and read back here.
			serverEntity.setIndex(jsonObject.getInt("index"));
			serverEntity.setTrack_start(jsonObject.getString("track_start"));
			serverEntity.setName(jsonObject.getString("name"));
			serverEntity.setStart(jsonObject.getString("start"));
			serverEntity.setCoordinate_array(jsonObject.getString("coordinate_array"));
			serverEntity.setAltitude_array(jsonObject.getString("altitude_array"));
			// Integer fields go through getInt, which truncates fractional numbers, so a
			// cadence_avg of 90.6 becomes 90.
			serverEntity.setCadence_max(jsonObject.getInt("cadence_max"));
			serverEntity.setCadence_min(jsonObject.getInt("cadence_min"));
			serverEntity.setCadence_avg(jsonObject.getInt("cadence_avg"));
			serverEntity.setTotal_point(jsonObject.getInt("total_point"));
			serverEntity.setSpeed_max(jsonObject.getDouble("speed_max"));
			serverEntity.setSpeed_avg(jsonObject.getDouble("speed_avg"));
			serverEntity.setSpeed_min(jsonObject.getDouble("speed_min"));
			serverEntity.setV_speed_max(jsonObject.getDouble("v_speed_max"));
			serverEntity.setV_speed_avg(jsonObject.getDouble("v_speed_avg"));
			serverEntity.setV_speed_min(jsonObject.getDouble("v_speed_min"));
			serverEntity.setPerimeter(jsonObject.getDouble("perimeter"));
			serverEntity.setActive_sec(jsonObject.getInt("active_sec"));
			serverEntity.setHrm_max(jsonObject.getInt("hrm_max"));
			serverEntity.setHrm_avg(jsonObject.getInt("hrm_avg"));
			serverEntity.setHrm_min(jsonObject.getInt("hrm_min"));
			serverEntity.setMode(jsonObject.getInt("mode"));
			serverEntity.setStep(jsonObject.getInt("step"));
			serverEntity.setTarget_km(jsonObject.getInt("target_km"));
			serverEntity.setTarget_kcal(jsonObject.getInt("target_kcal"));
			serverEntity.setTarget_minute(jsonObject.getInt("target_minute"));
			serverEntity.setTarget_step(jsonObject.getInt("target_step"));
			serverEntity.setSpeed_array(jsonObject.getString("speed_array"));
			serverEntity.setMeter(jsonObject.getInt("meter"));
			serverEntity.setKcal(jsonObject.getInt("kcal"));
			serverEntity.setArea(jsonObject.getDouble("area"));
			serverEntity.setType(jsonObject.getInt("type"));
			serverEntity.setEnd(jsonObject.getString("end"));
			serverEntity.setBpm_array(jsonObject.getString("bpm_array"));
			TriathlonEntity findEntity = new TriathlonEntity();
			// The second entity carries only start, so neither guid nor index reaches saveSyncData
			// through it.
			findEntity.setStart(serverEntity.getStart());
			TriathlonBiz.getInstance().saveSyncData(serverEntity, findEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("user_id", LoginConfig.getUserId());
		result.put("user_pwd", LoginConfig.getUserPwd());
		// Credentials are read from LoginConfig on every call, so a change of login takes effect
		// on the next sync.
		result.put("max_last_modified", TriathlonBiz.getInstance().getSyncMaxLastModified());
		JSONArray array = new JSONArray();
		// An empty list still sends an empty "triathlon" array. Items leave out last_modified,
		// which the download side reads.
		List<TriathlonEntity> list = TriathlonBiz.getInstance().getSyncNeededData();
		for (TriathlonEntity data : list) {
			JSONObject item = new JSONObject();
			item.put("guid", data.getGuid());
			item.put("deleted", data.getDeleted());
			item.put("index", data.getIndex());
			item.put("track_start", data.getTrack_start());
			item.put("name", data.getName());
			item.put("start", data.getStart());
			item.put("coordinate_array", data.getCoordinate_array());
			item.put("altitude_array", data.getAltitude_array());
			item.put("cadence_max", data.getCadence_max());
			item.put("cadence_min", data.getCadence_min());
			item.put("cadence_avg", data.getCadence_avg());
			item.put("total_point", data.getTotal_point());
			// Doubles pass through put(String, double), which throws JSONException on NaN or
			// infinity, so one bad speed value stops the whole upload body from being built.
			item.put("speed_max", data.getSpeed_max());
			item.put("speed_avg", data.getSpeed_avg());
			item.put("speed_min", data.getSpeed_min());
			item.put("v_speed_max", data.getV_speed_max());
			item.put("v_speed_avg", data.getV_speed_avg());
			item.put("v_speed_min", data.getV_speed_min());
			item.put("perimeter", data.getPerimeter());
			item.put("active_sec", data.getActive_sec());
			item.put("hrm_max", data.getHrm_max());
			item.put("hrm_avg", data.getHrm_avg());
			item.put("hrm_min", data.getHrm_min());
			item.put("mode", data.getMode());
			item.put("step", data.getStep());
			item.put("target_km", data.getTarget_km());
			item.put("target_kcal", data.getTarget_kcal());
			item.put("target_minute", data.getTarget_minute());
			item.put("target_step", data.getTarget_step());
			item.put("speed_array", data.getSpeed_array());
			item.put("meter", data.getMeter());
			item.put("kcal", data.getKcal());
			item.put("area", data.getArea());
			item.put("type", data.getType());
			item.put("end", data.getEnd());
			item.put("bpm_array", data.getBpm_array());
			array.put(item);
		}
		result.put("triathlon", array);
		return result;
	}
}
