/*
 * Baidu-map drawing of POIs for PoiActivity. addPoiMark converts a POI's stored GPS coordinates to
 * BD-09, builds a marker with the POI's icon and name, attaches the entity to the marker under
 * "markObject", and records the marker options in poiMarks. adjustMapToFitMarks zooms to the
 * positions in that list. clearMap empties the list before the base class clears the map, so the
 * list tracks only what is currently drawn.
 */
package com.jaltatec.blesports.gps.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.BaiduMapFragmentBase;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

public class PoiBaiduMapFragment extends BaiduMapFragmentBase implements IPoiMapAdapter {

	/**
	 * Options for every marker added since the last clearMap. adjustMapToFitMarks reads its
	 * positions.
	 */
	List<MarkerOptions> poiMarks = new ArrayList<MarkerOptions>();

	/**
	 * 创建Fragment
	 */
	public static PoiBaiduMapFragment newInstance(IMapAdapter.EMapType mapType) {
		L.c();
		PoiBaiduMapFragment fragment = new PoiBaiduMapFragment();
		fragment.setMapType(mapType);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poi_baidu_map_fragment, container, false);
	}

	@Override
	protected MapView getMapView(View rootView) {
		return (MapView) rootView.findViewById(R.id.map);
	}

	@Override
	public void addPoiMark(PoiEntity entity) {
		LatLng point = new LatLng(entity.getLat(), entity.getLon());
		// The database holds GPS coordinates, so they are converted to BD-09 before drawing on the
		// Baidu map.
		LatLng baiduPoint = MapUtil.gpsToBd09ll(point);
		MarkerOptions mark = MapUtil.createBaiduPoiMark(getActivity(), baiduPoint,
				PoiBiz.getInstance().getPoiIconDrawable(getActivity(), entity.getIcon()),
				entity.getName());

		Bundle bundle = new Bundle();
		// The whole entity rides on the marker under "markObject", so a marker tap can hand back
		// the PoiEntity.
		bundle.putSerializable("markObject", entity);
		mark.extraInfo(bundle);

		mBaiduMap.addOverlay(mark);
		// 放置poi的mark集合
		poiMarks.add(mark);
	}

	@Override
	public void adjustMapToFitMarks() {
		List<LatLng> points = new ArrayList<LatLng>(poiMarks.size());
		for (MarkerOptions item : poiMarks) {
			points.add(item.getPosition());
		}
		zoomToSpan(points);
	}

	@Override
	public void clearMap() {
		poiMarks.clear();
		super.clearMap();
	}
}
