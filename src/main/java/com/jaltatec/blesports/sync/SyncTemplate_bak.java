/*
 * Sends one HTTP POST per sync call and turns the server's JSON reply into a result code. sync()
 * gets the endpoint path and request body from the subclass through getSyncUri() and getUpData(),
 * posts the body as UTF-8 text and requires status 200. It then reads the integer under "result"
 * and hands the whole reply to saveDownData() only when that code is SYNC_SUCCESS. Each call
 * builds and shuts down its own HTTP client, so no connection state is kept between calls. The
 * string constants are JSON keys for request and reply bodies.
 */
package com.jaltatec.blesports.sync;

import com.jaltatec.library.utils.zhy.L;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求上传下载的模板
 */
public abstract class SyncTemplate_bak {
	private static final String TAG = "SyncTemplate ";
	/**
	 * Result codes the server returns under "result". sync() compares only against SYNC_SUCCESS
	 * and passes any other value, such as -5, back to the caller unchanged.
	 */
	public static final int SYNC_SUCCESS = 0;
	public static final int SYNC_EMPTY_USER_ID = -1;
	public static final int SYNC_EMPTY_USER_PWD = -2;
	public static final int SYNC_USER_ID_DUPLICATED = -3;
	public static final int SYNC_USER_ID_NOT_EXIST = -4;
	public static final int SYNC_USER_PWD_WRONG = -5;
	public static final int SYNC_MAIL_SEND_FAILED = -6;
	public static final int SYNC_EMPTY_NEW_PWD = -7;
	public static final int SYNC_FAILED = -8;

	// 同步
	public int sync() throws Exception {
		L.c();
		HttpPost httpRequest = new HttpPost("https://www.sports-sync.example/app_web" + getSyncUri());
		HttpEntity httpentity;
		try {
			JSONObject upData = getUpData();
			if (L.isDebug) {
				// 日志中不输出密码
				JSONObject logData = new JSONObject(upData.toString());
				logData.remove(USER_PWD);
				L.d("sync: upData="+logData.toString(4));
			}
			httpentity = new StringEntity(upData.toString(),"UTF-8");
		} catch (Exception e) {
			throw e;
		}
		httpRequest.setEntity(httpentity);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpRequest);
		} catch (Exception e) {
			httpClient.getConnectionManager().shutdown();
			throw e;
		}
		// The finally block below does not cover this branch, so the client is shut down here
		// before a status such as 404 or 500 is raised as an exception.
		if (response == null || response.getStatusLine().getStatusCode() != 200) {
			httpClient.getConnectionManager().shutdown();
			throw new Exception("http response code != 200");
		}
		int result;
		String strResult = null;
		try {
			strResult = EntityUtils.toString(response.getEntity());
			JSONObject jsonResult = new JSONObject(strResult);
			if (L.isDebug) {
				L.d("sync: jsonResult="+jsonResult.toString(4));
			}
			// getInt throws JSONException when "result" is missing. The catch below logs the raw
			// reply when L.isDebug is set and then rethrows.
			result = jsonResult.getInt(RESULT);
			if (L.isDebug) {
				L.i("sync %s: result = %d", this.getClass().getName(), result);
			}
			if (result == SYNC_SUCCESS) {
				saveDownData(jsonResult);//处理请求到的数据
			}
		} catch (Exception e) {
			if (strResult != null && L.isDebug) {
				L.e("sync: strResult="+strResult);
			}
			throw e;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	protected abstract String getSyncUri();

	protected abstract void saveDownData(JSONObject jsonResult) throws JSONException;

	protected abstract JSONObject getUpData() throws JSONException;

	public static final String USER_ID = "user_id";
	public static final String USER_PWD = "user_pwd";
	public static final String LAST_MODIFIED = "last_modified";
	public static final String MAX_LAST_MODIFIED = "max_last_modified";
	public static final String DELETED = "deleted";
	public static final String GUID = "guid";
	public static final String USER_INFO = "user_info";
	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String BIRTHDAY = "birthday";
	public static final String TARGET = "target";
	public static final String UNIT = "unit";
	public static final String GENDER = "gender";
	public static final String RESULT = "result";
	public static final String SCORE_STEP_WEEK = "score_step_week";
	public static final String TYPE = "type";
	public static final String STEP = "step";
	public static final String STRIDE = "stride";
	public static final String KCAL = "kcal";
	public static final String METER = "meter";
	public static final String MINUTE = "minute";
}
