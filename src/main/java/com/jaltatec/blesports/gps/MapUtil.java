/*
 * Static helpers shared by the Baidu and osmdroid map screens. They build one-off marker icons
 * from a drawable, a text-on-icon view or an icon-and-title row; pick a zoom level from the spread
 * of a list of points; convert between GPS, GCJ-02 and BD-09 coordinates; save a screenshot as a
 * JPEG and hand its path to the activity's share dialog; and test reachability with Bolts tasks,
 * racing checks of two Google domains and reporting the first that answers. The last four methods
 * only log numbers showing the order in which Bolts runs callbacks.
 */
package com.jaltatec.blesports.gps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.library.utils.CameraUtil;
import com.jaltatec.library.utils.GpsUtil;
import com.jaltatec.library.utils.Network;
import com.jaltatec.library.utils.ScreenShot;
import com.jaltatec.library.utils.SystemUtil;
import com.jaltatec.library.utils.zhy.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapUtil {

	private static final String TAG = "BaiduMapUtil";
	/**
	 * One converter instance serves every call; gpsToBd09ll sets its source type and input
	 * coordinate right before each convert.
	 */
	private static CoordinateConverter converter = new CoordinateConverter();
	/**
	 * 返回百度地图的marker实例, 此实例不能重复利用
	 * 
	 * @param location
	 *            位置
	 * @param resId
	 *            图标资源id
	 */
	public static MarkerOptions createBaiduMark(Context context,
			LatLng location, int resId) {
		return createBaiduMark(context, location, resId, null);
	}

	/**
	 * 返回百度地图的marker实例, 此实例不能重复利用
	 * 
	 * @param location
	 *            位置
	 * @param resId
	 *            图标资源id
	 * @param text
	 *            要显示的文字
	 */
	public static MarkerOptions createBaiduMark(Context context,
			LatLng location, int resId, String text) {

		BitmapDescriptor bitmap;
		// Null or empty text gives the bare drawable; otherwise the drawable becomes the
		// background of a white text label, and that view is rendered into the icon.
		if (text == null || text.length() <= 0) {
			bitmap = BitmapDescriptorFactory.fromResource(resId);
		}else{
			TextView textMarkView = getTitledMarkView(context, resId, text);
			bitmap = BitmapDescriptorFactory.fromView(textMarkView);
		}

		MarkerOptions markerOptions = new MarkerOptions().position(location)
				.icon(bitmap);

		return markerOptions;
	}

	/**
	 * 返回OSM地图的marker实例, 此实例不能重复利用
	 * 
	 * @param location
	 *            位置
	 * @param resId
	 *            图标资源id
	 */
	public static Marker createOsmMark(Context context, GeoPoint location,
			int resId, MapView mapView) {
		return createOsmMark(context, location, resId, null, mapView);
	}

	/**
	 * 返回OSM地图的marker实例, 此实例不能重复利用
	 * 
	 * @param location
	 *            位置
	 * @param resId
	 *            图标资源id
	 */
	public static Marker createOsmMark(Context context, GeoPoint location,
			int resId, String text, MapView mapView) {
		
		Drawable icon;
		// Unlike createBaiduMark, only null selects the bare drawable here; an empty string still
		// builds the label view.
		if(text!=null){
			TextView textMarkView = getTitledMarkView(context, resId, text);
			icon = ScreenShot.convertViewToDrawable(context, textMarkView);
		}else{
			icon = context.getResources().getDrawable(resId);
		}
		
		Marker marker = new Marker(mapView);
		marker.setPosition(location);
		marker.setIcon(icon);
		// The centre-bottom anchor puts the icon's bottom edge, horizontally centred, on the
		// location.
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

		return marker;
	}

	@NonNull
	private static TextView getTitledMarkView(Context context, int resId,
			String text) {
		TextView textMarkView = new TextView(context);
		textMarkView.setText(text);
		textMarkView.setBackgroundResource(resId);
		textMarkView.setGravity(Gravity.CENTER_HORIZONTAL);
		textMarkView.setTextColor(Color.WHITE);
		return textMarkView;
	}

	public static MarkerOptions createSampleMark(LatLng location) {
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka);
		MarkerOptions markerOptions = new MarkerOptions().position(location)
				.icon(bitmap).title("位置1");
		return markerOptions;
	}

	/**
	 * 返回百度地图的点提示marker实例, 此实例不能重复利用
	 * 
	 * @param location
	 *            位置
	 * @param icon
	 *            图标
	 * @param title
	 *            要显示的文字
	 */
	public static MarkerOptions createBaiduPoiMark(Context context,
			LatLng location, Drawable icon, String title) {
		View markView = getPoiMarkView(context, icon, title);

		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(markView);

		MarkerOptions markerOptions = new MarkerOptions().position(location)
				.icon(bitmap).anchor(0, 0.5f);

		return markerOptions;
	}

	/**
	 * 返回OSM地图的点提示marker实例, 此实例不能重复利用
	 * 
	 * @param location
	 *            位置
	 * @param icon
	 *            图标
	 * @param title
	 *            要显示的文字
	 */
	public static Marker createOsmPoiMark(Context context, GeoPoint location,
			Drawable icon, String title, MapView mapView) {
		View markView = getPoiMarkView(context, icon, title);

		Drawable markerDrawable = ScreenShot.convertViewToDrawable(context, markView);

		Marker marker = new Marker(mapView);
		marker.setPosition(location);
		marker.setIcon(markerDrawable);
		// Same left-middle anchor as createBaiduPoiMark, so both map kinds place the label alike.
		marker.setAnchor(0, 0.5f);

		return marker;
	}

	@NonNull
	private static View getPoiMarkView(Context context, Drawable icon,
			String title) {
		// A new LinearLayout is horizontal by default, so the icon comes first and the bold title
		// follows on the same row.
		LinearLayout markLayout = new LinearLayout(context);
		ViewGroup.LayoutParams markParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		markLayout.setLayoutParams(markParams);
			
		ImageView iconView = new ImageView(context);
		iconView.setImageDrawable(icon);
		markLayout.addView(iconView);
		
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(15f);
		titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		markLayout.addView(titleView);
		return markLayout;
	}

	/**
	 * Returns a zoom level from 3 to 19: the points' bounding box is measured corner to corner,
	 * divided by five, and the first threshold above that value picks the level.
	 */
	public static int getZoomLevel(List<LatLng> points) {
		double latFrom = Double.MAX_VALUE;
		double latTo = -Double.MAX_VALUE;
		double lngFrom = Double.MAX_VALUE;
		double lngTo = -Double.MAX_VALUE;
		for (int i = 0; points != null && i < points.size(); ++i) {
			LatLng point = points.get(i);
			double lat = point.latitude;
			double lng = point.longitude;
			if (lat < latFrom) {
				latFrom = lat;
			}
			if (lat > latTo) {
				latTo = lat;
			}
			if (lng < lngFrom) {
				lngFrom = lng;
			}
			if (lng > lngTo) {
				lngTo = lng;
			}
		}
		// DistanceUtil gives metres between the south-west and north-east corners. Example:
		// corners 3,000 m apart give span 600, which fails the 500 test and passes the 1000 test,
		// so the level is 14. A single point gives span 0 and level 19.
		double span = DistanceUtil.getDistance(new LatLng(latFrom, lngFrom),
				new LatLng(latTo, lngTo)) / 5;
		// The checks run from the smallest span upward, so the first match wins; a span of
		// 1,000,000 or more falls through to level 3.
		int zoomlevel = 19;
		if (span < 20) // 19
		{
			zoomlevel = 19;
		} else if (span < 50) // 18
		{
			zoomlevel = 18;
		} else if (span < 100) // 17
		{
			zoomlevel = 17;
		} else if (span < 200) // 16
		{
			zoomlevel = 16;
		} else if (span < 500) // 15
		{
			zoomlevel = 15;
		} else if (span < 1000) // 14
		{
			zoomlevel = 14;
		} else if (span < 2000) // 13
		{
			zoomlevel = 13;
		} else if (span < 5000) // 12
		{
			zoomlevel = 12;
		} else if (span < 10000) // 11
		{
			zoomlevel = 11;
		} else if (span < 20000) // 10
		{
			zoomlevel = 10;
		} else if (span < 25000) // 9
		{
			zoomlevel = 9;
		} else if (span < 50000) // 8
		{
			zoomlevel = 8;
		} else if (span < 100000) // 7
		{
			zoomlevel = 7;
		} else if (span < 200000) // 6
		{
			zoomlevel = 6;
		} else if (span < 500000) // 5
		{
			zoomlevel = 5;
		} else if (span < 1000000) // 4
		{
			zoomlevel = 4;
		} else
		// 3
		{
			zoomlevel = 3;
		}
		return zoomlevel;
	}

	/**
	 * 将百度坐标近似转换为GPS坐标
	 * 
	 * @param bdNavLatLng
	 *            百度坐标
	 * @return GPS坐标
	 */
	public static LatLng bd09llToGps(LatLng bdNavLatLng) {
		// 把源坐标当作GPS坐标再转换一次, 得到偏移量
		LatLng bdLatLng = gpsToBd09ll(bdNavLatLng);

		// 反向减去偏移量, 近似得到GPS坐标
		return new LatLng((bdNavLatLng.latitude * 2) - bdLatLng.latitude,
				(bdNavLatLng.longitude * 2) - bdLatLng.longitude);
	}

	/**
	 * 将原始坐标转换为百度标准坐标
	 */
	public static LatLng gpsToBd09ll(LatLng latLng) {
		return converter.from(CoordinateConverter.CoordType.GPS).coord(latLng)
				.convert();
	}

	/** Create a file in mediaStore and save the data to this file, then return
	 *  the path of the file.
	 */
	public static String saveImage(Bitmap bitmap) {
		// Every call asks CameraUtil for a media-store file under the same name; its path is what
		// the share dialog later receives.
		File imageFile = CameraUtil.newImageInMediaStore("IMG_Smart-iMovement.jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imageFile);
			// JPEG at quality 60 on the 0 to 100 scale; the bitmap itself is not changed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
		} catch (Exception e) {
			// Write errors are only printed, and the path is still returned afterwards.
			e.printStackTrace();
		} finally {
			// Closing sits in finally so the stream is released even after a failed compress;
			// close errors are ignored.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		return imageFile.getPath();
	}

	public static void takeOsmScreenShotAndShare(TitleBarActivity activity) {
		// Shares the activity screenshot as it is; the Baidu variant below first draws a separate
		// map bitmap onto it.
		Bitmap screenShot = ScreenShot.takeScreenShot(activity);
		String imagePath = MapUtil.saveImage(screenShot);
		activity.showShare(null, imagePath);
	}

	public static void takeBaiduScreenShotAndShare(Bitmap customBitmap,
			com.baidu.mapapi.map.MapView mapView, TitleBarActivity activity) {
		Bitmap compositImage = compositeScreenShotWithBaiduMap(customBitmap, mapView ,activity);
		String imagePath = MapUtil.saveImage(compositImage);
		activity.showShare(null, imagePath);
	}

	/**
	 * Draws the activity screenshot, then customBitmap over it at x 0 and at the map view's top in
	 * the window less the status bar height. Example: a map top at 300 px and a 75 px status bar
	 * put customBitmap at y 225.
	 */
	private static Bitmap compositeScreenShotWithBaiduMap(Bitmap customBitmap,
			com.baidu.mapapi.map.MapView mapView, TitleBarActivity activity) {
		Bitmap screenShot = ScreenShot.takeScreenShot(activity);
		// Without a screenshot there is nothing to composite, so null goes back to the caller.
		if (screenShot == null)
			return null;
		Bitmap resultImage = Bitmap.createBitmap(screenShot.getWidth(),
				screenShot.getHeight(), screenShot.getConfig());
		Canvas cv = new Canvas(resultImage);
		cv.drawBitmap(screenShot, 0, 0, null);
		int[] loc = new int[2];
		mapView.getLocationInWindow(loc);
		int statusHeight = SystemUtil.getStatusBarHeight(activity);
		int top = loc[1] - statusHeight;
		cv.drawBitmap(customBitmap, 0, top, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return resultImage;
	}

	/**
	 * Converts in place: the passed GeoPoint is changed and returned, whereas the LatLng overload
	 * builds a new point.
	 */
	public static GeoPoint gpsToGcj02(GeoPoint point){
		GpsUtil.Gps gps = GpsUtil.gps84_To_Gcj02_unsafe(point.getLatitude(),
				point.getLongitude());
		point.setLatitude(gps.getWgLat());
		point.setLongitude(gps.getWgLon());
		return point;
	}
	
	public static LatLng gpsToGcj02(LatLng pt) {
		GpsUtil.Gps gps = GpsUtil.gps84_To_Gcj02_unsafe(pt.latitude, pt.longitude);
		return new LatLng(gps.getWgLat(), gps.getWgLon());
	}

	/**
	 * Inverse of gpsToGcj02, also changing the passed point in place.
	 */
	public static GeoPoint gcj02ToGps(GeoPoint point) {
		GpsUtil.Gps gps = GpsUtil.gcj_To_Gps84_unsafe(point.getLatitude(),
				point.getLongitude());
		point.setLatitude(gps.getWgLat());
		point.setLongitude(gps.getWgLon());
		return point;
	}

	public static LatLng gcj02ToGps(LatLng pt) {
		GpsUtil.Gps gps = GpsUtil.gcj_To_Gps84_unsafe(pt.latitude, pt.longitude);
		return new LatLng(gps.getWgLat(), gps.getWgLon());
	}

	/**
	 * @param serverAdress
	 * @return check the server success or not
	 */
	public static Task<Boolean> checkServer(final String serverAdress) {
		// Runs on the Bolts background executor, so the caller gets a Task at once and reads the
		// Boolean in a continuation.
		return Task.callInBackground(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// in background thread; with no network there is nothing to ping
				return Network.isConnected(BleSportsApplication.getInstance()) && Network.isOnline(serverAdress);

			}
		});
	}
	
	/**
	 * Starts two pings at once, one per Google maps host, and waits for each in its own background
	 * task. When either task completes without an exception, its continuation destroys the other
	 * ping's process; exit codes are only logged and nothing is returned.
	 */
	public static void checkServer(){
		Runtime runtime = Runtime.getRuntime();
		try {
			L.e("1");
			// exec starts each ping immediately, before either background task is created.
			final Process ipProcess = runtime.exec("/system/bin/ping -c 1 maps.googleapis.com");
			L.e("2");
			final Process ipProcess2 = runtime.exec("/system/bin/ping -c 1 maps.google.cn");
			Task.callInBackground(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					// in background thread
					L.e("3");
					int exitValue;
					try {
						exitValue = ipProcess.waitFor();
					} finally {
						releaseProcess(ipProcess);
					}
					L.e("4:exitValue=%d", exitValue);
					return exitValue==0;
				}
			}).onSuccess(new Continuation<Boolean, Void>() {

				@Override
				public Void then(Task<Boolean> task) throws Exception {
					L.e("5");
					ipProcess2.destroy();
					return null;

				}
			});
			
			Task.callInBackground(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					// in background thread
					L.e("6");
					int exitValue;
					try {
						exitValue = ipProcess2.waitFor();
					} finally {
						releaseProcess(ipProcess2);
					}
					L.e("7:exitValue=%d", exitValue);
					return exitValue==0;
				}
			}).onSuccess(new Continuation<Boolean, Void>() {

				@Override
				public Void then(Task<Boolean> task) throws Exception {
					L.e("8");
					ipProcess.destroy();
					return null;

				}
			});
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Destroys the process, then closes its three streams; errors while closing are ignored.
	 */
	private static void releaseProcess(Process process) {
		process.destroy();
		try {
			process.getInputStream().close();
			process.getErrorStream().close();
			process.getOutputStream().close();
		} catch (IOException e) {
		}
	}

	public static enum GoogleDomain {
		/** Not available */
		NA,
		/** Google.com */
		COM,
		/** Google.cn */
		CN;
	}

	/**
	 * @return return CN if success, otherwise return NA
	 */
	public static Task<GoogleDomain> checkGoogleCn() {
		L.c();
		return checkServer("www.google.cn").onSuccess(
				new Continuation<Boolean, GoogleDomain>() {

					@Override
					public GoogleDomain then(Task<Boolean> task)
							throws Exception {
						Boolean result = task.getResult();
						if (L.isDebug) {
							L.d("ping google.cn result=%s", result);
						}
						// true maps to CN, false to NA.
						return result ? GoogleDomain.CN : GoogleDomain.NA;
					}
				});
	}

	/**
	 * @return return COM if success, otherwise return NA
	 */
	public static Task<GoogleDomain> checkGoogleCom() {
		L.c();
		return checkServer("www.google.com").onSuccess(
				new Continuation<Boolean, GoogleDomain>() {

					@Override
					public GoogleDomain then(Task<Boolean> task)
							throws Exception {
						Boolean result = task.getResult();
						if (L.isDebug) {
							L.d("ping google.com result=%s", result);
						}
						return result ? GoogleDomain.COM : GoogleDomain.NA;
					}
				});
	}

	/**
	 * @return the domain of the first check that reaches its server, or NA when neither does
	 */
	public static Task<GoogleDomain> pickGoogleServerTask() {
		L.c();
		// Both checks start inside the continuation. pickAvailable completes with the first check
		// that reaches its server, or with NA once both have failed.
		return Task
				.forResult(null)
				.continueWithTask(
						new Continuation<Object, Task<Task<GoogleDomain>>>() {

							@Override
							public Task<Task<GoogleDomain>> then(
									Task<Object> task) throws Exception {
								ArrayList<Task<GoogleDomain>> tasks = new ArrayList<Task<GoogleDomain>>();
								tasks.add(checkGoogleCn());
								tasks.add(checkGoogleCom());
								return pickAvailable(tasks);
							}
						})
				.onSuccess(new Continuation<Task<GoogleDomain>, GoogleDomain>() {

					@Override
					public GoogleDomain then(Task<Task<GoogleDomain>> task)
							throws Exception {
						// The outer result is the check task that pickAvailable chose; its own
						// result is the domain.
						GoogleDomain domain = task.getResult().getResult();
						if (L.isDebug) {
							L.i("pick google domain=%s", domain);
						}
						return domain;
					}
				});
	}

	/**
	 * Blocking form of pickGoogleServerTask: waits on the calling thread for the first reachable
	 * domain. Interruption leaves the result at NA.
	 */
	public static GoogleDomain pickGoogleServer() {
		L.c();
		GoogleDomain result = GoogleDomain.NA;

		Task<Task<GoogleDomain>> task = Task
				.forResult(null)
				.continueWithTask(
						new Continuation<Object, Task<Task<GoogleDomain>>>() {

							@Override
							public Task<Task<GoogleDomain>> then(
									Task<Object> task) throws Exception {
								ArrayList<Task<GoogleDomain>> tasks = new ArrayList<Task<GoogleDomain>>();
								tasks.add(checkGoogleCn());
								tasks.add(checkGoogleCom());
								return pickAvailable(tasks);
							}
						});

		try {
			if (L.isDebug) {
				L.d("waiting task completion.............");
			}
			// Blocks the calling thread until pickAvailable settles: as soon as one check reports
			// a domain, or after both finish.
			task.waitForCompletion();
			result = task.getResult().getResult();
			if (L.isDebug) {
				L.i("pick google domain=%s", result);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * Completes with the first task in the list to finish with a domain other than NA; if none
	 * does, it completes with the list's first task once all have finished. Races work because
	 * trySetResult ignores every call after the first. Example: CN check gives NA and COM check
	 * gives COM, so COM's task is picked; with both NA, the CN task is picked and its result is
	 * NA.
	 */
	private static Task<Task<GoogleDomain>> pickAvailable(
			final List<Task<GoogleDomain>> tasks) {
		final TaskCompletionSource<Task<GoogleDomain>> picked = new TaskCompletionSource<>();
		for (Task<GoogleDomain> check : tasks) {
			check.continueWith(new Continuation<GoogleDomain, Void>() {

				@Override
				public Void then(Task<GoogleDomain> task) throws Exception {
					// A null result is skipped just like NA.
					if (task.getResult() != null && task.getResult() != GoogleDomain.NA) {
						picked.trySetResult(task);
					}
					return null;
				}
			});
		}
		// whenAll completes after every check, failed or not, so this fallback runs last and only
		// takes effect when no check won.
		Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {

			@Override
			public Void then(Task<Void> task) throws Exception {
				picked.trySetResult(tasks.get(0));
				return null;
			}
		});
		return picked.getTask();
	}

	/**
	 * Logs 1 and 4 on the caller while 2 and 3 run on a background thread, so 4 does not wait for
	 * the one-second sleep.
	 */
	public static void logCallInBackgroundOrder(){
		L.e("1");
		Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				L.e("2");
				Thread.sleep(1000);
				L.e("3");
				return null;
			}
		});
		L.e("4");
	}
	
	/**
	 * Task.call runs the callable on the calling thread before returning, so the log reads 1, 2,
	 * 3, 4 with the caller held for one second.
	 */
	public static void logCallOrder(){
		L.e("1");
		Task.call(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				L.e("2");
				Thread.sleep(1000);
				L.e("3");
				return null;
			}
		});
		L.e("4");
	}
	
	/**
	 * The task is already complete, so onSuccess runs the continuation inline and the log reads 1,
	 * 2, 3, 4.
	 */
	public static void logOnSuccessOrder(){
		L.e("1");
		Task.forResult(null).onSuccess(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				L.e("2");
				Thread.sleep(1000);
				L.e("3");
				return null;
			}
		});
		L.e("4");
	}
	
	/**
	 * 2 and 3 log inline on the caller; the continuation then returns a background task, so 6 logs
	 * without waiting for 7 and 8, and 4 and 5 run only after that task finishes.
	 */
	public static void logOnSuccessTaskOrder(){
		L.e("1");
		Task.forResult(null).onSuccessTask(new Continuation<Object, Task<Void>>() {

			@Override
			public Task<Void> then(Task<Object> task) throws Exception {
				L.e("2");
				Thread.sleep(1000);
				L.e("3");
				return sleepInBackground();
			}
		}).onSuccess(new Continuation<Void, Void>() {

			@Override
			public Void then(Task<Void> task) throws Exception {
				L.e("4");
				Thread.sleep(1000);
				L.e("5");
				return null;
			}
		});
		L.e("6");
	}
	
	/**
	 * Its completion is what releases the 4 and 5 continuation in logOnSuccessTaskOrder.
	 */
	private static Task<Void> sleepInBackground(){
		return Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				L.e("7");
				Thread.sleep(1000);
				L.e("8");
				return null;
			}
		});
	}
}
