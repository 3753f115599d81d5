/*
 * Adds route operations to IMapAdapter over Baidu LatLng points: route search between two points,
 * drawing a line and placing a titled icon marker.
 */
package com.jaltatec.blesports.gps.route;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.gps.IMapAdapter;

import java.util.List;

public interface IRouteMapAdapter extends IMapAdapter{
	void searchRoute(LatLng start, LatLng end);
	void addRouteLine(List<LatLng> points);
	void addRouteMark(LatLng point, int iconResId, String title);
}
