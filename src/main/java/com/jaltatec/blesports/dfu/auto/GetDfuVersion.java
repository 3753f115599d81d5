/*
 * Asks the server for the newest software version for the connected device and announces it inside
 * the app. As a SyncTemplate, it supplies the request path and JSON body. In saveDownData it reads
 * the reply's version and path and sends them in a local broadcast that DfuAutoActivity listens
 * for. Subclasses change the path and body but reuse this reply handling.
 */
package com.jaltatec.blesports.dfu.auto;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.sync.SyncTemplate;
import com.jaltatec.library.utils.zhy.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取最新的软件版本信息.
 */
public class GetDfuVersion extends SyncTemplate {
	public static final String BROADCAST_DFU_VERSION = "com.jaltatec.blesports.dfu.version";
	public static final String VERSION = "version";
	public static final String PATH = "path";
	private static final String DEVICE_MODEL = "device_model";
	private static final String TAG = "GetDfuVersion"; 

	private static GetDfuVersion instance;
	private final Context mContext;
	
	protected GetDfuVersion(Context context) {
		mContext = context;
	}

	/**
	 * Created lazily and then kept; the first Context passed is the one stored, and later
	 * arguments are ignored.
	 */
	public static GetDfuVersion getInstance(Context context) {
		if (instance == null) {
			instance = new GetDfuVersion(context);
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/dfu/version";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		// getString throws JSONException if either key is missing, so no broadcast is sent for an
		// incomplete reply.
		String version = jsonResult.getString("version");
		String path = jsonResult.getString("path");
		
		sendDfuVersionBroadcast(version, path);

		if (L.isDebug)
			L.i("get firmware version=%s, path=%s", version, path);
	}
	
	private void sendDfuVersionBroadcast(String version, String path) {
		Intent intent = new Intent(BROADCAST_DFU_VERSION);
		intent.putExtra(VERSION, version);
		intent.putExtra(PATH, path);
		
		// LocalBroadcastManager delivers only to receivers registered in this process, such as the
		// one in DfuAutoActivity.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(DEVICE_MODEL, BleSportsApplication.getInstance().getDeviceModel());
		return all;
	}

}
