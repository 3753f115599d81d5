/*
 * Hosts a map fragment that can be either a Baidu map or a Google map, and lets the user switch
 * between them. initMapFragment reads the last stored map type through SPUtils under the
 * subclass's key, falling back to GOOGLE_NORMAL. loadMapFragment then asks the subclass for a
 * matching fragment, keeps it as mapAdapter and places it in the subclass's container.
 * toggleMapType opens a selection dialog, and the choice comes back through onMapSelected, which
 * restyles mapAdapter or swaps the fragment and then stores the new type. onCreate does not call
 * initMapFragment, so subclasses must call it themselves.
 */
package com.jaltatec.blesports.gps;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.library.utils.Network;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.SPUtils;

import java.util.List;

/**
 * 地图Activity的基类，提供了百度和GOOGLE map类型的切换功能
 */
public abstract class AMapActivity extends TitleBarActivity implements MapFragmentBase.MapFragmentListener,
        SelectMapFragment.OnMapSelectedListener {

    private static final IMapAdapter.EMapType DFT_MAP_TYPE = IMapAdapter.EMapType.GOOGLE_NORMAL;//默认提供GOOGLE map类型

    /** 地图Fragment的适配器 , 可以在该对象中切换百度map和google map */
    protected IMapAdapter mapAdapter;
    /** 当前地图的类型 */
    protected IMapAdapter.EMapType mapType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Network.isConnected(this)) showNetworkToast();//没有网络，toast提示
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change that reaches this callback closes the activity, so the map
        // fragment is never rebuilt for the new configuration.
        finish();
    }

    /**
     * 初始化要显示的map Fragment
     */
    protected void initMapFragment(){
        int intMapType = SPUtils.getInt(this, getMapTypeKey(), DFT_MAP_TYPE.getValue());//从SP中获取上次保存的map类型
        mapType = IMapAdapter.EMapType.valueToMapType(intMapType);
        loadMapFragment(mapType);
    }

    /**
     * 载入一个想要显示的map Fragment
     * @param mapType
     */
    private void loadMapFragment(IMapAdapter.EMapType mapType){
        Fragment mapFragment = null;
        if(mapType.isBaiduMap())mapFragment = getBaiduMapFragment(mapType);
        else mapFragment = getGoogleMapFragment(mapType);

        // The fragment must implement IMapAdapter, and one that does not raises ClassCastException
        // with its name. mapAdapter is set before the transaction, so later onMapSelected calls
        // reach the new fragment.
        try{mapAdapter = (IMapAdapter)mapFragment;}
        catch(ClassCastException e){throw new ClassCastException(mapFragment.toString()+" must implement IMapAdapter");}
        // replace removes any map fragment already in the container, so only one map is shown at a
        // time.
        getFragmentManager().beginTransaction().replace(getMapFragmentContainerResId(), mapFragment).commit();
    }

    /**
     * 显示地图类型选择的Dialog
     * @param view
     */
    protected void toggleMapType(View view){
        SelectMapFragment.getInstance(mapType).show(getFragmentManager(), "selectMap");
    }

    @Override
    public void onMapSelected(IMapAdapter.EMapType type) {//地图类型选择框 选择的map的type
        if(L.isDebug)L.i("selected map type=%s",type);
        // isSameKind compares against the previous mapType, so mapType may only be updated after
        // this branch. Going from BAIDU_NORMAL to BAIDU_SATELLITE restyles the existing fragment,
        // while going from a Baidu type to a Google type builds a new fragment.
        if(type.isSameKind(mapType))//都是baidu map，或都是google map
            mapAdapter.changeMapType(type);
        else
            loadMapFragment(type);
        mapType = type;
        // This stored value is what initMapFragment reads the next time the map is set up.
        SPUtils.put(this, getMapTypeKey(), type.getValue());//store to SP
    }

    @Override
    public void onMapClick(LatLng point) {}

    @Override
    public void onMarkerClick(Object markObject) {}

    @Override
    public void onSearchRouteResult(List<LatLng> points) {} //该Activity并不需要

    /**
     * 获取要显示的百度地图
     * @param mapType 当前的百度地图类型
     * @return 百度地图对应的Fragment对象
     */
    protected abstract Fragment getBaiduMapFragment(IMapAdapter.EMapType mapType);

    /**
     * 获取要显示的GOOGLE地图
     * @param mapType 当前的google地图类型
     * @return google地图对应的Fragment对象
     */
    protected abstract Fragment getGoogleMapFragment(IMapAdapter.EMapType mapType);

    /**
     * 获取放置Fragment的父容器
     * @return 父容器的resID
     */
    protected abstract int getMapFragmentContainerResId();

    /**
     * 获取上次设置的map类型时，存储在SPUtils中的key
     * @return
     */
    protected abstract String getMapTypeKey();

}
