/*
 * Lists every POI returned by PoiBiz.getAllNameAndStartTimeAndIcon. Each row shows the name, a
 * formatted start time and a type icon. While BLE is connected, a row also gets a download icon
 * when CachedDeviceInfo reports the POI as changed, and a check icon when the device holds its
 * start time. Tapping a row returns the raw name and start time as extras with RESULT_OK and
 * finishes. poiList is shared between building rows and handling clicks, so list positions map
 * straight onto poiList indexes.
 */
package com.jaltatec.blesports.gps.poi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.BaseActivity;
import com.jaltatec.library.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PoiListActivity extends BaseActivity {
	/**
	 * These keys serve both as SimpleAdapter row keys and as the result extras returned on click.
	 */
	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_START = "extra_start";

	public static final String ICON_TYPE = "typeIcon";// 表示Poi类型的icon
	public static final String ICON_DOWNLOAD = "downloadIcon";// 表示Poi是否需要同步到调试盒的icon
	public static final String ICON_CHECK = "haveIcon";// 表示调试盒是否有这个Poi的icon

	/**
	 * Each entry holds name, raw start time and icon type number as strings, in that order; it is
	 * kept so a clicked position can be mapped back to raw values.
	 */
	private List<String[]> poiList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_list);

		initListView();
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.poi_list);

		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		// get name and start
		poiList = PoiBiz.getInstance().getAllNameAndStartTimeAndIcon();
		// A null list leaves the adapter with no rows.
		for (int i = 0; poiList != null && i < poiList.size(); i++) {
			String[] one = poiList.get(i);
			String name = one[0];
			String startTime = one[1];
			// Integer.parseInt throws NumberFormatException if the third field is not a whole
			// number.
			int icon = Integer.parseInt(one[2]);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(EXTRA_NAME, name);
			// Only the displayed text is formatted; the raw start time is what the device checks
			// use and what a click returns.
			item.put(EXTRA_START, DateUtil.toDateTimeString(startTime));

			item.put(ICON_TYPE, PoiBiz.getInstance().getPoiIconResId(this, icon));
			if (isNeedSync2Device(one[1], name, icon)) {
				item.put(ICON_DOWNLOAD, R.drawable.download);
			}
			if (isDeviceHave(startTime)) {
				item.put(ICON_CHECK, R.drawable.check);
			}
			data.add(item);
		}

		// The key and view-id arrays pair by position: name to poi_name, start to poi_start_time,
		// download to can_download, type to type_icon, check to device_have.
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.poi_list_item, new String[] { EXTRA_NAME, EXTRA_START, ICON_DOWNLOAD, ICON_TYPE, ICON_CHECK }, new int[] { R.id.poi_name,
				R.id.poi_start_time, R.id.can_download, R.id.type_icon, R.id.device_have });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doItemClick(position);
			}
		});
	}

	/**
	 * 只要设备上有这个Poi, 返回true
	 */
	private boolean isDeviceHave(String startTime) {
		boolean deviceHave = false;

		// When BLE is disconnected the cached device info is not consulted, so no row gets the
		// check icon.
		if (BleSportsApplication.getInstance().isBleConnected()) {
			deviceHave = BleSportsApplication.getInstance().getCachedDeviceInfo().isPoiStartTimeExist(startTime);
		}

		return deviceHave;
	}

	/**
	 * 任意一项（名称、类型）发生变化都返回 true
	 */
	private boolean isNeedSync2Device(String compatStartTime, String name, int type) {
		boolean needSync = false;

		// As with the check icon, a disconnected device means no row is marked for download.
		if (BleSportsApplication.getInstance().isBleConnected()) {
			needSync = BleSportsApplication.getInstance().getCachedDeviceInfo().isPoiChanged(compatStartTime, name, type);
		}

		return needSync;
	}

	private void doItemClick(int position) {
		Intent intent = new Intent();
		// Valid because rows were added in poiList order, one per entry.
		intent.putExtra(EXTRA_NAME, poiList.get(position)[0]);
		intent.putExtra(EXTRA_START, poiList.get(position)[1]);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Only the back button is handled; it finishes without calling setResult.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
}
