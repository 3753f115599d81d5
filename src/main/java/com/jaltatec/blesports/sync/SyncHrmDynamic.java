/*
 * Syncs dynamic heart-rate records as a SyncTemplate subclass kept as a single lazily created
 * instance. On download, saveDownData turns each item of the hrm_dynamic array into an
 * HrmDynamicEntity and passes it to HrmDynamicBiz along with a match object holding only start, so
 * a row with the same start is updated and an unmatched one is inserted. On upload, getUpData
 * packs the credentials, the newest local last_modified and the pending rows into one JSON object
 * under that same hrm_dynamic key. The step, bpm_array, count, minute and start keys appear in
 * both directions and must be changed together.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.blesports.hrm.HrmDynamicBiz;
import com.jaltatec.blesports.login.LoginConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncHrmDynamic extends SyncTemplate {

	private static SyncHrmDynamic instance;

	private SyncHrmDynamic() {
		super();
	}

	/**
	 * Created on the first call; the private constructor leaves this as the only source of an
	 * instance.
	 */
	public static SyncHrmDynamic getInstance() {
		if (instance == null) {
			instance = new SyncHrmDynamic();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/hrmDynamic";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// A response without hrm_dynamic throws JSONException here. An item that lacks a key, or
		// holds a value that cannot be read as the requested type, stops the loop, with the
		// earlier items already stored.
		JSONArray array = jsonResult.getJSONArray("hrm_dynamic");                                          
		for (int i = 0; i < array.length(); i++) {                                                             
			JSONObject one = array.getJSONObject(i);                                                             
			HrmDynamicEntity entity = new HrmDynamicEntity();                                          
			entity.setGuid(one.getString(GUID));                                                                 
			entity.setDeleted(one.getInt(DELETED));                                                              
			// Records coming from the server are saved as SYNC_STATUS_NONE, whatever status they
			// carried.
			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);                                                  
			entity.setLast_modified(one.getString(LAST_MODIFIED));                                               
			entity.setStep(one.getInt("step"));                                 
			entity.setBpm_array(one.getString("bpm_array"));                                 
			entity.setCount(one.getInt("count"));                                 
			entity.setMinute(one.getInt("minute"));                                 
			entity.setStart(one.getString("start"));                                 

			// The match object carries start and nothing else, so two records with the same start
			// collapse into one stored row, which keeps its local guid on update.
			HrmDynamicEntity matchEntity = new HrmDynamicEntity();                                          
			matchEntity.setStart(entity.getStart() );                                          
			HrmDynamicBiz.getInstance().saveSyncData(entity,matchEntity);                                             
		}                                                                                                    
	}                                                                                                      

	@Override                                                                                              
	protected JSONObject getUpData() throws JSONException {                                                
		// 先封装一个 JSON 对象                                                                             
		JSONObject all = new JSONObject();                                                                   

		all.put(USER_ID, LoginConfig.getUserId());                                                           
		all.put(USER_PWD, LoginConfig.getUserPwd());                                                         
		// The newest local last_modified travels with the credentials at the top level, not inside
		// any single record.
		all.put(MAX_LAST_MODIFIED, HrmDynamicBiz.getInstance().getSyncMaxLastModified());               

		JSONArray array = new JSONArray();                                                                   
		// Only rows that getSyncNeededData reports as pending are sent; with none, the hrm_dynamic
		// array goes out empty.
		List<HrmDynamicEntity> list = HrmDynamicBiz.getInstance().getSyncNeededData();             
		for (HrmDynamicEntity data : list) {                                                            
			JSONObject one = new JSONObject();                                                                 
			// Each item holds guid, deleted and the entity's own fields; last_modified and
			// sync_status are left out of the per-row data.
			one.put(GUID, data.getGuid());                                                                     
			one.put(DELETED, data.getDeleted());                                                               
			one.put("step", data.getStep());                       
			one.put("bpm_array", data.getBpm_array());                       
			one.put("count", data.getCount());                       
			one.put("minute", data.getMinute());                       
			one.put("start", data.getStart());                       
			array.put(one);                                                                                   
		}                                                                                                   

		all.put("hrm_dynamic", array);                                                  
		return all;                                                                                         
	}

}
