/*
 * Stores workout tracks through an ORMLite DAO and turns their raw fields into display values. In
 * practice a track is keyed by its compact start-time string. saveTrackData uses that string to
 * choose between insert and update, and the next, previous and latest queries order and compare on
 * it. Deletion only sets the deleted flag; the ordered queries, getAllStartTime and
 * isTrackNameExist skip such rows, but exact start-time lookups still return them. The display
 * helpers read SettingConfig.isMetric on every call, so their output follows the unit setting with
 * no cached state. Mode is a bit set of FLAG_MODE constants, while type is a small code that gains
 * 100 when the track has lap data.
 */
package com.jaltatec.blesports.gps.track;

import android.content.Context;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TrackBiz extends SyncBiz<TrackEntity> {
	/**
	 * The single shared instance, created on the first getInstance call and returned by every
	 * later call.
	 */
	private static TrackBiz instance = null;

	private TrackBiz() {
		// The DAO is fetched once here and reused by every query in this class.
		dao = DatabaseHelper.getHelper().getTrackDao();
	}

	public static TrackBiz getInstance() {
		if(null == instance) {
			instance = new TrackBiz();
		}
		return instance;
	}

	/**
	 * Each flag is a distinct bit, so one mode value can combine several; for example GPS plus HRM
	 * is 2 | 4 = 6.
	 */
	public final static int FLAG_MODE_PEDOMETER = 1<<0;
	public final static int FLAG_MODE_GPS = 1<<1;
	public final static int FLAG_MODE_HRM = 1<<2;
	public final static int FLAG_MODE_CYCLING = 1<<3;
	public final static int FLAG_MODE_SWIMMING = 1<<4;
	public final static int FLAG_MODE_TRIATHLON = 1<<5;

	/**
	 * Separators for the stored array strings: COMMA goes between samples, and SPACE goes between
	 * the latitude and longitude of one coordinate.
	 */
	public final static String SPACE = " ";
	public final static String COMMA = ",";

	/**
	 * The start time acts as the natural key. A new start gets a fresh guid, is marked not deleted
	 * with sync_status 1, and is inserted and returned. An existing row is revived and renamed
	 * only if it was deleted, has no usable name, or its name differs; in that case it is
	 * returned. Otherwise nothing is written and null is returned, so callers can tell no change
	 * from a saved track.
	 */
	public TrackEntity saveTrackData(TrackEntity entity) {
		List<TrackEntity> list = dao.queryForEq("start", entity.getStart());
		TrackEntity dbEntity;
		if(null == list || list.size() == 0) {
			entity.setGuid(Guid.genCompatGuid());
			entity.setDeleted(0);
			entity.setSync_status(1);
			dao.create(entity);
			if(L.isDebug) L.i("insert Track Data: one track saved, start=" + entity.getStart());
			dbEntity = entity;
		} else {
			// If several rows share the start, only the first match is checked or changed.
			dbEntity = list.get(0);
			if(dbEntity.getDeleted() == 1 || dbEntity.getName() == null || dbEntity.getName().equals("null") || !dbEntity.getName().equals(entity.getName())) {
				dbEntity.setName(entity.getName());
				dbEntity.setSync_status(1);
				dbEntity.setDeleted(0);
				dao.update(dbEntity);
				if(L.isDebug) L.i("update Track Data: start time=%s, old name=%s, new name=%s", entity.getStart(), dbEntity.getName(), entity.getName());
			} else {
				dbEntity = null;
			}
		} 
		return dbEntity;
	}

	/**
	 * Soft-deleted rows count as existing, because the plain equality lookup has no deleted
	 * filter.
	 */
	public boolean isStartTimeExist(String compatDateTimeStart) {
		List<TrackEntity> list = dao.queryForEq("start", compatDateTimeStart);
		if(null == list || list.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Both strings must parse as yyyyMMddHHmmss, or the span is 0. For two times one minute apart,
	 * the millisecond difference is 60000, which gives 60.
	 */
	private int getSecond(String compatDateTimeStart, String compatDateTimeEnd) {
		int second = 0;
		if (L.isDebug) {
			L.d("getSecond: start=" + compatDateTimeStart + ", end="
					+ compatDateTimeEnd);
		}
		Date start = DateUtil.parse(compatDateTimeStart,
				"yyyyMMddHHmmss");
		Date end = DateUtil.parse(compatDateTimeEnd, "yyyyMMddHHmmss");
		if (null == start || null == end) {
			return 0;
		} else {
			second = (int) (end.getTime() - start.getTime()) / 1000;
		}
		return second;
	}

	/**
	 * Gives the wall-clock time from start to end, unlike getWorkoutTimeHHMMSS, which uses the
	 * stored active seconds.
	 */
	private String getTime(String compatDateTimeStart, String compatDateTimeEnd) {
		int second = getSecond(compatDateTimeStart, compatDateTimeEnd);
		return DateUtil.formatTimeFromSecond(second);
	}

	public String getTime(TrackEntity entity) {
		return getTime(entity.getStart(), entity.getEnd());
	}

	/**
	 * Converts meters to km, then to miles in imperial mode; for example 5000 m gives 5.0.
	 */
	public float getKmOrMile(TrackEntity entity) {
		float km =  entity.getMeter() / 1000f;
		if(!SettingConfig.isMetric()) {
			km = (float) UnitConverter.kmToMileDouble(km);
		}
		return km;
	}

	/**
	 * Returns whole meters, or yards in imperial mode, with no scaling to km.
	 */
	public static int getDistance(TrackEntity entity){
		int meter =  entity.getMeter();
		if(!SettingConfig.isMetric()) {
			meter = UnitConverter.metre2YardNoRound(meter);
		}
		return meter;
	}

	public float getDistance(int meter) {
		// The integer division by 100 runs first, so the value is cut to tenths of a km before the
		// float step: 1234 m becomes 12, then 1.2. Imperial mode applies the km-to-mile factor,
		// giving about 0.75.
		float kmOrMile =  meter / 100/10f;
		if(!SettingConfig.isMetric()) {
			if(L.isDebug) L.d("getDistance: unit is imperial");
			kmOrMile = (float) (kmOrMile * 0.62137);
		}
		return kmOrMile;
	}

	public static int getCalories(TrackEntity entity) {
		return entity.getKcal();
	}

	/**
	 * Pace is active seconds per km, or per mile in imperial mode. For example, 3000 m and 900
	 * active seconds give 300, which goes to formatMMssFromSecond. Zero distance returns "--"
	 * before the division.
	 */
	public String getPace(TrackEntity entity) {
		String str = "--";
		double km = entity.getMeter() / 1000.0;
		if(!SettingConfig.isMetric()) {
			km = UnitConverter.kmToMileDouble(km);
		}
		if(km == 0){
			return str;
		}
		int second = entity.getActive_sec();
		return DateUtil.formatMMssFromSecond((int) (second / km));
	}

	/**
	 * Entries that are not numbers are logged and skipped, so they change neither the sum nor the
	 * count. Integer division truncates: "80,90,88,87" sums to 345 and yields 86. An empty string
	 * splits into one empty entry that fails to parse, so the result is 0.
	 */
	public int getAverageBpm(TrackEntity entity) {
		int bpmSum = 0;
		String bpm = entity.getBpm_array();
		// String.split drops trailing empty strings, so the trailing comma that
		// insertRandomDebugData writes adds no bad entry.
		String bpmArray[] = bpm.split(COMMA);
		int count = 0;
		for (int j=0; bpmArray != null && j < bpmArray.length; j++) {
			try {
				bpmSum += Integer.parseInt(bpmArray[j]);
				++count;
			} catch (Exception e) {
				L.e("getAverageBpm: bpmArray["+j+"]=" + bpmArray[j] + ", not a number!!!!!!!!!");
			}
		}
		if (count != 0) {
			bpmSum = bpmSum / count;
		} else {
			bpmSum = 0;
		}
		return bpmSum;
	}

	/**
	 * Uses the same skip-on-error averaging as getAverageBpm but in float, so "100,101,102,103"
	 * gives 101.5. Only the final average is converted to yards in imperial mode, and 0 is
	 * returned when nothing parsed.
	 */
	public float getAverageAltitude(TrackEntity entity) {
		float result = 0;
		String str = entity.getAltitude_array();
		String altitudeArray[] = str.split(COMMA);
		if (altitudeArray != null && altitudeArray.length != 0) {
			float altitude = 0;
			int count = 0;
			for (int j = 0; altitudeArray != null && j < altitudeArray.length; j++) {
				try {
					altitude += Float.parseFloat(altitudeArray[j]);
					++count;
				} catch (Exception e) {
					if (L.isDebug)
						L.e("getAverageAltitude: altitudeArray[" + j + "]="
								+ altitudeArray[j] + ", not a number!!!!!!!!!");
				}
			}
			if (count != 0) {
				result = altitude / count;
				if(!SettingConfig.isMetric()) {
					result = (float) UnitConverter.metre2Yard(result);
				}
			}
		}		

		return result;
	}

	public static String getWorkoutTime(TrackEntity entity) {
		return DateUtil.formatHHmmFromSecond(entity.getActive_sec());
	}
	
	public String getWorkoutTimeHHMMSS(TrackEntity entity) {
		return DateUtil.formatTimeFromSecond(entity.getActive_sec());
	}

	/**
	 * The stored speed is treated as per km and converted with the km-to-mile factor in imperial
	 * mode. Locale.US formatting with one decimal always uses a dot as the decimal separator.
	 */
	public String getMaxSpeed(TrackEntity entity) {
		double maxSpeed = entity.getSpeed_max();
		if(!SettingConfig.isMetric()) {
			maxSpeed = UnitConverter.kmToMileDouble(maxSpeed);
		}
		
		return String.format(Locale.US, "%.1f", maxSpeed);
	}

	public String getMinSpeed(TrackEntity entity) {
		double minSpeed = entity.getSpeed_min();
		if(!SettingConfig.isMetric()) {
			minSpeed = UnitConverter.kmToMileDouble(minSpeed);
		}
		return String.format(Locale.US, "%.1f", minSpeed);
	}

	public String getAvgSpeed(TrackEntity entity) {
		double avgSpeed = entity.getSpeed_avg(); 
		if(!SettingConfig.isMetric()) {
			avgSpeed = UnitConverter.kmToMileDouble(avgSpeed);
		}
		return String.format(Locale.US, "%.1f", avgSpeed);
	}

	/**
	 * Vertical speeds are formatted as stored, with no unit conversion.
	 */
	public String getVerticalMaxSpeed(TrackEntity entity) {
		return String.format(Locale.US, "%.1f", entity.getV_speed_max());
	}

	public String getVerticalMinSpeed(TrackEntity entity) {
		return String.format(Locale.US, "%.1f", entity.getV_speed_min());
	}

	public String getVerticalAvgSpeed(TrackEntity entity) {
		return String.format(Locale.US, "%.1f", entity.getV_speed_avg());
	}

	public String getModeName(TrackEntity entity) {
		return getModeName(entity.getMode());
	}
	
	/**
	 * Only the GPS and HRM bits produce text, so a pedometer-only mode yields an empty string. A
	 * space follows GPS whether or not HRM comes after it.
	 */
	public String getModeName(int mode) {
		if(L.isDebug) L.d("getModeName: mode=" + mode);
		Context ctx = BleSportsApplication.getInstance();
		StringBuilder sb = new StringBuilder();
		if((mode & FLAG_MODE_GPS) > 0) {
			sb.append(ctx.getString(R.string.mode_gps));
			sb.append(SPACE);
		}

		if((mode & FLAG_MODE_HRM) > 0) {
			sb.append(ctx.getString(R.string.mode_hrm));
		}

		return sb.toString();
	}
	
	public static boolean isTriathlon(int mode) {
		return (mode & TrackBiz.FLAG_MODE_TRIATHLON) > 0;
	}

	/**
	 * Maps mode flags to a track type: 0 running, 2 cycling, 3 swimming, 4 triathlon.
	 */
	public static int getType(int mode) {
		// The checks run in priority order, so a mode with both the triathlon and cycling bits
		// counts as triathlon. A mode with none of these bits counts as running.
		int type = TrackConfig.TYPE_RUNNING;
		if((mode & TrackBiz.FLAG_MODE_TRIATHLON) > 0) {
			type = TrackConfig.TYPE_TRIATHLON;
		} else if((mode & TrackBiz.FLAG_MODE_CYCLING) > 0) {
			type = TrackConfig.TYPE_CYCLING;
		} else if((mode & TrackBiz.FLAG_MODE_SWIMMING) > 0) {
			type = TrackConfig.TYPE_SWIMMING;
		}
		return type;
	}
	
	/**
	 * Triathlon keeps the orangered default because its case sets nothing. The return value is the
	 * resolved color, not the resource id.
	 */
	public static int getTrackColor(int mode) {
		int colorId = R.color.orangered;
		switch(getType(mode)) {
		case TrackConfig.TYPE_RUNNING:
			colorId = R.color.red;
			break;
		case TrackConfig.TYPE_CYCLING:
			colorId = R.color.green;
			break;
		case TrackConfig.TYPE_SWIMMING:
			colorId = R.color.blue;
			break;
		case TrackConfig.TYPE_TRIATHLON:
			
			break;
		default:
		}
		return BleSportsApplication.getInstance().getResources().getColor(colorId);
	}
	public int getModeIcon(TrackEntity entity) {
		return getModeIcon(entity.getMode(), entity.getType());
	}
	
	/**
	 * Both strings must be decimal integers, or Integer.parseInt throws NumberFormatException.
	 */
	public int getModeIcon(String mode, String type) {
		return getModeIcon(Integer.parseInt(mode), Integer.parseInt(type));
	}
	
	/**
	 * The mode bits pick the sport with the same priority as getType. The type only decides
	 * whether the lap variant of the icon is used, and triathlon has no lap variant.
	 */
	public int getModeIcon(int mode, int type) {
		if(L.isDebug) L.d("mode=%d", mode);
		int icon = R.drawable.mode_running;
		if((mode & TrackBiz.FLAG_MODE_TRIATHLON) > 0) {
			icon = R.drawable.mode_triathlon;
		} else if((mode & TrackBiz.FLAG_MODE_CYCLING) > 0 ) {
			if(TrackBiz.hasLapData(type)) icon = R.drawable.mode_cycling_lap;
			else icon = R.drawable.mode_cycling;
		} else if((mode & TrackBiz.FLAG_MODE_SWIMMING) > 0 ) {
			if(TrackBiz.hasLapData(type)) icon = R.drawable.mode_swimming_lap;
			else icon = R.drawable.mode_swimming;
		} else {
			if(TrackBiz.hasLapData(type)) icon = R.drawable.mode_running_lap;
			else icon = R.drawable.mode_running;
		}
		return icon;
	}
	

	/**
	 * Adding 100 marks a type as having lap data, and already marked values pass through, so
	 * calling this twice is harmless. With cycling as 2, it becomes 102; parseType(102) gives 2
	 * back and hasLapData(102) is true.
	 */
	public static int buildLapType(int type) {
		return type < 100 ? 100+type : type;
	}

	public static int parseType(int type) {
		return type >= 100 ? type - 100 : type;
	}

	public static boolean hasLapData(int type) {
		return type >= 100;
	}
	
	/**
	 * Unlike getModeIcon, this reads only the type code. Unknown codes and non-lap running fall
	 * back to the running icon.
	 */
	public static int getModeIconByType(int type) {
		int icon = R.drawable.mode_running;
		switch(parseType(type)) {
		case TrackConfig.TYPE_RUNNING:
			if(hasLapData(type)) icon = R.drawable.mode_running_lap;
			break;
		case TrackConfig.TYPE_CYCLING:
			if(hasLapData(type)) icon = R.drawable.mode_cycling_lap;
			else icon = R.drawable.mode_cycling;
			break;
		case TrackConfig.TYPE_SWIMMING:
			if(hasLapData(type)) icon = R.drawable.mode_swimming_lap;
			else icon = R.drawable.mode_swimming;
			break;
		case TrackConfig.TYPE_TRIATHLON:
			icon = R.drawable.mode_triathlon;
			break;
		default:
		}
		return icon;
	}

	/**
	 * 前往目标用掉的时间，用掉的卡路里，走过的公里数 
	 */
	public String getTarget(TrackEntity entity) {
		String result = "";
		int targetType = 0;
		int targetValue = 0;
		String targetUnit= "";
		double targetPercent = 0f;
		// target types: 1 kcal, 2 km, 3 step, 4 minute
		if(entity.getTarget_kcal() != 0) targetType = SettingConfig.TARGET_TYPE_CALORIES;
		else if (entity.getTarget_km() != 0) targetType = SettingConfig.TARGET_TYPE_DISTANCE;
		else if (entity.getTarget_minute() != 0) targetType = SettingConfig.TARGET_TYPE_MINUTE;
		else if (entity.getTarget_step() != 0) targetType = SettingConfig.TARGET_TYPE_PACE;
		else return "N/A";

		// Only the first nonzero target is reported, in the order kcal, km, minute, step; the step
		// target is labelled with the pace string. The percent is achieved over target and has no
		// cap, so 250 kcal against 500 gives 50% and 750 gives 150%.
		BleSportsApplication ctx = BleSportsApplication.getInstance();
		switch (targetType) {
		case SettingConfig.TARGET_TYPE_CALORIES:
			targetValue = entity.getTarget_kcal();
			targetUnit = ctx.getString(R.string.kcal);
			targetPercent = targetValue != 0?((double)entity.getKcal() / (double)targetValue):0;
			break;
		case SettingConfig.TARGET_TYPE_DISTANCE:
			targetValue = entity.getTarget_km();
			if(SettingConfig.isMetric()) {
				targetUnit =  ctx.getString(R.string.km);
			} else {
				// Only the displayed target is converted. The percent still compares meters/1000
				// with the stored km target, so it does not depend on units: 2500 m against 5 km
				// gives 50%.
				targetValue = UnitConverter.kmToMile(targetValue);
				targetUnit = ctx.getString(R.string.mi);
			}				
			targetPercent = entity.getTarget_km() != 0?(entity.getMeter()/1000.0/(double)entity.getTarget_km()):0;
			break;
		case SettingConfig.TARGET_TYPE_MINUTE:
			targetValue = entity.getTarget_minute();
			targetUnit = ctx.getString(R.string.minute);
			targetPercent = targetValue != 0?(entity.getActive_sec()/60.0/(double)targetValue):0;
			break;
		case SettingConfig.TARGET_TYPE_PACE:
			targetValue = entity.getTarget_step();
			targetUnit = ctx.getString(R.string.pace);
			targetPercent = targetValue != 0?((double)entity.getStep() / (double)targetValue):0;
			break;
		default:
		}
		// Fills R.string.today_target with the value and unit, then appends the truncated percent
		// in parentheses.
		result = ctx.getString(R.string.today_target, targetValue, targetUnit) + "(" + (int) (100 * targetPercent) + "%)";

		return result;
	}

	/**
	 * Ascent is read from the area field and truncated to whole meters or yards.
	 */
	public String getAscent(TrackEntity entity) {
		String result = "";
		if(L.isDebug) L.d("getAscent: ascent=" + entity.getArea());
		double ascent = entity.getArea();
		if(!SettingConfig.isMetric()) {
			ascent = UnitConverter.metre2Yard(ascent);
		} 
		result = String.format(Locale.US, "%d", (int) ascent);
		return result;
	}

	/**
	 * Descent is read from the perimeter field and handled the same way as ascent.
	 */
	public String getDescent(TrackEntity entity) {
		String result = "";
		double descent = entity.getPerimeter();
		if(!SettingConfig.isMetric()) {
			descent = UnitConverter.metre2Yard(descent);
		} 
		result = String.format(Locale.US, "%d", (int)descent);
		return result;
	}

	/**
	 * Returns the first row with exactly this start, deleted or not, or null if there is none.
	 */
	public TrackEntity getTrackDataByStartTime(String compatDateTime) {
		List<TrackEntity> list = dao.queryForEq("start", compatDateTime);
		TrackEntity entity = null;
		if(list != null && list.size() > 0) {
			entity = list.get(0);
		} 
		return entity;
	}

	/**
	 * The start column is compared as text, and fixed-width yyyyMMddHHmmss strings sort in time
	 * order. Returns the earliest non-deleted track after the given start, or null if there is
	 * none or a SQLException occurs.
	 */
	public TrackEntity getNextGpsData(String compatDateTime) {
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		TrackEntity entity = null;

		try {
			qb.where().gt("start", compatDateTime).and().eq("deleted", 0);
			qb.orderBy("start", true);
			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entity;
	}

	/**
	 * Same as getNextGpsData but limited to one type code, so a lap-marked type (100 and above)
	 * matches only lap tracks.
	 */
	public TrackEntity getNextGpsDataByType(String compatDateTime, int type) {
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		TrackEntity entity = null;
		try {
			qb.where().gt("start", compatDateTime).and().eq("type", type).and().eq("deleted", 0);
			qb.orderBy("start", true);
			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entity;
	}

	/**
	 * Mirrors getNextGpsData: it looks for a strictly earlier start and takes the newest match
	 * first.
	 */
	public TrackEntity getPreviousGpsData(String compatDateTime) {
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		TrackEntity entity = null;

		try {
			qb.where().lt("start", compatDateTime).and().eq("deleted", 0);
			qb.orderBy("start", false);
			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entity;
	}

	public TrackEntity getPreviousGpsDataByType(String compatDateTime, int type) {
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		TrackEntity entity = null;
		try {
			qb.where().lt("start", compatDateTime).and().eq("type", type).and().eq("deleted", 0);
			qb.orderBy("start", false);
			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return entity;
	}

	/**
	 * Returns the newest non-deleted track by start, or null for an empty table or a query error.
	 */
	public TrackEntity getLatestTrackData() {
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		TrackEntity entity = null;
		try {
			qb.where().eq("deleted", 0);
			qb.orderBy("start", false);
			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return entity;
	}

	public TrackEntity getLatestTrackDataByType(int type) {
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		TrackEntity entity = null;
		try {
			qb.where().eq("type", type).and().eq("deleted", 0);
			qb.orderBy("start", false);
			entity = dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Each array holds the raw column values in the order start, type, mode, name, with the newest
	 * track first. On a SQLException, the rows gathered so far are returned.
	 */
	public List<String[]> getAllStartTime() {
		QueryBuilder<TrackEntity, String> qb  = dao.queryBuilder();
		List<String[]> result = new ArrayList<String[]>();
		try {
			qb.selectRaw("start", "type", "mode", "name");
			qb.where().eq("deleted", 0);
			qb.orderBy("start", false);
			GenericRawResults<String[]> rs = qb.queryRaw();
			for (String[] one : rs) {
				result.add(one);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void insertRandomDebugData(int index) {
		Random rd = new Random();
		StringBuilder sb = new StringBuilder();
		// The start falls within a minute after now, and the track lasts up to two hours.
		int startSecond = (int) DateUtil.getCurrentSecondOverY2k() + rd.nextInt(60); 
		String start = DateUtil.getCompatDateTimeStringFromSecondOverY2k(startSecond);
		int endSecond = startSecond + rd.nextInt(7200);
		String end = DateUtil.getCompatDateTimeStringFromSecondOverY2k(endSecond);
		TrackEntity entity = new TrackEntity();
		int i = 0;
		for (i=0; i < 10; i++) {
			sb.append(rd.nextInt(2000));
			sb.append(TrackBiz.COMMA);
		}			
		entity.setAltitude_array(sb.toString());
		sb.setLength(0);
		for (i=0; i < 10; i++) {
			sb.append(rd.nextInt(160));
			sb.append(TrackBiz.COMMA);
		}
		entity.setBpm_array(sb.toString());
		sb.setLength(0);
		for (i=0; i < 10; i++) {
			double lat = 29.899230d + rd.nextDouble() * 0.05;
			double lng = 116.327428d + rd.nextDouble() * 0.05;
			sb.append(String.format(Locale.US, "%.6f", lat));
			sb.append(TrackBiz.SPACE);
			sb.append(String.format(Locale.US, "%.6f", lng));
			sb.append(TrackBiz.COMMA);
		}
		entity.setCoordinate_array(sb.toString());
		entity.setDeleted(0);
		entity.setGuid(Guid.genCompatGuid());
		entity.setSync_status(1);
		entity.setEnd(end);
		entity.setStart(start);
		entity.setStep(rd.nextInt(10000));
		// index picks one FLAG_MODE bit, from 0 for pedometer to 5 for triathlon; type is left
		// unset.
		entity.setMode(1<<index);
		entity.setCadence_avg(rd.nextInt(3));
		entity.setCadence_max(rd.nextInt(10));
		// saveTrackData overwrites guid, deleted and sync_status only when no row has this start;
		// otherwise only the stored row's name may change.
		saveTrackData(entity);
	}

	public void insertDebugData() {
		String start = DateUtil.formatCompatDateTimeString(DateUtil.getCurrentDate());
		// The end is one hour after the current time, computed separately from the start.
		int endSecond = (int) DateUtil.getCurrentSecondOverY2k() + 3600; 
		String end = DateUtil.getCompatDateTimeStringFromSecondOverY2k(endSecond);
		TrackEntity entity = new TrackEntity();
		entity.setAltitude_array("100,101,102,103"); //米
		entity.setBpm_array("80,90,88,87"); //每分钟跳
		entity.setCoordinate_array("39.93923 116.357428,39.91923 116.327428,39.89923 116.347428,39.89923 116.367428,39.91923 116.387428");
		entity.setDeleted(0);
		entity.setGuid(Guid.genCompatGuid());
		entity.setSync_status(1);
		entity.setEnd(end);
		entity.setStart(start);
		entity.setType(TrackConfig.TYPE_RUNNING);
		saveTrackData(entity);
	}

	/**
	 * Writes the entity as given, without touching sync_status.
	 */
	public void updateTrack(TrackEntity entity) {
		dao.update(entity);
	}

	/**
	 * Soft delete: the row stays, the filtered queries skip it, and saving a track with the same
	 * start revives it.
	 */
	public void deleteTrack(TrackEntity entity) {
		entity.setDeleted(1);
		entity.setSync_status(1);
		dao.update(entity);
	}

	/**
	 * Counts only non-deleted rows; a query error reports false.
	 */
	public boolean isTrackNameExist(String name) {
		int count = 0;
		QueryBuilder<TrackEntity, String> qb = dao.queryBuilder();
		try {
			qb.setCountOf(true);
			qb.where().eq("name", name).and().eq("deleted", 0);
			count = (int) dao.countOf(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count != 0;
	}

	/**
	 * A missing or literal "null" name is replaced by the start time, and a name in yy/MM/dd
	 * HH:mm:ss form is reformatted. Any other name is returned unchanged.
	 */
	public String getTrackName(String name, String compatStartTime) {
		String title = name;
		if (title == null || title.equals("null")) {
			title = DateUtil.toDateTimeString(compatStartTime);
		} else {
			Date date = DateUtil.parse(title, "yy/MM/dd HH:mm:ss");
			if (date == null)
				title = name;
			else
				title = DateUtil.formatDateTimeString(date);
		}
		if(L.isDebug) L.d("getTrackName: title=%s, compatStartTime=%s, name=%s", name, compatStartTime, title);
		return title;
	}
}
