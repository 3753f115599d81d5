/*
 * Syncs heart-rate interval records through a SyncTemplate subclass kept as one lazily created
 * instance. saveDownData reads the hrm_interval array of a response, builds an HrmIntervalEntity
 * for each item and has HrmIntervalBiz update the stored row with the same date or insert a new
 * one. getUpData builds the reverse message: credentials, the newest local last_modified and the
 * pending rows under the same hrm_interval key. The bpm_array, date and count keys are shared by
 * both methods and must be changed together.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.hrm.HrmIntervalBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncHrmInterval extends SyncTemplate {

	private static SyncHrmInterval instance;

	private SyncHrmInterval() {
		super();
	}

	/**
	 * Built on the first call; with the constructor private, callers can only get the instance
	 * here.
	 */
	public static SyncHrmInterval getInstance() {
		if (instance == null) {
			instance = new SyncHrmInterval();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/hrmInterval";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// getJSONArray throws JSONException when hrm_interval is absent. An item with a missing
		// key or an unconvertible count ends the loop, and the items before it have already been
		// saved.
		JSONArray array = jsonResult.getJSONArray("hrm_interval");                                          
		for (int i = 0; i < array.length(); i++) {                                                             
			JSONObject one = array.getJSONObject(i);                                                             
			HrmIntervalEntity entity = new HrmIntervalEntity();                                          
			entity.setGuid(one.getString(GUID));                                                                 
			entity.setDeleted(one.getInt(DELETED));                                                              
			// Downloaded rows are stored as SYNC_STATUS_NONE regardless of what the server sent.
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);                                                  
			entity.setLast_modified(one.getString(LAST_MODIFIED));                                               
			entity.setBpm_array(one.getString("bpm_array"));                                 
			entity.setDate(one.getString("date"));                                 
			entity.setCount(one.getInt("count"));                                 

			// These records are matched by date rather than by start, so one incoming record per
			// date replaces the stored row for that date and keeps its local guid.
			HrmIntervalEntity matchEntity = new HrmIntervalEntity();                                          
			matchEntity.setDate(entity.getDate() );                                          
			HrmIntervalBiz.getInstance().saveSyncData(entity,matchEntity);                                             
		}                                                                                                    
	}                                                                                                      

	@Override                                                                                              
	protected JSONObject getUpData() throws JSONException {                                                
		// 先封装一个 JSON 对象                                                                             
		JSONObject all = new JSONObject();                                                                   

		all.put(USER_ID, LoginConfig.getUserId());                                                           
		all.put(USER_PWD, LoginConfig.getUserPwd());                                                         
		// The latest local last_modified goes at the top level, next to the credentials, not
		// inside any record.
		all.put(MAX_LAST_MODIFIED, HrmIntervalBiz.getInstance().getSyncMaxLastModified());               

		JSONArray array = new JSONArray();                                                                   
		// Only pending rows are included; an empty result still sends an empty hrm_interval array.
		List<HrmIntervalEntity> list = HrmIntervalBiz.getInstance().getSyncNeededData();             
		for (HrmIntervalEntity data : list) {                                                            
			JSONObject one = new JSONObject();                                                                 
			// guid, deleted and the three entity fields are sent per row, with no last_modified or
			// sync_status, using the keys saveDownData reads.
			one.put(GUID, data.getGuid());                                                                     
			one.put(DELETED, data.getDeleted());                                                               
			one.put("bpm_array", data.getBpm_array());                       
			one.put("date", data.getDate());                       
			one.put("count", data.getCount());                       
			array.put(one);                                                                                   
		}                                                                                                   

		all.put("hrm_interval", array);                                                  
		return all;                                                                                         
	}

}
