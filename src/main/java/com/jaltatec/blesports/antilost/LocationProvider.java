/*
 * Wraps a Baidu LocationClient to capture one location fix and save it through AntiLostConfig as
 * the disconnected location. getInstance creates the object lazily, and the constructor records
 * itself as the shared instance. initLocation must run before startListener or updateListener,
 * since both do nothing while the client is null. Once started, the client asks for high-accuracy
 * bd09ll fixes with addresses; the first fix received stops it and is saved only if it carries a
 * time.
 */
package com.jaltatec.blesports.antilost;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationProvider {
	private static final String TAG = "LocationProvider";
	
	/**
	 * Static, so every instance shares one client; each initLocation call replaces it with a new
	 * one.
	 */
	private static LocationClient mLocationClient = null;
	private static LocationProvider locationProvider = null;
	private final MyBDListener listener = new MyBDListener();
	Context context;
	
	public LocationProvider(Context context){
		this.context = context;
		locationProvider = this;
	}
	
	public static LocationProvider getInstance(Context context){
		
		if (locationProvider == null){
			new LocationProvider(context);
		}
		
		return locationProvider;
	}
	
	public void initLocation(){
		Log.d(TAG,"initLocation:");
		
		mLocationClient = new LocationClient(context);
		
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		// Asks for an update every 1000 ms while started; the listener stops the client after the
		// first fix.
		option.setScanSpan(1000);
		mLocationClient.setLocOption(option);
		
		//注册位置监听器
		mLocationClient.registerLocationListener(listener);
	}

	/**
	 * stop BDLocationListener
	 */
	public void stopListener(){
		if(mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.stop();
		}
	}
	
	/**
	 * start BDLocationListener
	 */
	public void startListener(){
		Log.d(TAG,"startListener:");

		if(mLocationClient != null && !mLocationClient.isStarted()){
			mLocationClient.start();
		}
	}

	/**
	 * start listening so that the next received location is saved as the
	 * disconnected location
	 */
	public void saveDisconnectedLocation(){

		// Only starts the client; saving happens when the listener receives its first fix.
		this.startListener();

	}

	/**
	 * request a location update if the BDLocationListener is started
	 */
	public void updateListener(){
		if(mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.requestLocation();
		}
	}

	private class MyBDListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stops at once, so each start yields a single saved fix instead of one per second.
			LocationProvider.this.stopListener();
			Log.i(TAG,"onReceiveLocation: addr=" + location.getAddrStr()
					+ ", long=" + location.getLongitude() + ", latitude=" + location.getLatitude()
					+ ", time=" + location.getTime());

			// Fixes that carry no time are logged but not saved.
			if (location.getTime() != null){
				AntiLostConfig.saveDisconnectedLocation(location);
			}
		}
		
	}

}
