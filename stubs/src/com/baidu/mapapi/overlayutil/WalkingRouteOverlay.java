// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.WalkingRouteLine;

import java.util.ArrayList;
import java.util.List;

/** Shows a walking route as one line through the entrances and exits of its steps. */
public class WalkingRouteOverlay extends OverlayManager {

    private WalkingRouteLine routeLine;

    public WalkingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(WalkingRouteLine routeLine) {
        this.routeLine = routeLine;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        // Unlike the SDK's walking overlay, which also puts start, end and step markers on the
        // map, this stub yields only the line and never any marker.
        if (routeLine == null || routeLine.getAllStep() == null) {
            return null;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        for (WalkingRouteLine.WalkingStep step : routeLine.getAllStep()) {
            points.add(step.getEntrance().getLocation());
            points.add(step.getExit().getLocation());
        }
        List<OverlayOptions> options = new ArrayList<OverlayOptions>();
        if (points.size() > 1) {
            options.add(new PolylineOptions().points(points).color(0xAA4D8BFF));
        }
        return options;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }
}
