/*
 * Version request for the pd199 endpoint, whose body holds only the device's current software
 * version; the reply is handled and broadcast by the inherited code.
 */
package com.jaltatec.blesports.dfu.auto;

import android.content.Context;

import com.jaltatec.blesports.BleSportsApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取最新的pd199软件版本信息.
 */
public class GetPd199Version extends GetDfuVersion {
	private static GetPd199Version instance;
	private static final String SOFTWARE_VERSION = "software_version";
	
	private GetPd199Version(Context context) {
		super(context);
	}

	/**
	 * Has its own static instance, separate from those of the parent and GetFirmwareVersion.
	 */
	public static GetPd199Version getInstance(Context context) {
		if (instance == null) {
			instance = new GetPd199Version(context);
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/dfu/pd199Version";
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(SOFTWARE_VERSION, BleSportsApplication.getInstance().getDeviceSoftwareVersion());
		return all;
	}

}
