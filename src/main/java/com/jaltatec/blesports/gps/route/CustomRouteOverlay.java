/*
 * Supplies a list of Baidu map overlay options to OverlayManager and ignores marker and polyline
 * clicks by returning false. setMarkData stores the list it receives and getOverlayOptions returns
 * it, so the result is null until setMarkData has been called.
 */
package com.jaltatec.blesports.gps.route;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.overlayutil.OverlayManager;

import java.util.List;

/**
 * 显示自定义路线覆盖物的overlay，覆盖物由 setMarkData 提供。
 * 
 */
public class CustomRouteOverlay extends OverlayManager {

	private List<OverlayOptions> overlays;
	
	/**
	 * 构造函数
	 * 
	 * @param baiduMap 该路线所在的地图
	 */
	public CustomRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public boolean onPolylineClick(Polyline polyline) {
		return false;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		return overlays;
	}

	public void setMarkData(List<OverlayOptions> overlays) {
        this.overlays = overlays;
	}

}
