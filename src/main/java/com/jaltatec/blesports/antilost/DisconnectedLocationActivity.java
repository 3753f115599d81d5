package com.jaltatec.blesports.antilost;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.BaiduMapUtil;

/**
 * Shows where the watch was lost: the location LocationProvider saved in AntiLostConfig on the
 * last disconnect, as a marker in the middle of the map, with its time and address.
 */
public class DisconnectedLocationActivity extends BackTitleBarActivity {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.disconnected_location);
		setTitleString(R.string.antilost_disconnected_location);

		((TextView) findViewById(R.id.tv_disconnected_time)).setText(AntiLostConfig.getTime());
		((TextView) findViewById(R.id.tv_disconnected_address)).setText(AntiLostConfig.getAddrStr());

		// The coordinates are bd09ll, as the map expects.
		LatLng point = new LatLng(AntiLostConfig.getLatitude(), AntiLostConfig.getLongitude());
		mapView = (MapView) findViewById(R.id.map_disconnected_location);
		BaiduMap map = mapView.getMap();
		map.addOverlay(BaiduMapUtil.createMark(this, point, R.drawable.icon_gcoding));
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
