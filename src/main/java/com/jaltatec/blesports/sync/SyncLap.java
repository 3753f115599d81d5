/*
 * Synchronizes lap records with the server through the three hooks SyncTemplate.sync calls, using
 * the path /sync/lap. getUpData puts the login credentials and LapBiz's max last-modified value at
 * the top level, and puts every lap LapBiz reports as needing sync into a "lap" array. When the
 * reply's result is success, saveDownData walks the reply's "lap" array, rebuilds each object as a
 * LapEntity and passes it to LapBiz.saveSyncData one row at a time. Both directions use the same
 * per-row field names apart from last_modified, which is only read down, so a new column has to be
 * added to both lists.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.LapEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.gps.track.LapBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLap extends SyncTemplate {

	/**
	 * Shared instance, null until the first getInstance call.
	 */
	private static SyncLap instance;

	private SyncLap() {
	}

	/**
	 * Creates the instance on first use and returns the same object afterwards; the private
	 * constructor leaves this as the only way to get one.
	 */
	public static SyncLap getInstance() {
		if (instance == null) {
			instance = new SyncLap();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		// sync appends this to the server base to form the request URL.
		return "/sync/lap";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// getJSONArray throws JSONException if the reply has no "lap" key, and sync catches, logs
		// and rethrows it. An empty array saves nothing.
		JSONArray array = jsonResult.getJSONArray("lap");
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			LapEntity entity = new LapEntity();
			// Each get call throws JSONException on a missing or unconvertible field, so one bad
			// row ends the loop after earlier rows were already handed to saveSyncData.
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			// Every downloaded row is stored with SYNC_STATUS_NONE, whatever the server sent.
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));

			entity.setTrack_start(one.getString("track_start"));
			entity.setEnd_point(one.getInt("end_point"));
			entity.setStart_point(one.getInt("start_point"));
			entity.setLap(one.getInt("lap"));
			entity.setName(one.getString("name"));
			entity.setAltitude_array(one.getString("altitude_array"));
			entity.setCoordinate_array(one.getString("coordinate_array"));
			entity.setStart(one.getString("start"));
			entity.setCadence_max(one.getInt("cadence_max"));
			entity.setCadence_min(one.getInt("cadence_min"));
			entity.setCadence_avg(one.getInt("cadence_avg"));
			entity.setTotal_point(one.getInt("total_point"));
			entity.setSpeed_max(one.getDouble("speed_max"));
			entity.setSpeed_avg(one.getDouble("speed_avg"));
			entity.setSpeed_min(one.getDouble("speed_min"));
			entity.setV_speed_max(one.getDouble("v_speed_max"));
			entity.setV_speed_avg(one.getDouble("v_speed_avg"));
			entity.setV_speed_min(one.getDouble("v_speed_min"));
			entity.setPerimeter(one.getDouble("perimeter"));
			entity.setActive_sec(one.getInt("active_sec"));
			entity.setHrm_max(one.getInt("hrm_max"));
			entity.setHrm_avg(one.getInt("hrm_avg"));
			entity.setHrm_min(one.getInt("hrm_min"));
			entity.setMode(one.getInt("mode"));
			entity.setStep(one.getInt("step"));
			entity.setTarget_km(one.getInt("target_km"));
			entity.setTarget_kcal(one.getInt("target_kcal"));
			entity.setTarget_minute(one.getInt("target_minute"));
			entity.setTarget_step(one.getInt("target_step"));
			entity.setSpeed_array(one.getString("speed_array"));

			entity.setMeter(one.getInt(METER));
			entity.setKcal(one.getInt(KCAL));
			entity.setArea(one.getDouble("area"));
			entity.setType(one.getInt("type"));
			entity.setEnd(one.getString("end"));
			entity.setBpm_array(one.getString("bpm_array"));
			
			// Only start is copied into the second argument; every other field of matchEntity
			// keeps its default.
			LapEntity matchEntity = new LapEntity();
			matchEntity.setStart(entity.getStart());
			LapBiz.getInstance().saveSyncData(entity, matchEntity);
		}
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		all.put(MAX_LAST_MODIFIED, LapBiz.getInstance()
				.getSyncMaxLastModified());

		JSONArray array = new JSONArray();
		// With nothing to send, the request still goes out, carrying an empty "lap" array next to
		// the credentials.
		List<LapEntity> list = LapBiz.getInstance().getSyncNeededData();
		for (LapEntity data : list) {
			JSONObject one = new JSONObject();
			// Rows carry no last_modified or sync status; the only timestamp sent is the top-level
			// max_last_modified.
			one.put(GUID, data.getGuid());
			one.put(DELETED, data.getDeleted());

			one.put("track_start", data.getTrack_start());
			one.put("end_point", data.getEnd_point());
			one.put("start_point", data.getStart_point());
			one.put("lap", data.getLap());
			one.put("name", data.getName());
			one.put("altitude_array", data.getAltitude_array());
			one.put("coordinate_array", data.getCoordinate_array());
			one.put("start", data.getStart());
			one.put("cadence_max", data.getCadence_max());
			one.put("cadence_min", data.getCadence_min());
			one.put("cadence_avg", data.getCadence_avg());
			one.put("total_point", data.getTotal_point());
			one.put("speed_max", data.getSpeed_max());
			one.put("speed_avg", data.getSpeed_avg());
			one.put("speed_min", data.getSpeed_min());
			one.put("v_speed_max", data.getV_speed_max());
			one.put("v_speed_avg", data.getV_speed_avg());
			one.put("v_speed_min", data.getV_speed_min());
			one.put("perimeter", data.getPerimeter());
			one.put("active_sec", data.getActive_sec());
			one.put("hrm_max", data.getHrm_max());
			one.put("hrm_avg", data.getHrm_avg());
			one.put("hrm_min", data.getHrm_min());
			one.put("mode", data.getMode());
			one.put("step", data.getStep());
			one.put("target_km", data.getTarget_km());
			one.put("target_kcal", data.getTarget_kcal());
			one.put("target_minute", data.getTarget_minute());
			one.put("target_step", data.getTarget_step());
			one.put("speed_array", data.getSpeed_array());

			one.put(METER, data.getMeter());
			one.put(KCAL, data.getKcal());
			one.put("area", data.getArea());
			one.put("type", data.getType());
			one.put("end", data.getEnd());
			one.put("bpm_array", data.getBpm_array());
			array.put(one);
		}
		// This is the same key saveDownData reads from the reply, so renaming it means changing
		// both.
		all.put("lap", array);

		return all;
	}
}
