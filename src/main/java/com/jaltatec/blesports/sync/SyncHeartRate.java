/*
 * Syncs heart-rate records through a SyncTemplate subclass held as one lazily created instance.
 * saveDownData walks the heart_rate array of a response, builds a HeartRateEntity for each item
 * and hands it to HeartRateBiz together with a match object keyed on start, so an existing row is
 * updated and a new one inserted. getUpData goes the other way, wrapping the user credentials, the
 * newest local last_modified and each pending row into one JSON object under the same heart_rate
 * key. Field names and the table key must stay identical in the two methods.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.HeartRateEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.hrm.HeartRateBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncHeartRate extends SyncTemplate {

	private static SyncHeartRate instance;

	private SyncHeartRate() {
		super();
	}

	/**
	 * The instance is built on the first call; with the constructor private, this is the only way
	 * to obtain one.
	 */
	public static SyncHeartRate getInstance() {
		if (instance == null) {
			instance = new SyncHeartRate();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/heartRate";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// getJSONArray throws JSONException if the key is missing. A bad item further down (a
		// missing key, or a value that getInt, getDouble or getString cannot convert) ends the
		// loop, and the items before it are already saved.
		JSONArray array = jsonResult.getJSONArray("heart_rate");    
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			HeartRateEntity entity = new HeartRateEntity();
			entity.setGuid(one.getString(GUID));
			entity.setDeleted(one.getInt(DELETED));
			// Downloaded records are stored as SYNC_STATUS_NONE whatever status the server sent.
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);
			entity.setLast_modified(one.getString(LAST_MODIFIED));
			entity.setStart(one.getString("start"));
			entity.setWeightloss(one.getInt("weightloss"));
			entity.setTotal_sec(one.getInt("total_sec"));
			entity.setWarmup(one.getInt("warmup"));
			entity.setAerobic(one.getInt("aerobic"));
			entity.setAthletic(one.getInt("athletic"));
			entity.setAvg_bpm(one.getInt("avg_bpm"));
			entity.setMax_bpm(one.getInt("max_bpm"));
			entity.setKcal(one.getDouble("kcal"));
			entity.setBpm_array(one.getString("bpm_array"));
			
			// Only start is set, so the lookup matches on start alone; a record whose start is
			// already stored updates that row under its local guid instead of adding a second row.
			HeartRateEntity matchEntity = new HeartRateEntity();
			matchEntity.setStart(entity.getStart() );  
			HeartRateBiz.getInstance().saveSyncData(entity,matchEntity);           
		}                                                                                                    
	}                                                                                                      

	@Override                                                                                              
	protected JSONObject getUpData() throws JSONException {                                                
		// 先封装一个 JSON 对象                                                                             
		JSONObject all = new JSONObject();                                                                   

		all.put(USER_ID, LoginConfig.getUserId());                                                           
		all.put(USER_PWD, LoginConfig.getUserPwd());                                                         
		// Sent so the other side can tell which of its records are newer than the latest local
		// change.
		all.put(MAX_LAST_MODIFIED, HeartRateBiz.getInstance().getSyncMaxLastModified());               

		JSONArray array = new JSONArray();                                                                   
		// Only rows pending upload are listed; if there are none, an empty heart_rate array is
		// still sent.
		List<HeartRateEntity> list = HeartRateBiz.getInstance().getSyncNeededData();             
		for (HeartRateEntity data : list) {                                                            
			JSONObject one = new JSONObject();                                                                 
			// Neither last_modified nor sync_status is sent per row; each item carries guid,
			// deleted and the entity's own fields, under the same keys that saveDownData reads.
			one.put(GUID, data.getGuid());                                                                     
			one.put(DELETED, data.getDeleted());                                                               
			one.put("start", data.getStart());                       
			one.put("weightloss", data.getWeightloss());                       
			one.put("total_sec", data.getTotal_sec());                       
			one.put("warmup", data.getWarmup());                       
			one.put("aerobic", data.getAerobic());                       
			one.put("athletic", data.getAthletic());                       
			one.put("avg_bpm", data.getAvg_bpm());                       
			one.put("max_bpm", data.getMax_bpm());                       
			one.put("kcal", data.getKcal());                       
			one.put("bpm_array", data.getBpm_array());                       
			array.put(one);                                                                                   
		}                                                                                                   

		all.put("heart_rate", array);                                                  
		return all;                                                                                         
	}
}
