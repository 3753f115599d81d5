/*
 * Draws recorded workout routes on a Baidu map. It inflates its own layout and hands the MapView
 * to the base class. It draws either one track or three triathlon legs as coloured lines on the
 * inherited mBaiduMap, which must be set before either drawing method runs. Both drawing methods
 * add start and end markers, gather those positions plus a sample of track points, and pass them
 * to zoomToSpan so the view frames the route.
 */
package com.jaltatec.blesports.gps.track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.BaiduMapFragmentBase;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度地图Fragment
 */
public class TrackBaiduMapFragment extends BaiduMapFragmentBase implements ITrackMapAdapter {

    public static TrackBaiduMapFragment newInstance(IMapAdapter.EMapType mapType) {
        L.c();
        TrackBaiduMapFragment fraginstance = new TrackBaiduMapFragment();
        // The map type is stored on the new instance before the fragment is attached, so it is
        // already set when the view is built.
        fraginstance.setMapType(mapType);
        return fraginstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.track_baidu_map_fragment, container, false);
    }

    @Override
    protected MapView getMapView(View view) {
        // The view with id map in the inflated layout must be a MapView, or this cast throws.
        return  (MapView) view.findViewById(R.id.map);
    }

    @Override
    public <T> void addTrackMarks(List<T> points, int mode) {
        // Unchecked cast: elements must really be LatLng, or reading them throws
        // ClassCastException. points must be non-null, since size() is called with no null check.
        List<LatLng> lstLatLng = (List<LatLng>) points;

        //添加轨迹线
        if (lstLatLng.size() > 1 && lstLatLng.size() < 10000) {
            // A line is drawn only for 2 to 9999 points. A single point gets just a start marker,
            // and longer tracks get markers and zoom points but no line.
            PolylineOptions trackOverlay = new PolylineOptions().points(lstLatLng);
            trackOverlay.color(TrackBiz.getTrackColor(mode));
            mBaiduMap.addOverlay(trackOverlay);
        }

        // 添加起点和终点坐标标记
        List<LatLng> lstZoomPos = new ArrayList<LatLng>(); // 地图范围
        if (lstLatLng.size() > 0){
            MarkerOptions markA = MapUtil.createBaiduMark(getActivity(), lstLatLng.get(0), R.drawable.icon_marka);
            mBaiduMap.addOverlay(markA);
            lstZoomPos.add(markA.getPosition());
        }
        if (lstLatLng.size() > 1){
            MarkerOptions markB = MapUtil.createBaiduMark(getActivity(), lstLatLng.get(lstLatLng.size() - 1), R.drawable.icon_markb);
            mBaiduMap.addOverlay(markB);
            lstZoomPos.add(markB.getPosition());
        }

        //添加几个轨迹点坐标, 用于改变地图显示范围
        int count = 0;
        // Ceiling division makes step times MAX_BOUNDING_POINTS reach at least the size, so
        // sampling walks to the end of the track. An empty track still gets a step of 1, and the
        // loop below never runs.
        int step = Math.max(1, (lstLatLng.size() + MAX_BOUNDING_POINTS - 1) / MAX_BOUNDING_POINTS);
        // Samples about ten points spread evenly over the whole track, so every part of it
        // widens the view.
        for (int i = step; i < lstLatLng.size(); i += step){
            lstZoomPos.add(lstLatLng.get(i));
            // Caps the sample count even when the last step lands inside the list.
            if (++count >= MAX_BOUNDING_POINTS)
                break;
        }

        // Fits the view to the start, end and sampled points gathered above.
        zoomToSpan(lstZoomPos);
    }

    @Override
    public <T> void addTriathlonMarks(List<T> swimPoints, List<T> cyclePoints, List<T> runPoints) {
        List<LatLng> lstLatLngSwim = (List<LatLng>) swimPoints;
        List<LatLng> lstLatLngCycle = (List<LatLng>) cyclePoints;
        List<LatLng> lstLatLngRun = (List<LatLng>) runPoints;

        //添加轨迹线
        if (lstLatLngSwim != null && lstLatLngSwim.size() > 1 && lstLatLngSwim.size() < 10000) {
            PolylineOptions trackOverlay = new PolylineOptions().points(lstLatLngSwim);
            // Each leg is drawn on its own with a fixed colour: swim blue, cycle green, run red. A
            // null leg is skipped.
            trackOverlay.color(getResources().getColor(R.color.blue));
            mBaiduMap.addOverlay(trackOverlay);
        }
        if (lstLatLngCycle != null && lstLatLngCycle.size() > 1 && lstLatLngCycle.size() < 10000) {
            PolylineOptions trackOverlay = new PolylineOptions().points(lstLatLngCycle);
            trackOverlay.color(getResources().getColor(R.color.green));
            mBaiduMap.addOverlay(trackOverlay);
        }
        if (lstLatLngRun != null && lstLatLngRun.size() > 1 && lstLatLngRun.size() < 10000) {
            PolylineOptions trackOverlay = new PolylineOptions().points(lstLatLngRun);
            trackOverlay.color(getResources().getColor(R.color.red));
            mBaiduMap.addOverlay(trackOverlay);
        }

        // 把三项并到同一集合内, 用于起点、终点和地图范围的处理
        List<LatLng> lstLatLngAll = new ArrayList<LatLng>();
        List<LatLng> lstZoomPos = new ArrayList<LatLng>(); // 地图范围
        // Joined in the order swim, cycle, run, so the start marker is the first point of the
        // earliest non-empty leg and the end marker is the last point of the latest one.
        if (lstLatLngSwim != null)
            lstLatLngAll.addAll(lstLatLngSwim);
        if (lstLatLngCycle != null)
            lstLatLngAll.addAll(lstLatLngCycle);
        if (lstLatLngRun != null)
            lstLatLngAll.addAll(lstLatLngRun);

        // 添加起点和终点坐标标记
        if (lstLatLngAll.size() > 0){
            MarkerOptions markA = MapUtil.createBaiduMark(getActivity(), lstLatLngAll.get(0), R.drawable.icon_marka);
            mBaiduMap.addOverlay(markA);
            lstZoomPos.add(markA.getPosition());
        }
        if (lstLatLngAll.size() > 1){
            MarkerOptions markB = MapUtil.createBaiduMark(getActivity(), lstLatLngAll.get(lstLatLngAll.size() - 1), R.drawable.icon_markb);
            mBaiduMap.addOverlay(markB);
            lstZoomPos.add(markB.getPosition());
        }

        //添加几个轨迹点坐标, 用于改变地图显示范围
        int iSpan = Math.max(1, lstLatLngAll.size() / 10);
        // With 25 points, iSpan is 2 and indices 2, 4, …, 24 add 12 zoom points. With 5 points,
        // iSpan is 1 and indices 1 to 4 are added. There is no cap here.
        for (int i = iSpan; i < lstLatLngAll.size(); i += iSpan){
            lstZoomPos.add(lstLatLngAll.get(i));
        }

        zoomToSpan(lstZoomPos);
    }
}
