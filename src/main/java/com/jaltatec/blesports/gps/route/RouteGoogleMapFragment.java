/*
 * Shows a route on an osmdroid map and searches driving directions with GoogleRoadManagerExt.
 * LatLng inputs are copied into GeoPoints with the same latitude and longitude. searchRoute
 * fetches the road on a background thread through a Bolts Task, and showRoute then runs on the UI
 * thread. showRoute draws the road, puts a marker on each of its points and passes those points,
 * or null on a failed status, to fragmentListener. addRouteLine and addRouteMark add more overlays
 * to the same mapView from the base class.
 */
package com.jaltatec.blesports.gps.route;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.GoogleMapFragmentBase;
import com.jaltatec.blesports.gps.GoogleRoadManagerExt;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * 运动中路线匹配，目的地的google map的Fragment。
 * 1、显示搜索到的路线。
 * 2、显示目的标记地点。
 * 3、搜索路径， 从起点 -> 目的地。
 */

public class RouteGoogleMapFragment extends GoogleMapFragmentBase implements IRouteMapAdapter {

  /**
   * The map type is set on the new instance before it is handed back for attaching.
   */
  public static RouteGoogleMapFragment newInstance(IMapAdapter.EMapType mapType) {
    L.c();
    RouteGoogleMapFragment fragment = new RouteGoogleMapFragment();
    fragment.setMapType(mapType);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.route_google_map_fragment, container, false);
  }

  @Override protected MapView getMapView(View rootView) {
    return (MapView)rootView.findViewById(R.id.map);
  }

  @Override public void addRouteLine(List<LatLng> points) {

    // Each point keeps its latitude and longitude values; no coordinate conversion is done.
    List<GeoPoint> routePoints = new ArrayList<>(points.size());
    for(LatLng point : points){
      routePoints.add(new GeoPoint(point.latitude, point.longitude));
    }

    Polyline trackOverlay = new Polyline();
    trackOverlay.setColor(getResources().getColor(R.color.blue));
    trackOverlay.setPoints(routePoints);
    // Inserted at index 1, so it draws above the overlay at index 0 and below any after it. At
    // least one overlay must already be in the list, or the List add throws
    // IndexOutOfBoundsException.
    mapView.getOverlays().add(1, trackOverlay);

    zoomToSpan(routePoints);
  }

  @Override public void addRouteMark(LatLng point, int iconResId, String title) {
    Marker mark = MapUtil.createOsmMark(getActivity(), new GeoPoint(point.latitude, point.longitude) , iconResId, title, mapView);
    // Appended at the end of the list, so the marker draws above every earlier overlay.
    mapView.getOverlays().add(mark);
  }

  @Override public void searchRoute(LatLng start , LatLng end) {
    L.c();

    final GoogleRoadManagerExt roadManager = new GoogleRoadManagerExt();
    // The service URL is replaced only for the COM domain; other domains keep the manager's
    // default.
    if(domain == MapUtil.GoogleDomain.COM){
      roadManager.setServiceUrl("https://maps.googleapis.com/maps/api/directions/xml?");
    }

    final ArrayList<GeoPoint> waypoints = getSeachWayPoints(start, end);
    // getRoad does network work, so it runs off the UI thread.
    Task.callInBackground(new Callable<Road>() {
      @Override public Road call() throws Exception {
        return roadManager.getRoad(waypoints);
      }
    })
            .onSuccess(new Continuation<Road, Void>() {
              @Override public Void then(Task<Road> task) throws Exception {
                showRoute(task.getResult());
                return null;
              }
            }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Returns exactly two waypoints, start then end, with no stops between them.
   */
  @NonNull private ArrayList<GeoPoint> getSeachWayPoints(LatLng start, LatLng end) {
    ArrayList<GeoPoint> waypoints = new ArrayList<>();
    GeoPoint startPoint = new GeoPoint(start.latitude, start.longitude);
    waypoints.add(startPoint);
    GeoPoint endPoint = new GeoPoint(end.latitude, end.longitude);
    waypoints.add(endPoint);
    return waypoints;
  }

  private void showRoute(Road road){
    List<LatLng> pointList = null;
    // On any status other than STATUS_OK, the listener gets null and a short failure toast is
    // shown.
    if (road.mStatus != Road.STATUS_OK) {
      if(L.isDebug) L.w("Error when loading the road - status=%d", road.mStatus);
      fragmentListener.onSearchRouteResult(null);
      T.showShort(getActivity(), R.string.search_route_failed);
    }else {

      Polyline roadOverlay = RoadManager.buildRoadOverlay(road);
      mapView.getOverlays().add(roadOverlay);

      FolderOverlay roadMarkers = new FolderOverlay();
      // Added right after the road polyline, so its markers draw above the road.
      mapView.getOverlays().add(roadMarkers);
      Drawable nodeIcon = ResourcesCompat.getDrawable(getResources(),R.drawable.marker_node,null);
      Drawable startIcon = ResourcesCompat.getDrawable(getResources(),R.drawable.icon_marka,null);
      Drawable endIcon = ResourcesCompat.getDrawable(getResources(),R.drawable.icon_markb,null);

      int size = roadOverlay.getNumberOfPoints();
      if (L.isDebug) L.d("road point size=%d", size);
      pointList = new ArrayList<>(size);
      // Example: five points give the start icon at index 0, the end icon at index 4 and node
      // icons at 1 to 3; a single point gets only the start icon.
      for (int i = 0; i < size; i++) {
        GeoPoint point = roadOverlay.getPoints().get(i);
        Marker nodeMarker = new Marker(mapView);
        nodeMarker.setPosition(point);
        if (i == 0){
          nodeMarker.setIcon(startIcon);
        } else if (i == size - 1){
          nodeMarker.setIcon(endIcon);
        } else {
          nodeMarker.setIcon(nodeIcon);
        }

        roadMarkers.add(nodeMarker);

        pointList.add(new LatLng(point.getLatitude(),point.getLongitude()));
      }

      // Redraws the map so the new overlays appear at once.
      mapView.invalidate();

      // The list holds the same points, in the same order, as the drawn road.
      fragmentListener.onSearchRouteResult(pointList);
    }
  }



}
