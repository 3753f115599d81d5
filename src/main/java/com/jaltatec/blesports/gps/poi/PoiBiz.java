/*
 * Singleton data access for the POI table through the ORMLite dao inherited from SyncBiz. A record
 * is identified by its start timestamp string: savePoiData inserts or revives by start, and next,
 * previous and latest navigate by comparing start strings. Deletes are soft (deleted=1), and every
 * write path here sets sync_status=1. Most listing queries keep only deleted=0 rows, while the
 * start and location lookups also return deleted ones. Icon indexes map to drawable ids loaded
 * once and cached.
 */
package com.jaltatec.blesports.gps.poi;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PoiBiz extends SyncBiz<PoiEntity> {
	private static final String TAG = "PoiBiz";

	private static PoiBiz instance;

	private int[] iconResIds;

	private PoiBiz() {
		dao = DatabaseHelper.getHelper().getPoiDao();
	}

	/**
	 * Created on first call and reused afterwards. The constructor fetches the dao from
	 * DatabaseHelper.
	 */
	public static PoiBiz getInstance() {
		if (instance == null) {
			instance = new PoiBiz();
		}
		return instance;
	}

	public PoiEntity savePoiData(PoiEntity entity) {

		// Matches on start. Only the first match is used.
		List<PoiEntity> list = dao.queryForEq("start", entity.getStart());
		if (list == null || list.size() == 0) {
			// 資料不存在，添加
			entity.setDeleted(0);
			entity.setGuid(Guid.genCompatGuid());
			entity.setSync_status(1);
			dao.create(entity);

			if (L.isDebug) {
				L.i("insert PoiData: startTime=%s", entity.getStart());
			}

		} else {
			PoiEntity dbEntity = list.get(0);

			// 資料存在，更改（僅名稱和圖標）
			if (dbEntity.getDeleted() == 1 || !dbEntity.getName().equals(entity.getName())
					|| dbEntity.getIcon() != entity.getIcon()) {
				dbEntity.setName(entity.getName());
				dbEntity.setIcon(entity.getIcon());
				dbEntity.setSync_status(1);
				dbEntity.setDeleted(0);

				dao.update(dbEntity);

				if (L.isDebug) {
					L.w("update PoiData: startTime=%s, old name=%s, new name=%s",
							entity.getStart(), dbEntity.getName(), entity.getName());
				}
			}
		}
		// Returns the caller's entity in both branches, not the stored record.
		return entity;
	}

	/**
	 * poi总数
	 * 
	 * @return
	 */
	public int getPoiCount() {
		int count = 0;
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		try {
			qb.setCountOf(true);
			qb.where().eq("deleted", 0);
			// Counts undeleted POIs only. The result is 0 if the query throws.
			count = (int) dao.countOf(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 是否存在相同名称的poi
	 * 
	 * @param name
	 * @return
	 */
	public boolean isPoiNameExist(String name) {
		int count = 0;
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		try {
			qb.setCountOf(true);
			// Only undeleted rows count, so the name of a soft-deleted POI can be reused. A query
			// failure reports false.
			qb.where().eq("name", name).and().eq("deleted", 0);
			count = (int) dao.countOf(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count == 0 ? false : true;
	}

	public void updatePoiData(PoiEntity entity) {
		dao.update(entity);
	}

	public boolean isStartTimeExist(String compatDateTimeStart) {
		List<PoiEntity> list = dao.queryForEq("start", compatDateTimeStart);
		// Unlike most queries here, soft-deleted rows count too.
		return list == null || list.size() == 0 ? false : true;
	}

	public List<PoiEntity> getAllPoiData() {
		return dao.queryForEq("deleted", 0);
	}

	public PoiEntity getPoiByLocation(double latitude, double longtitude) {
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		PoiEntity entity;
		try {
			// Exact double equality, with soft-deleted rows included. Coordinates must match the
			// stored GPS values exactly.
			qb.where().eq("lat", latitude).and().eq("lon", longtitude);

			entity = dao.queryForFirst(qb.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
			entity = null;
		}
		return entity;
	}

	public void deletePoiByLocation(double latitude, double longtitude) {
		PoiEntity entity;
		entity = getPoiByLocation(latitude, longtitude);
		if (entity != null) {
			// Removes the row outright, unlike delete(), which only flags it.
			dao.delete(entity);
		}
	}

	public void delete(PoiEntity entity) {
		// Soft delete: the row stays, flagged deleted and marked for sync.
		entity.setDeleted(1);
		entity.setSync_status(1);
		dao.update(entity);
	}

	public PoiEntity getPoiDataByStartTime(String compatStartDateTime) {
		// May return a soft-deleted POI, since deleted is not filtered.
		List<PoiEntity> list = dao.queryForEq("start", compatStartDateTime);
		PoiEntity ret = null;
		if (list != null && list.size() > 0) {
			ret = list.get(0);
		}
		return ret;
	}

	/**
	 * 根据start time获取之后的PoiData<br>
	 * 如果查询不到，返回null
	 * 
	 * @param compatDateTime
	 */
	public PoiEntity getNextPoiData(String compatDateTime) {
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		PoiEntity entity;
		try {
			// Compares start as strings, so the start format must sort in time order. Ascending
			// order makes the first row the nearest later POI.
			qb.where().gt("start", compatDateTime).and().eq("deleted", 0);
			qb.orderBy("start", true);// true升序，false降序

			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			entity = null;
		}
		return entity;
	}

	/**
	 * 根据start time获取之前的PoiData<br>
	 * 如果查询不到，返回null
	 * 
	 * @param compatDateTime
	 */
	public PoiEntity getPreviousPoiData(String compatDateTime) {
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		PoiEntity entity;
		try {
			// Descending order makes the first row the nearest earlier POI.
			qb.where().lt("start", compatDateTime).and().eq("deleted", 0);
			qb.orderBy("start", false);// true升序，false降序

			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			entity = null;
		}
		return entity;
	}

	public PoiEntity getLatestPoi() {
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		PoiEntity entity;
		try {
			qb.where().eq("deleted", 0);
			// The latest POI is the undeleted row with the greatest start string.
			qb.orderBy("start", false);// true升序，false降序

			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			entity = null;
		}
		return entity;
	}

	/**
	 * 按start降序返回所有poi的名称、开始时间和图标
	 * 
	 * @return
	 */
	public List<String[]> getAllNameAndStartTimeAndIcon() {
		QueryBuilder<PoiEntity, String> qb = dao.queryBuilder();
		List<String[]> ret = new ArrayList<String[]>();
		try {
			// Each result row is a String[] of name, start and icon, in that order.
			qb.selectRaw("name", "start", "icon");
			qb.where().eq("deleted", 0);
			qb.orderBy("start", false);

			GenericRawResults<String[]> rs = qb.queryRaw();
			for (String[] strings : rs) {
				ret.add(strings);
			}
			// strings[0] is the first column results, strings[1] is the second
			// column results.

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int getPoiIconResId(Context ctx, int iconIndex) {
		// Ids are loaded from the array resource once. Later calls ignore ctx.
		if (iconResIds == null) {
			iconResIds = ResourceUtil.getDrawableIds(ctx, R.array.poi_icons_image);
		}
		// Throws if iconIndex is outside the resource array.
		return iconResIds[iconIndex];
	}
	
	public Drawable getPoiIconDrawable(Context ctx, int iconIndex) {
		int resId = getPoiIconResId(ctx, iconIndex);
		return ctx.getResources().getDrawable(resId);
	}

	public void insertDebugData() {
		Random r = new Random();
		Date date = DateUtil.getCurrentDate();

		// Adds 50 POIs named TEST-1 to TEST-50, on consecutive days from today, at one fixed
		// location, with random icons from 1 to 17.
		for (int i = 0; i < 50; i++) {
			PoiEntity entity = new PoiEntity();
			entity.setIcon(r.nextInt(17) + 1);
			entity.setName("TEST-" + (i + 1));
			entity.setStart(DateUtil.formatCompatDateTimeString(date));
			entity.setLat(22.0012);
			entity.setLon(120.1111);

			savePoiData(entity);

			date = DateUtil.addDay(date, 1);
		}
	}

	// 不使用exDevice时的debug方法
	public void insertDebugData2Device() {
		Random r = new Random();
		Date date = DateUtil.getCurrentDate();

		for (int i = 0; i < 50; i++) {
			PoiEntity entity = new PoiEntity();
			entity.setIcon(r.nextInt(17) + 1);
			entity.setName("TEST-" + (i + 1));
			entity.setStart(DateUtil.formatCompatDateTimeString(date));
			entity.setLat(22.0012);
			entity.setLon(120.1111);

			savePoiData(entity);

			date = DateUtil.addDay(date, 1);
			
			// Also writes each POI to the device right after storing it.
			BlePoiOperation.getInstance().writePoi2Device(entity);
		}
	}


}
