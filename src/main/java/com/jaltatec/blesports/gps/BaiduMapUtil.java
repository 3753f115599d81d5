/*
 * Helpers for the Baidu map: marker options with an icon and optional text, a zoom level chosen
 * from the spread of a set of points, conversion between GPS and BD-09 coordinates, and a share
 * flow. The share flow screenshots the activity, draws a separately supplied map bitmap over it at
 * the map view's position, saves the result as a JPEG in the media store and passes its path to
 * the activity's share dialog. Marker helpers render Android views or resources into
 * BitmapDescriptor icons, and the coordinate helpers share one static CoordinateConverter.
 */
package com.jaltatec.blesports.gps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.library.utils.CameraUtil;
import com.jaltatec.library.utils.ScreenShot;
import com.jaltatec.library.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BaiduMapUtil {

	@SuppressWarnings("unused")
	private static final String TAG = BaiduMapUtil.class.getSimpleName();
	
	/**
	 * Shared across calls; each conversion sets its source type and coordinate again before
	 * converting.
	 */
	private static CoordinateConverter converter = new CoordinateConverter();
	
	/**
	 * Places the icon and a bold black 15sp title side by side in a wrap-content horizontal
	 * LinearLayout, then turns the whole layout into the marker bitmap.
	 */
	public static MarkerOptions createMarkAndTitle(Context context, LatLng point, Drawable icon, String title) {
		LinearLayout layout = new LinearLayout(context);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		
		ImageView iconView = new ImageView(context);
		iconView.setImageDrawable(icon);
		layout.addView(iconView);
		
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(15);
		titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		layout.addView(titleView);
		
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(layout);
		MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
		
		return option;
	}
	
	public static MarkerOptions createMark(Context context, LatLng point, int iconResId, String title) {
		BitmapDescriptor bitmap;
		
		// With a non-empty title, the icon becomes the background of a white, horizontally centred
		// TextView. With a null or empty title, the plain resource is used.
		if (null != title && title.length() > 0) {
			TextView view = new TextView(context);
			view.setText(title);
			view.setBackgroundResource(iconResId);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			view.setTextColor(Color.WHITE);
			
			bitmap = BitmapDescriptorFactory.fromView(view);
		} else {
			bitmap = BitmapDescriptorFactory.fromResource(iconResId);
		}
		
		MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
		
		return option;
	}
	
	public static MarkerOptions createSampleMark(LatLng point) {
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
		MarkerOptions options = new MarkerOptions().position(point).icon(bitmap)
				.title("位置1");
		
		return options;
	}
	
	public static MarkerOptions createMark(Context context, LatLng point, int iconResId) {
		return createMark(context, point, iconResId, null);
	}
	
	/**
	 * Takes the diagonal of the points' bounding box in metres, divides it by 5 and maps the
	 * result to a level from 19 down to 3, with smaller spans giving higher levels. For example, a
	 * 1200 m diagonal gives 240, which falls in the under-500 band and yields level 15.
	 */
	public static int getZoomLevel(List<LatLng> points) {
		double minLatitude = Double.MAX_VALUE, maxLatitude = -Double.MAX_VALUE;
		double minLongtitude = Double.MAX_VALUE, maxLongtitude = -Double.MAX_VALUE;
		
		LatLng loc;
		double lat, lon;
		
		for (int i = 0; null != points && i < points.size(); i ++) {
			loc = points.get(i);
			lat = loc.latitude;
			lon = loc.longitude;
			
			if (lat < minLatitude) {
				minLatitude = lat;
			}
			
			if (lat > maxLatitude) {
				maxLatitude = lat;
			}
			
			if (lon < minLongtitude) {
				minLongtitude = lon;
			}
			
			if (lon > maxLongtitude) {
				maxLongtitude = lon;
			}
		}
		
		int zoomlevel = 0;
		// Each band is half-open, so exactly 500 goes to level 14.
		double meter = DistanceUtil.getDistance(new LatLng(minLatitude, minLongtitude), new LatLng(maxLatitude, maxLongtitude)) / 5;
		
		if (meter < 20) {
			zoomlevel = 19;
		} else if (meter < 50) {
			zoomlevel = 18;
		} else if (meter < 100) {
			zoomlevel = 17;
		} else if (meter < 200) {
			zoomlevel = 16;
		} else if (meter < 500) {
			zoomlevel = 15;
		} else if (meter < 1000) {
			zoomlevel = 14;
		} else if (meter < 2000) {
			zoomlevel = 13;
		} else if (meter < 5000) {
			zoomlevel = 12;
		} else if (meter < 10000) {
			zoomlevel = 11;
		} else if (meter < 20000) {
			zoomlevel = 10;
		} else if (meter < 25000) {
			zoomlevel = 9;
		} else if(meter < 50000) {
			zoomlevel = 8;
		} else if (meter < 100000) {
			zoomlevel = 7;
		} else if (meter < 200000) {
			zoomlevel = 6;
		} else if(meter < 500000) {
			zoomlevel = 5;
		} else if(meter < 1000000) {
			zoomlevel = 4;
		} else {
			zoomlevel = 3;
		}
		
		return zoomlevel;
	}
	
	/**
	 * Inverts gpsToBd09ll by one step. With loc = f(src), the result is src - (loc - src), which
	 * takes the offset at the unknown GPS point to be about the offset at src. If f shifts src by
	 * +0.006 in latitude, the result's latitude is src's minus 0.006.
	 */
	public static LatLng bd09llToGps(LatLng src) {
		LatLng loc = gpsToBd09ll(src);
		
		return new LatLng(src.latitude * 2 - loc.latitude, src.longitude * 2 - loc.longitude);
	}
	
	/**
	 * Converts WGS-84 GPS coordinates to Baidu's BD-09 coordinates.
	 */
	public static LatLng gpsToBd09ll(LatLng src) {
		return converter.from(CoordType.GPS).coord(src).convert();
	}
	
	/**
	 * Compresses at JPEG quality 60 into a new media-store file. A write failure is only printed,
	 * and the path is returned either way.
	 */
	public static String saveImage(Bitmap bitmap) {
		FileOutputStream fos = null;
		File f = CameraUtil.newImageInMediaStore("IMG_Smart-iMovement.jpg");

		try {
			fos = new FileOutputStream(f);
			bitmap.compress(CompressFormat.JPEG, 60, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != fos) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		
		return f.getPath();
	}
	
	/**
	 * Passes null as showShare's first argument and the saved image path as its second.
	 */
	public static void createScreenShotAndShare(Bitmap baiduMap, MapView baiduMapView, TitleBarActivity activity) {
		Bitmap compositImage = compositeScreenShotWithBaiduMap(baiduMap, baiduMapView, activity);
		String imagePath = saveImage(compositImage);

		activity.showShare(null, imagePath);
	}

	/**
	 * Returns null when no screenshot could be taken. Otherwise it returns a copy of the
	 * screenshot with the map bitmap drawn on top at x 0.
	 */
	private static Bitmap compositeScreenShotWithBaiduMap(Bitmap baiduMap, MapView baiduMapView, 
			TitleBarActivity activity) {
		Bitmap resultImage = null, screenShot = ScreenShot.takeScreenShot(activity);
		
		if (null != screenShot) {			
			resultImage = Bitmap.createBitmap(screenShot.getWidth(), screenShot.getHeight(), screenShot.getConfig());
			Canvas cv = new Canvas(resultImage);
			
			cv.drawBitmap(screenShot, 0, 0, null);
			
			int[] xy = new int[2];
			baiduMapView.getLocationInWindow(xy);
			// The map bitmap is drawn at the map view's y position in the window, less the status
			// bar height.
			int top = xy[1] - SystemUtil.getStatusBarHeight(activity);
			
			cv.drawBitmap(baiduMap, 0, top, null);
			
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
		}
		
		return resultImage;
	}
	
}
