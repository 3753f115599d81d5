/*
 * Stand-alone generator, run through main, that writes one Java source per listed entity: a
 * SyncTemplate subclass named Sync plus the class name, with a singleton accessor, a sync URI, a
 * download handler and an upload builder. The three static tables are read in parallel by index,
 * so each entry in classes pairs with the Biz class and unique-field set at the same position.
 * Field lists are not typed by hand: write loads the matching Entity class by reflection and turns
 * each setter it finds into one JSON read and one JSON write. Each result goes to a fixed
 * directory on the D: drive.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.SyncEntity;
import com.jaltatec.library.utils.ClsUtils;
import com.jaltatec.library.utils.trinea.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodeGenerator {
	/**
	 * Simple entity names from which write derives Sync<Name>, <Name>Entity, <Name>Biz, the URI
	 * path and the JSON table key. The order must line up with bizClass and uniqueFieldsList,
	 * because writeFiles reads all three with the same index.
	 */
	private static final String[] classes = {"Poi", "Route",
			"Track", "Triathlon", "Lap", "TrackToday", "HrmInterval", "Pedometer",
			"PedometerDetail", "Sleep", "SleepDetail", "HeartRate", "HrmDynamic" };// 类名，无需包名


	/**
	 * Only used for the generated import line, but the generated code calls
	 * <Name>Biz.getInstance(), so the simple name of each entry must be the matching entry in
	 * classes plus Biz, as with Poi and PoiBiz.
	 */
	private static final String[] bizClass = {"com.jaltatec.blesports.gps.poi.PoiBiz",
			"com.jaltatec.blesports.gps.route.RouteBiz",
			"com.jaltatec.blesports.gps.track.TrackBiz",
			"com.jaltatec.blesports.gps.track.TriathlonBiz",
			"com.jaltatec.blesports.gps.track.LapBiz",
			"com.jaltatec.blesports.pedometer.TrackTodayBiz",
			"com.jaltatec.blesports.hrm.HrmIntervalBiz",
			"com.jaltatec.blesports.pedometer.PedometerBiz",
			"com.jaltatec.blesports.pedometer.PedometerDetailBiz",
			"com.jaltatec.blesports.sleep.SleepBiz",
			"com.jaltatec.blesports.sleep.SleepDetailBiz",
			"com.jaltatec.blesports.hrm.HeartRateBiz",
			"com.jaltatec.blesports.hrm.HrmDynamicBiz"};// Biz 类的完整类名

	// 下面定义每一个表中哪些字段的组合能Match到唯一的一条记录。
	// 并不是所有的表都是用 guid 作为唯一标识的，有些是通过其他字段来标识的。

	private static final String[] poiUniqueFields = { "start" }; // Poi
	private static final String[] routeUniqueFields = { "start" }; // Route
	private static final String[] trackUniqueFields = { "start" }; // Track
	private static final String[] triathlonUniqueFields = { "start" }; // Triathlon
	private static final String[] lapUniqueFields = { "start" }; // Lap
	private static final String[] trackTodayUniqueFields = { "date" }; // TrackToday

	private static final String[] hrmIntervalUniqueFields = { "date" }; // HrmInterval
	private static final String[] pedoUniqueFields = { "date" }; // Pedometer
	/**
	 * Each field in a set becomes its own set call on matchEntity, so this record is looked up by
	 * date and hour together.
	 */
	private static final String[] pedoDetailUniqueFields = { "date", "hour" }; // PedometerDetail
	private static final String[] sleepUniqueFields = { "start" }; // Sleep
	private static final String[] sleepDetailUniqueFields = { "start", "hour" }; // SleepDetail
	private static final String[] hrmUniqueFields = { "start" }; // HeartRate
	private static final String[] hrmDynamicUniqueFields = { "start" }; // HrmDynamic 

	

	
	/**
	 * Filled by the static block below in the same order as classes; a missing or reordered add
	 * pairs a class with another table's unique fields, or makes get(i) throw for the last
	 * classes.
	 */
	private static final List<String[]> uniqueFieldsList = new ArrayList<String[]>();
	static {
		uniqueFieldsList.add(poiUniqueFields); // Poi
		uniqueFieldsList.add(routeUniqueFields); // Route
		uniqueFieldsList.add(trackUniqueFields); // Track
		uniqueFieldsList.add(triathlonUniqueFields); // Triathlon
		uniqueFieldsList.add(lapUniqueFields); // Lap
		uniqueFieldsList.add(trackTodayUniqueFields); // TrackToday
		uniqueFieldsList.add(hrmIntervalUniqueFields); // HrmInterval 
		uniqueFieldsList.add(pedoUniqueFields); // Pedometer
		uniqueFieldsList.add(pedoDetailUniqueFields); // PedometerDetail
		uniqueFieldsList.add(sleepUniqueFields); // Sleep 
		uniqueFieldsList.add(sleepDetailUniqueFields); // SleepDetail 
		uniqueFieldsList.add(hrmUniqueFields); // HeartRate
		uniqueFieldsList.add(hrmDynamicUniqueFields); // HrmDynamic
	}

	
	/**
	 * Any failure, including a setter type the generator cannot handle, ends the whole run here
	 * after the stack trace is printed; files written before it stay on disk.
	 */
	public static void main(String[] args) {
 		try {
			writeFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private static void writeFiles() throws Exception {
		// The same i indexes bizClass and uniqueFieldsList, so either one being shorter than
		// classes ends the run with an index-out-of-bounds exception.
		for (int i = 0; i < classes.length; i++) {
			write(classes[i], bizClass[i], uniqueFieldsList.get(i));
		}
	}

	private static void write(String clsName,
							  String bizClsName, String[] uniqueFields) throws Exception {
		// HeartRate, for example, gives SyncHeartRate.java; an existing file of that name is
		// overwritten, and FileWriter throws if the directory does not exist.
		String outFileName = "d:\\code-generator\\Sync"+clsName+".java";
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(
				outFileName)));

		StringBuilder sb = new StringBuilder();
		// 每行代码后面都要加 \n，否则生成的代码会全部写在一行里，无法阅读。
		sb.append("package com.jaltatec.blesports.sync;                                                                        \n   "); 
		sb.append("                                                                                                          \n   "); 
		sb.append("import java.util.List;                                                                                    \n   ");
		sb.append("                                                                                                          \n   ");
		sb.append("import org.json.JSONArray;                                                                                \n   "); 
		sb.append("import org.json.JSONException;                                                                            \n   ");
		sb.append("import org.json.JSONObject;                                                                               \n   ");
		sb.append("                                                                                                          \n   ");
		// Both this import and the reflective lookup further down assume the entity class lives in
		// com.jaltatec.blesports.db under the name <Name>Entity.
		sb.append("import com.jaltatec.blesports.db."+clsName+"Entity;                                                     \n         ");
		sb.append("import com.jaltatec.blesports.db.SyncEntity;                                                                \n   "); 
		sb.append("import com.jaltatec.blesports.login.LoginConfig;                                                            \n   ");  
		sb.append("import "+bizClsName+";                                                 \n         ");
		sb.append("                                                                                                          \n   ");
		sb.append("public class Sync"+clsName+" extends SyncTemplate {                                                   \n         ");
		sb.append("	private static Sync"+clsName+" instance;                                                             \n         ");
		sb.append("                                                                                                          \n   ");
		sb.append("	private Sync"+clsName+"() {                                                                          \n         ");
		sb.append("		super();                                                                                               \n   ");
		sb.append("	}                                                                                                        \n   ");
		sb.append("                                                                                                          \n   ");
		// The generated accessor creates its single instance on the first call; with the
		// constructor private, this is the only way callers obtain one.
		sb.append("	public static Sync"+clsName+" getInstance() {                                                        \n         ");
		sb.append("		if (instance == null) {                                                                                \n   ");
		sb.append("			instance = new Sync"+clsName+"();                                                                \n         ");
		sb.append("		}                                                                                                      \n   ");
		sb.append("		return instance;                                                                                       \n   ");
		sb.append("	}                                                                                                        \n   ");
		sb.append("                                                                                                          \n   ");
		sb.append("	@Override                                                                                                \n   ");
		sb.append("	protected String getSyncUri() {                                                                          \n   ");
		// deCapitalizeFirstLetter lowers only the first letter: HeartRate becomes heartRate,
		// giving /sync/heartRate.
		sb.append("		return \"/sync/"+StringUtils.deCapitalizeFirstLetter(clsName)+"\";                                                        \n                         ");
		sb.append("	}                                                                                                        \n   ");
		sb.append("                                                                                                          \n   ");
		sb.append("	@Override                                                                                                \n   ");
		sb.append("	protected void saveDownData(JSONObject jsonResult) throws JSONException {                                \n   ");
		
		// 通过 clsName 来得到表的名称
		String[] strs = StringUtils.splitByCamelCase(clsName);
		// Joins the camel-case parts in lower case with underscores, e.g. HrmDynamic splits into
		// Hrm and Dynamic and becomes hrm_dynamic, while a one-word name such as Sleep gives sleep
		// with no underscore. The same key names the download array and the upload array.
		String tableName = "";
		for (int i = 0; i < strs.length; i++) {
			tableName += strs[i].toLowerCase();
			if (i != strs.length - 1) {
				tableName += "_";
			}
		}
		

		sb.append("		JSONArray array = jsonResult.getJSONArray(\"" + tableName + "\");    \n ");
		sb.append("		for (int i = 0; i < array.length(); i++) {                                                             \n   ");
		sb.append("			JSONObject one = array.getJSONObject(i);                                                             \n   ");
		sb.append("			"+clsName+"Entity entity = new "+clsName+"Entity();                                          \n               ");
		// guid, deleted and last_modified are written out explicitly; the reflective loop below
		// sees only setters declared on the entity class itself, plus its direct parent when that
		// parent is not SyncEntity.
		sb.append("			entity.setGuid(one.getString(GUID));                                                                 \n   ");
		sb.append("			entity.setDeleted(one.getInt(DELETED));                                                              \n   ");
		// Downloaded rows are stored as SYNC_STATUS_NONE whatever status the server sent.
		sb.append("			entity.setSync_status(SyncEntity.SYNC_STATUS_NONE);                                                  \n   ");
		sb.append("			entity.setLast_modified(one.getString(LAST_MODIFIED));                                               \n   ");
		
		// 取出 clsName 对应的Entity类中声明的所有方法，后面用其中的 set 方法生成字段代码
		Class<?> cls = ClsUtils
				.creatClassObject("com.jaltatec.blesports.db."+
						clsName + "Entity");
		// getDeclaredMethods excludes inherited methods and returns them in no guaranteed order,
		// so the order of the generated field lines can differ from the order in the entity
		// source.
		Method[] methods = cls.getDeclaredMethods();
		Class<?> superCls = cls.getSuperclass();
		if (!superCls.getName().equals(SyncEntity.class.getName())) { // 如果当前的
																		// class
																		// 不是直接继承
																		// SyncEntity
																		// 的，那么把父类的方法也加进来
			Method[] superMethods = superCls.getDeclaredMethods();
			// Only one level is merged: the entity's own methods come first and the parent's
			// follow, and a grandparent other than SyncEntity would still be left out.
			int size = methods.length + superMethods.length;
			Method[] allMethods = Arrays.copyOf(methods, size);
			System.arraycopy(superMethods, 0, allMethods,
					methods.length, superMethods.length);
			methods = allMethods;
		}

		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			String filedName;
			String paramType;
			// Only methods whose names start with set are treated as field setters; getters and
			// all other methods are skipped here.
			if (methodName.startsWith("set")) {
				// The JSON key is the rest of the name in lower case: setTotal_sec gives total_sec
				// and setBpm_array gives bpm_array, whereas a camel-case setter such as setMaxBpm
				// would give maxbpm.
				filedName = methodName.substring(3).toLowerCase();
				// Class.toString yields a bare name for primitives (int, double) but prefixes
				// reference types with class, which is why String is compared against class
				// java.lang.String.
				paramType = methods[i].getGenericParameterTypes()[0].toString();

				if (paramType.equals("int")) {
					sb.append("			entity."+methodName+"(one.getInt(\""+filedName+"\"));                                \n                                    ");
				} else if (paramType.equals("double")) {
					sb.append("			entity."+methodName+"(one.getDouble(\""+filedName+"\"));                               \n                                     ");
				} else if (paramType.equals("class java.lang.String")) {
					sb.append("			entity."+methodName+"(one.getString(\""+filedName+"\"));                                 \n                                   ");
				} else {
					// Any other parameter type, for example long, boolean or Integer, throws here
					// and stops generation for this class and all later ones.
					throw new RuntimeException("数据库表字段只能是int，double，String类型");
				}
			}
		}

		// matchEntity receives only the unique fields; ORMLite's queryForMatching, used by
		// saveSyncData, matches on fields that are not at their default values, so the untouched
		// fields do not narrow the lookup.
		sb.append("			"+clsName+"Entity matchEntity = new "+clsName+"Entity();                                          \n               ");

		// Writes one copy call per unique field: PedometerDetail, for example, gets
		// setDate(getDate()) and setHour(getHour()). A getter with the same capitalized name must
		// exist on the entity.
		for (String f : uniqueFields) {
			String upperField = StringUtils.capitalizeFirstLetter(f);
			sb.append("matchEntity.set"+upperField + "(entity.get"
					+ upperField + "() );  \n");
		}

		sb.append("			"+clsName+"Biz.getInstance().saveSyncData(entity,matchEntity);                                             \n           ");
		sb.append("		}                                                                                                    \n     ");
		sb.append("	}                                                                                                      \n     ");
		sb.append("                                                                                                        \n     ");
		sb.append("	@Override                                                                                              \n     ");
		sb.append("	protected JSONObject getUpData() throws JSONException {                                                \n     ");
		sb.append("		// 先封装一个 JSON 对象                                                                              \n     ");
		sb.append("		JSONObject all = new JSONObject();                                                                   \n     ");
		sb.append("                                                                                                        \n     ");
		// The generated upload body carries the login credentials and the newest local
		// last_modified from the Biz class, ahead of the pending rows.
		sb.append("		all.put(USER_ID, LoginConfig.getUserId());                                                           \n     ");
		sb.append("		all.put(USER_PWD, LoginConfig.getUserPwd());                                                         \n     ");
		sb.append("		all.put(MAX_LAST_MODIFIED, "+clsName+"Biz.getInstance().getSyncMaxLastModified());               \n           ");
		sb.append("                                                                                                        \n     ");
		sb.append("		JSONArray array = new JSONArray();                                                                   \n     ");
		sb.append("		List<"+clsName+"Entity> list = "+clsName+"Biz.getInstance().getSyncNeededData();             \n                 ");
		sb.append("		for ("+clsName+"Entity data : list) {                                                            \n           ");
		sb.append("			JSONObject one = new JSONObject();                                                                 \n     ");
		sb.append("			one.put(GUID, data.getGuid());                                                                     \n     ");
		sb.append("			one.put(DELETED, data.getDeleted());                                                               \n     ");

		// The same setter list drives the upload, so both directions use identical keys. The
		// getter name comes from the lower-cased field with its first letter raised, e.g.
		// bpm_array gives getBpm_array, so a camel-case field would require a getter such as
		// getMaxbpm.
		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			String filedName;
			if (methodName.startsWith("set")) {
				filedName = methodName.substring(3).toLowerCase();
				String capitalFiledName = StringUtils.capitalizeFirstLetter(filedName);
				sb.append("			one.put(\""+filedName+"\", data.get"+capitalFiledName+"());                       \n                                                   ");
			}
		}

		sb.append("			array.put(one);                                                                                   \n      ");
		sb.append("		}                                                                                                   \n      ");
		sb.append("                                                                                                       \n      ");
		sb.append("		all.put(\""+tableName+"\", array);                                                  \n                              ");
		sb.append("		return all;                                                                                         \n      ");
		sb.append("	}                                                                                                     \n      ");
		sb.append("}                                                                                                      \n      ");

		// The whole class is built in memory and written in one go; closing the writer releases
		// the file before the next class is processed.
		writer.write(sb.toString());
		writer.flush();
		writer.close();
		System.out.println("Generated source file:" + outFileName);
	}
}
