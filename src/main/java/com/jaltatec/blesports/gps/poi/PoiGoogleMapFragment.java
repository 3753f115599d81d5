/*
 * Shows POI markers on an osmdroid MapView taken from the fragment's own layout, building on
 * GoogleMapFragmentBase. addPoiMark converts each entity's coordinates with MapUtil.gpsToGcj02,
 * builds a marker that carries the entity and uses this fragment as its click listener, then
 * records the marker both in poiMarks and in the map overlays. adjustMapToFitMarks zooms to the
 * positions recorded in poiMarks, and clearMap empties that list before the base class clears the
 * map.
 */
package com.jaltatec.blesports.gps.poi;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.GoogleMapFragmentBase;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class PoiGoogleMapFragment extends GoogleMapFragmentBase implements IPoiMapAdapter {

	/**
	 * Markers added through addPoiMark; adjustMapToFitMarks only sees markers recorded here, not
	 * other overlays on the map.
	 */
	List<Marker> poiMarks = new ArrayList<Marker>();

	public static PoiGoogleMapFragment newInstance(IMapAdapter.EMapType eMapType) {
		L.c();
		PoiGoogleMapFragment fragment = new PoiGoogleMapFragment();
		fragment.setMapType(eMapType);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poi_google_map_fragment, container, false);
	}

	@Override
	protected MapView getMapView(View rootView) {
		return (MapView) rootView.findViewById(R.id.map);
	}

	@Override
	public void addPoiMark(PoiEntity entity) {
		GeoPoint point = new GeoPoint(entity.getLat(), entity.getLon());
		// The marker is placed at the converted point, so its position differs from the stored
		// latitude and longitude.
		point = MapUtil.gpsToGcj02(point);
		Drawable icon = PoiBiz.getInstance().getPoiIconDrawable(getActivity(), entity.getIcon());
		Marker marker = MapUtil.createOsmPoiMark(getActivity(), point, icon, entity.getName(), mapView);
		// Attaching the entity lets a marker click handler get the PoiEntity back from the marker.
		marker.setRelatedObject(entity);
		marker.setOnMarkerClickListener(this);
		poiMarks.add(marker);
		mapView.getOverlays().add(marker);
	}

	@Override
	public void adjustMapToFitMarks() {
		List<GeoPoint> points = new ArrayList<GeoPoint>(poiMarks.size());
		for (Marker item : poiMarks) {
			points.add(item.getPosition());
		}
		// When no marks have been added, zoomToSpan receives an empty list.
		zoomToSpan(points);
	}

	@Override
	public void clearMap() {
		// Only the local list is cleared here; clearing the map itself is left to the base
		// clearMap.
		poiMarks.clear();
		super.clearMap();
	}

}
