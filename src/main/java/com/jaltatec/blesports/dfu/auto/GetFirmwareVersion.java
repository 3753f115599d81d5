/*
 * Version request that sends the device model, hardware version and current software version to
 * the firmware endpoint. The reply handling and broadcast are inherited unchanged, and this is the
 * request GetVersionTask uses.
 */
package com.jaltatec.blesports.dfu.auto;

import android.content.Context;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.library.utils.zhy.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取最新的固件信息(设备型号model、硬件版本hw_version、软件版本fw_version).
 */
public class GetFirmwareVersion extends GetDfuVersion {
	private static final String MODEL = "model";
	private static final String HARDWARE_VERSION = "hw_version";
	private static final String SOFTWARE_VERSION = "fw_version";
	private static GetFirmwareVersion instance;

	private GetFirmwareVersion(Context context) {
		super(context);
	}

	/**
	 * Keeps a static instance separate from GetDfuVersion's, because this static method hides the
	 * parent's getInstance rather than overriding it.
	 */
	public static GetFirmwareVersion getInstance(Context context) {
		if (instance == null) {
			instance = new GetFirmwareVersion(context);
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/dfu/firmware";
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		
		String model = BleSportsApplication.getInstance().getDeviceModel();
		String hardware = BleSportsApplication.getInstance().getDeviceHardware();
		String software = BleSportsApplication.getInstance().getDeviceSoftwareVersion();
		if (L.isDebug)
			L.d("GetFirmwareVersion: model=%s, hardware=%s, software=%s", model, hardware, software);
		
		// These keys replace the parent's single device_model field in the body sent to this
		// endpoint.
		all.put(MODEL, model);
		all.put(HARDWARE_VERSION, hardware);
		all.put(SOFTWARE_VERSION, software);
		
		return all;
	}

}
