/*
 * Stores and looks up interval heart-rate records, one row per date, through the ORMLite dao set
 * in the private constructor. Saving creates a row for a new date and otherwise overwrites only
 * today's row. The lookups return the row for a date, the nearest row after or before a date, the
 * newest row, or all dates newest first. Query failures are printed and returned as null or an
 * empty list, so callers treat them like missing data.
 */
package com.jaltatec.blesports.hrm;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HrmIntervalBiz extends SyncBiz<HrmIntervalEntity> {

	private final static String TAG = "HrmIntervalBiz";
	
	private static HrmIntervalBiz instance;
	
	private HrmIntervalBiz() {
		this.dao = DatabaseHelper.getHelper().getHrmIntervalDao();
	}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static HrmIntervalBiz getInstance() {
		if (instance == null)
			instance = new HrmIntervalBiz();
		return instance;
	}
	
	/**
	 * 保存bpm数据，已存在的记录只在当天时更新
	 * @param entity
	 */
	public void saveHrmData(HrmIntervalEntity entity) {
		List<HrmIntervalEntity> list = dao.queryForEq("date", entity.getDate());
		if (list == null || list.size() == 0) {

			// create
			entity.setGuid(Guid.genCompatGuid());
			entity.setDeleted(0);
			
			// Both creating and updating set sync_status to 1.
			entity.setSync_status(1);
			
			dao.create(entity);
			if (L.isDebug) L.i(TAG, "saveHrmData: create date=" + entity.getDate());
		} else {
			
			// A repeat save for a past date is ignored. For today, the first matching row takes
			// the new count and bpm string, and its other columns are kept.
			if (DateUtil.isTodayCompat(entity.getDate())) {
				// update
				HrmIntervalEntity dbEntity = list.get(0);
				
				dbEntity.setCount(entity.getCount());
				dbEntity.setBpm_array(entity.getBpm_array());
				dbEntity.setSync_status(1);
				dao.update(dbEntity);
				if (L.isDebug) L.i(TAG, "saveHrmData: update date=" + entity.getDate());
			}
		}
	}
	
	public HrmIntervalEntity getHrmDataByDate(String compatDate) {
		List<HrmIntervalEntity> list = dao.queryForEq("date", compatDate);
		HrmIntervalEntity ret = null;
		if (list != null && list.size() > 0) {
			// If several rows share a date, only the first is returned.
			ret = list.get(0);
		}
		return ret;
	}

	public HrmIntervalEntity getNextHrmData(String date) {
		QueryBuilder<HrmIntervalEntity, String> qb = dao.queryBuilder();
		HrmIntervalEntity entity = null;
		try {
			// "Next" is the smallest stored date greater than the given one under the database's
			// ordering of the date column. getPreviousHrmData mirrors this with lt and a
			// descending sort.
			qb.where().gt("date", date);
			qb.orderBy("date", true);
			entity = dao.queryForFirst(qb.prepare());

		} catch (SQLException e) {
			
			e.printStackTrace();
		}

		return entity;
	}

	public HrmIntervalEntity getPreviousHrmData(String date) {
		QueryBuilder<HrmIntervalEntity, String> qb = dao.queryBuilder();
		HrmIntervalEntity entity = null;
		try {
			qb.where().lt("date", date);
			qb.orderBy("date", false);
			entity = dao.queryForFirst(qb.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entity;
	}
	
	public HrmIntervalEntity getLatestHrmData() {
		QueryBuilder<HrmIntervalEntity, String> qb = dao.queryBuilder();
		HrmIntervalEntity entity = null;
		try {
			// With no filter, the descending sort puts the newest date first.
			qb.orderBy("date", false);
			entity = dao.queryForFirst(qb.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entity;
	}
	
	public List<String> getAllStartDate() {
		
		QueryBuilder<HrmIntervalEntity, String> qb = dao.queryBuilder();
		// Only the date column is selected, so each raw row holds one element.
		qb.selectRaw("date");
		qb.orderBy("date", false);
		
		List<String> ret = new ArrayList<String>();
		
		try {
			GenericRawResults<String[]> rs = qb.queryRaw();
			for (String[] one : rs) {
				ret.add(one[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	public void insertDebugData() {
		// Builds seven records two days apart, starting seven days back, at offsets -7, -5, -3,
		// -1, +1, +3 and +5 days. Each holds 24 × 60 = 1440 "hour:minute:bpm" entries with random
		// bpm from 0 to 239. The trailing comma is dropped later by split(",").
		Date date = DateUtil.addDay(DateUtil.getCurrentDate(), -7);
		for (int d = 0; d < 7; d++) {
			String sDate = DateUtil.formatCompatDateString(date);
			
			HrmIntervalEntity entity = new HrmIntervalEntity();
			entity.setGuid(Guid.genCompatGuid());
			entity.setDeleted(0);
			entity.setSync_status(1);
			entity.setDate(sDate);
			
			StringBuilder sb = new StringBuilder();
			
			Random r = new Random();
			for (int i = 0; i < 24; i++) {
				for (int j = 0; j < 60; j++) {
					int bpm = r.nextInt(240);
					sb.append(String.format(Locale.US, "%d%s%d%s%d%s", i, ":", j, ":", bpm, ","));
				}
			}
			entity.setCount(1440);
			entity.setBpm_array(sb.toString());
			
			// Saving through saveHrmData means a date already stored is overwritten only if it is
			// today.
			saveHrmData(entity);
			
			date = DateUtil.addDay(date, 2);
		}

	}
	
	/**
	 * 
	 * @return compatDate
	 */
	public List<String[]> getAllDate() {
		
		// Unlike getAllStartDate, whole raw rows are returned, and callers read element 0 as the
		// date.
		QueryBuilder<HrmIntervalEntity, String> qb = dao.queryBuilder();
		List<String[]> ret = new ArrayList<String[]>();
		try {
			qb.selectRaw("date");
			qb.orderBy("date", false);
			
			GenericRawResults<String[]> rs = qb.queryRaw();

			for (String[] one : rs) {
				
				ret.add(one);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
