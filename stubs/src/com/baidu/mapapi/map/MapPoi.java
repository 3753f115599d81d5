// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapPoi {

    LatLng position;

    public LatLng getPosition() {
        return position;
    }
}
