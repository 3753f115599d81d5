// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** A change of the map status: a new centre, or bounds the view is fitted to. */
public final class MapStatusUpdate {

    final LatLng target;
    final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, LatLngBounds bounds) {
        this.target = target;
        this.bounds = bounds;
    }
}
