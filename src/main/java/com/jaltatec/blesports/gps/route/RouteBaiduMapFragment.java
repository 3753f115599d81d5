/*
 * Shows a route on a Baidu map and runs walking route searches between two points. initMap creates
 * the RoutePlanSearch and registers this fragment as its listener, so initMap must run before
 * searchRoute and before onDestroy releases it. searchRoute starts the search.
 * onGetWalkingRouteResult then draws the first route found, zooms to it and builds a point list
 * from its steps. That list, or null on failure, goes to fragmentListener. addRouteLine and
 * addRouteMark draw extra overlays on the mBaiduMap provided by the base class.
 */
package com.jaltatec.blesports.gps.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.BaiduMapFragmentBase;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动中路线匹配，目的地的地图Fragment。
 * 1、显示搜索到的路线。
 * 2、显示目的标记地点。
 * 3、搜索路径， 从起点 -> 目的地。
 */

public class RouteBaiduMapFragment extends BaiduMapFragmentBase implements IRouteMapAdapter ,
                                            OnGetRoutePlanResultListener {
  /**
   * Created in initMap and released in onDestroy; it stays null until initMap runs.
   */
  private RoutePlanSearch mSearch = null; // 路线搜索模块

  /**
   * The map type is set on the new instance before it is handed back for attaching.
   */
  public static RouteBaiduMapFragment newInstance(IMapAdapter.EMapType mapType) {
    L.c();
    RouteBaiduMapFragment fragment = new RouteBaiduMapFragment();
    fragment.setMapType(mapType);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.route_baidu_map_fragment, container, false);
  }

  @Override public void onDestroy() {
    // Releases the search module created in initMap, then lets the base class finish tearing down.
    mSearch.destroy();
    super.onDestroy();
  }

  @Override protected MapView getMapView(View rootView) {
    return (MapView)rootView.findViewById(R.id.map);
  }

  // 继承父类方法，覆盖之
  @Override protected void initMap(View rootView) {
    // Base map setup runs first; only after it is the search module created.
    super.initMap(rootView);

    // 初始化搜索模块，注册事件监听
    mSearch = RoutePlanSearch.newInstance();
    // Search results come back through the onGet*RouteResult callbacks of this fragment.
    mSearch.setOnGetRoutePlanResultListener(this);
  }

  @Override public void addRouteLine(List<LatLng> points) {

    PolylineOptions overlay = new PolylineOptions().points(points);
    overlay.color(getResources().getColor(R.color.blue));
    mBaiduMap.addOverlay(overlay);

    // Fits the visible area to the same points that were just drawn.
    zoomToSpan(points);
  }

  @Override public void addRouteMark(LatLng point, int iconResId, String title) {
    // MapUtil builds the marker from the icon resource and title; it is added as one more overlay
    // on top of earlier ones.
    MarkerOptions mark = MapUtil.createBaiduMark(getActivity(), point , iconResId, title);
    mBaiduMap.addOverlay(mark);
  }

  /**搜索步行算路
   */
  @Override public void searchRoute(LatLng start , LatLng end) {
    PlanNode stNode = PlanNode.withLocation(start);
    PlanNode enNode = PlanNode.withLocation(end);
    // The search runs asynchronously; its result arrives later in onGetWalkingRouteResult, not
    // here.
    mSearch.walkingSearch(new WalkingRoutePlanOption().from(stNode).to(enNode));
  }

  @Override public void onGetWalkingRouteResult(WalkingRouteResult result) {
    List<LatLng> latLngList = null;
    //获取步行线路规划结果
    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
      Toast.makeText(getActivity(), R.string.route_search_no_result, Toast.LENGTH_SHORT).show();
    }
    if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
      // Only the first route line is used, even when the search returns several.
      WalkingRouteLine route = result.getRouteLines().get(0);
      WalkingRouteOverlay overlay = new WalkingRouteOverlay(mBaiduMap);
      overlay.setData(route);
      overlay.addToMap();
      overlay.zoomToSpan();

      // 取出线路各个节点的经纬度
      latLngList = new ArrayList<>();
      List<WalkingRouteLine.WalkingStep> stepList = route.getAllStep();
      for(int i=0; stepList != null && i< stepList.size() ; ++i){
        WalkingRouteLine.WalkingStep step = stepList.get(i);
        LatLng loc = step.getEntrance().getLocation();
        latLngList.add(loc);
        if( i == stepList.size()-1){
          LatLng end = step.getExit().getLocation();
          latLngList.add(end);
        }
      }
    }

    // The listener gets null when the search failed or returned nothing, and the point list
    // otherwise.
    fragmentListener.onSearchRouteResult(latLngList);
  }

  /**
   * Transit, driving and biking results are ignored, because only walking searches are started.
   */
  @Override public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
    // 公交换乘线路规划，不实现
  }

  @Override public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
    // 驾驶路线规划，不实现
  }

  @Override public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {
    // 骑行路线规划，不实现
  }
}
