/*
 * Shared data-access base for the entities that take part in server sync, each subclass supplying
 * an ORMLite dao keyed by String. It lists the rows waiting to upload, reports the newest
 * last_modified for incremental sync, and merges downloaded rows by looking for a stored match.
 * Two static helpers tell the user that the network failed, one as a toast and one as a dialog.
 */
package com.jaltatec.blesports.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.SyncEntity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public abstract class SyncBiz<E extends SyncEntity> {
	
	/**
	 * Every method below goes through dao, so a subclass has to assign it before any of them runs.
	 */
	protected RuntimeExceptionDao<E, String> dao;

	public List<E> getSyncNeededData() {
		// Rows whose sync_status is 1 are the ones returned for upload.
		return dao.queryForEq("sync_status", 1);
	}
	
	public String getSyncMaxLastModified() {
		QueryBuilder<E, String> qb = dao.queryBuilder();
		qb.selectRaw("max(last_modified)");
		String[] item = null;
		String maxLastModified = "";
		try {
			// max over an empty table yields a null column, and any query error is caught, so in
			// both cases the caller gets an empty string.
			item = qb.queryRawFirst();
			maxLastModified = item[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (maxLastModified == null) {
			maxLastModified = "";
		}
		return maxLastModified;
	}
	
	
	public void saveSyncData(E entity){
		
	}
	
	/**
	 * 通过 matchEntity 中的字段来判断这个记录是否存在，如果存在，沿用数据库中记录的 guid 执行更新操作，
	 * 如果不存在，执行入库操作。
	 */
	public void saveSyncData(E entity, E matchEntity) {
	    List<E> list = dao.queryForMatching(matchEntity);
	    if (list != null && list.size() != 0) { // 表中已经存在一条记录了
	    	// If several rows match, only the first is used; its guid is copied onto the incoming
	    	// entity so the update is applied under the guid already stored locally.
	    	E dbEntity = list.get(0);
	    	entity.setGuid(dbEntity.getGuid());
	    	dao.update(entity);
	    } else { // 表中没有记录，执行创建操作
	    	dao.create(entity);
	    }
	}
	
	public static void showNetworkToast() {
		Toast.makeText(BleSportsApplication.getInstance(), R.string.network_abnormal, Toast.LENGTH_SHORT).show();
	}
	
	public static void showNetworkAlert(Context context){
		// The OK button has a null listener, so pressing it just closes the dialog.
		new AlertDialog.Builder(context) 
		.setIcon(android.R.drawable.ic_dialog_alert) 
		.setTitle(R.string.popup_title) 
		.setMessage(R.string.network_abnormal) 
		.setPositiveButton(R.string.popup_ok, null)
		.show();
	}

}
