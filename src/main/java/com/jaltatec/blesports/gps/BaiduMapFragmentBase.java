/*
 * Shows a Baidu MapView and carries out the map operations that the host activity calls through
 * IMapAdapter, reporting map and marker clicks back through fragmentListener. The Baidu SDK is
 * initialised in onCreate, and the view and map are set up in onViewCreated through the subclass's
 * getMapView. After that the fragment's resume, pause and destroy callbacks drive the MapView. The
 * inherited mapType chooses the initial style and must be a Baidu type. setMyLocation creates a
 * LocationClient that centres the map on the device position, and onDestroy stops that client.
 */
package com.jaltatec.blesports.gps;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.library.utils.zhy.L;

import java.util.List;

/**
 * 显示百度地图的Fragment的基类
 */
public abstract class BaiduMapFragmentBase extends MapFragmentBase
        implements BaiduMap.OnMapClickListener, BaiduMap.OnMapLongClickListener, BaiduMap.SnapshotReadyCallback{

    public static final String EXTRA_MARKER = "markObject";//marker携带的对象的key

    /**以下是百度提供的获取定位信息的类*/
    private LocationClient mLocClient;

    /** 以下是百度地图的视图 */
    protected MapView mMapView = null;

    /** 百度地图的控制辅助类 */
    protected BaiduMap mBaiduMap = null;

    private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {//marker标记点被点击事件监听器
            // The Serializable stored under EXTRA_MARKER is what the activity receives; a marker
            // without an extra-info bundle (e.g. a track's start/end mark) gives null.
            Bundle extra = marker.getExtraInfo();
            fragmentListener.onMarkerClick(extra == null ? null : extra.getSerializable(EXTRA_MARKER));//通知Activity，marker被click
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.c();
        super.onCreate(savedInstanceState);
        // This runs in onCreate, before the fragment's view is created, so the SDK is ready when
        // the layout holding the MapView is inflated.
        SDKInitializer.initialize(BleSportsApplication.getInstance());//初始化mapView之前，需要调用该方法
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        L.c();
        super.onViewCreated(view, savedInstanceState);
        // initMap needs the inflated root view, so it runs here and not in onCreate.
        initMap(view);
    }

    @Override
    public void onResume() {
        // mMapView is only assigned in initMap, so these lifecycle calls assume that onViewCreated
        // has already run.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The location client exists only after setMyLocation has been called, hence the null
        // check. The map view is destroyed before the fragment's own teardown.
        if (mLocClient != null) mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * 初始化百度地图，并按照当前的地图类型设置显示
     *
     * @param rootView 该Fragment的根View
     */
    protected void initMap(View rootView){
        L.c();
        mMapView = getMapView(rootView);
        mMapView.showZoomControls(false);//隐藏地图上的＋、－按钮
        mBaiduMap = mMapView.getMap();
        if(L.isDebug)L.d("mBaiduMap=%s",mBaiduMap);
        mBaiduMap.setOnMapClickListener(this);
        mBaiduMap.setOnMarkerClickListener(markerClickListener);

        // An unsupported type here throws IllegalArgumentException, for example a Google type
        // given to this fragment, whereas changeMapType throws IllegalStateException.
        switch(mapType){
            case BAIDU_NORMAL:
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case BAIDU_SATELLITE:
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                break;
            default:
                throw new IllegalArgumentException("baidu map not have type:"+mapType);
        }
    }

    /**
     * 获取用于显示地图的MapView，由于不同Fragment中，获取MapView的方法不一样，所以交给子类实现
     * @param rootView 根View
     * @return 用于显示地图的MapView
     */
    protected abstract MapView getMapView(View rootView);

    @Override
    public void onMapClick(LatLng latLng) {
        fragmentListener.onMapClick(latLng);
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // A tap on a point of interest is reported to the activity as an ordinary map click at
        // that point's position.
        onMapClick(mapPoi.getPosition());
        return true;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {}

    @Override
    public void share(){
        // The snapshot is delivered asynchronously, and the bitmap arrives in onSnapshotReady on
        // this fragment.
        mBaiduMap.snapshot(BaiduMapFragmentBase.this);
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap){
        L.c();
        // The host activity must be a TitleBarActivity, or this cast throws ClassCastException.
        MapUtil.takeBaiduScreenShotAndShare(bitmap, mMapView, (TitleBarActivity) getActivity());
    }

    @Override
    public void setMyLocation(){
        mBaiduMap.setMyLocationEnabled(true);
        // Any earlier client is stopped first, so repeated calls leave only one client running.
        if (mLocClient != null) mLocClient.stop();
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(new MyLocationListenner());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");//设置坐标类型
        // This requests a fix every 1000 ms, but the listener stops the client after the first
        // location it handles, so the map is centred once per call.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    public void changeMapType(IMapAdapter.EMapType mapType) {
        switch (mapType) {
            case BAIDU_NORMAL:
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case BAIDU_SATELLITE:
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                break;
            default:
                throw new IllegalStateException("baidu map not have type:"+mapType);
        }
    }

    /**
     * 获取地图上的baidu map气泡View
     * @param layoutResId 气泡View需要显示的内容xml布局的resID
     * @return 气泡的View
     */
    @Override
    public View getPopupView(int layoutResId){
        // The layout is inflated into a new FrameLayout, so the info window always gets a single
        // root view whatever the layout's own root is.
        FrameLayout popupView = new FrameLayout(getActivity());
        View.inflate(getActivity(), layoutResId, popupView);
        return popupView;
    }

    /**
     * 显示气泡view到地图上
     * @param popupView 要显示的气泡view
     * @param showPosition 气泡view要显示到的地图某点坐标
     */
    @Override
    public void showPopupView(View popupView, LatLng showPosition){
        // The third argument is the vertical offset, and 0 anchors the window at showPosition
        // itself.
        final InfoWindow mInfoWindow = new InfoWindow(popupView, showPosition, 0);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    @Override
    public void hidePopupOnMap(){
        mBaiduMap.hideInfoWindow();
    }

    @Override
    public void setVisibility(int visible){
        mMapView.setVisibility(visible);
    }

    @Override
    public void clearMap(){
        mBaiduMap.clear();
    }

    @Override
    public <T> void zoomToSpan(List<T> pointsList){
        L.c();
        // This cast is unchecked, so the list must hold Baidu LatLng objects, or the loop below
        // throws ClassCastException.
        List<LatLng> pointList = (List<LatLng>)pointsList;
        // A null or empty list leaves the map view where it is.
        if(pointList == null || pointList.size() == 0){
            if(L.isDebug)L.w("mark points is null or size=0");
            return ;
        }

        final LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        for(LatLng point : pointList){
            boundBuilder.include(point);
        }
        // The bounds update is posted to the calling thread's looper and applied 500 ms later, not
        // at once. For example, three points give the smallest box that contains all three.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(boundBuilder.build()));}
        }, 500);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if(L.isDebug)L.d("onReceiveLocation: location="+location);
            // A null location or a missing map view drops this update without stopping the client,
            // so the next fix is still handled.
            if (location == null || mMapView == null)
                return;

            // The fix's radius becomes the accuracy of the my-location layer at the reported
            // coordinates.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);//新建地图状态更新类
            mBaiduMap.animateMapStatus(u);

            mLocClient.stop();//只定位一次
            if(L.isDebug)L.d(" lat="+location.getLatitude()+", lng="+location.getLongitude());
        }

        public void onReceivePoi(BDLocation poiLocation) {}
    }

}
