/*
 * Runs one upload-and-download round for a data type. sync joins the server base with the
 * subclass's getSyncUri, posts the JSON built by getUpData, reads the integer "result" from the
 * reply, calls saveDownData only when it equals SYNC_SUCCESS, and then returns that result. The
 * string constants are JSON keys shared by the subclasses, and the negative int constants are the
 * non-success result codes.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.library.utils.HttpUtil;
import com.jaltatec.library.utils.zhy.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步模板
 *
 */
public abstract class SyncTemplate {
	public static final String USER_ID = "user_id";
	public static final String USER_PWD = "user_pwd";
	public static final String MAX_LAST_MODIFIED = "max_last_modified";
	public static final String RESULT = "result";

	public static final String GUID = "guid";
	public static final String DELETED = "deleted";
	public static final String LAST_MODIFIED = "last_modified";

	public static final String TARGET = "target";
	public static final String SCORE_STEP_WEEK = "score_step_week";

	public static final String STEP = "step";
	public static final String METER = "meter";
	public static final String KCAL = "kcal";

	public static final String STRIDE = "stride";

	public static final String USER_INFO = "user_info";
	public static final String GENDER = "gender";
	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String BIRTHDAY = "birthday";

	public static final String TYPE = "type";
	public static final String UNIT = "unit";
	public static final String MINUTE = "minute";

	/** 用户编号为空 */
	public static final int SYNC_EMPTY_USER_ID = -1;
	/** 密码为空 */
	public static final int SYNC_EMPTY_USER_PWD = -2;
	/** 用户编号重复 */
	public static final int SYNC_USER_ID_DUPLICATED = -3;
	/** 用户编号不存在 */
	public static final int SYNC_USER_ID_NOT_EXIST = -4;
	/** 密码错误 */
	public static final int SYNC_USER_PWD_WRONG = -5;
	/** 邮件发送失败 */
	public static final int SYNC_MAIL_SEND_FAILED = -6;
	/** 新密码为空 */
	public static final int SYNC_EMPTY_NEW_PWD = -7;
	/** 同步失败 */
	public static final int SYNC_FAILED = -8;

	/**
	 * Only this result leads to saveDownData; any other code is returned with nothing saved.
	 */
	public static final int SYNC_SUCCESS = 0;

	/**
	 * 同步uri
	 * 
	 * @return
	 */
	protected abstract String getSyncUri();

	/**
	 * 保存数据到数据库
	 * 
	 * @param jsonResult
	 * @throws JSONException
	 */
	protected abstract void saveDownData(JSONObject jsonResult)
			throws JSONException;

	/**
	 * 生成要上传的json对象
	 * 
	 * @throws JSONException
	 */
	protected abstract JSONObject getUpData() throws JSONException;

	/**
	 * 同步
	 * 
	 * @throws Exception
	 */
	public int sync() throws Exception {
		// 1 接口地址: the base is the "sync.server" setting (a system property), so runs and tests
		// can point it at a local server
		String url = System.getProperty("sync.server", "https://www.sync.example/web") + getSyncUri();
		// 2 获取数据
		JSONObject upData = getUpData();
		if (L.isDebug) {
			// The copy is made by re-parsing upData's text, so removing USER_PWD from the log copy
			// leaves the request body untouched.
			JSONObject logData = new JSONObject(upData.toString());
			logData.remove(USER_PWD);
			L.d("sync: upData=" + logData.toString(4));
		}
		// The body is serialized after the log copy, and this full text, password included, is
		// what gets posted. The post sits outside the try below, so its failures propagate without
		// the raw-reply log.
		String jsonStr = upData.toString();

		// 3 访问接口
		String strResult = HttpUtil.postJson(url, jsonStr);
		// Parsing the reply, reading result and saving all sit in this try. new JSONObject throws
		// on text that is not a JSON object, getInt throws on a missing or non-numeric result, and
		// the catch logs the raw reply in debug builds before rethrowing.
		try {
			// 4 解析数据
			JSONObject jsonResult = new JSONObject(strResult);
			if (L.isDebug) {
				L.d("sync: jsonResult=" + jsonResult.toString(4));
			}
			// 存放一个字段：result
			int result = jsonResult.getInt(SyncTemplate.RESULT);
			if (L.isDebug) {
				L.i("sync %s: result = %d", getClass().getName(), result);
			}

			// If saveDownData throws partway, rows before the bad one have already been handed to
			// their Biz, and the exception reaches the caller instead of a result code.
			if (result == SyncTemplate.SYNC_SUCCESS) {
				// 5 保存数据到数据库
				saveDownData(jsonResult);
			}

			return result;
		} catch (Exception e) {
			if (L.isDebug) {
				if (strResult != null) {
					L.e("sync: strResult=" + strResult);
				}
			}
			// Rethrows the same exception, so the caller gets it rather than a result code.
			throw e;
		}
	}
}
