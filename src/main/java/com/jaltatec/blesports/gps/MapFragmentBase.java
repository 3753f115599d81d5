/*
 * Base fragment for map screens: it binds to its host activity as a MapFragmentListener on attach,
 * reports back once the activity is created, and builds showPopupOnMap from the subclass's
 * getPopupView and showPopupView.
 */
package com.jaltatec.blesports.gps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public abstract class  MapFragmentBase extends Fragment implements IMapAdapter{
	public static interface MapFragmentListener {
		void onSearchRouteResult(List<LatLng> routes);
		void onMapClick(LatLng point);

		/** callback type is depended to map type */
		void onMarkerClick(Object marker);
		void onMapFragmentLoaded();
	}

	protected MapFragmentListener fragmentListener;
	protected EMapType mapType;
	
	public void setMapType(EMapType mapType) {
		this.mapType = mapType;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			fragmentListener = (MapFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MapFragmentListener");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on onAttach having set fragmentListener, which the fragment lifecycle runs first.
		fragmentListener.onMapFragmentLoaded();
	}
	
	@Override
	public View showPopupOnMap(int layoutId, LatLng popupLatLng) {
		View popupView = getPopupView(layoutId);
		showPopupView(popupView, popupLatLng);
		return popupView;
	}
}
