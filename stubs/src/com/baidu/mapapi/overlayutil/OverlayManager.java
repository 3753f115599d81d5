// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.List;

/** Puts a group of overlays, supplied by getOverlayOptions, on a map. */
public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {

    private final BaiduMap baiduMap;

    public OverlayManager(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    public abstract boolean onPolylineClick(Polyline polyline);

    /**
     * Unlike the SDK's OverlayManager, which first takes off the overlays it added before, this
     * stub keeps no list of them, so every call adds the options to the map again.
     */
    public final void addToMap() {
        List<OverlayOptions> options = getOverlayOptions();
        if (options == null) {
            return;
        }
        for (OverlayOptions option : options) {
            baiduMap.addOverlay(option);
        }
    }

    /** Fits the map to all marker positions and polyline points of this group. */
    public void zoomToSpan() {
        List<OverlayOptions> options = getOverlayOptions();
        if (options == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean empty = true;
        for (OverlayOptions option : options) {
            if (option instanceof MarkerOptions && ((MarkerOptions) option).getPosition() != null) {
                builder.include(((MarkerOptions) option).getPosition());
                empty = false;
            } else if (option instanceof PolylineOptions) {
                for (LatLng point : ((PolylineOptions) option).getPoints()) {
                    builder.include(point);
                    empty = false;
                }
            }
        }
        if (!empty) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
        }
    }
}
