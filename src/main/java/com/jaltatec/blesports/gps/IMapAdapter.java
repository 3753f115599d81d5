/*
 * Declares what a map screen offers whatever provider draws it: popups anchored at a LatLng,
 * switching map type, centring on the user, sharing, visibility, fitting the view to a list of
 * points and clearing. EMapType lists the five selectable types, splits them into Google and Baidu
 * kinds and maps each to an icon and a label.
 */
package com.jaltatec.blesports.gps;

import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;

import java.util.List;

public interface IMapAdapter {
	public static final int MAX_BOUNDING_POINTS=10;
	public static enum EMapType {

		/**
		 * Each value equals the constant's ordinal, which valueToMapType and getDescription rely
		 * on when they index arrays with it.
		 */
		GOOGLE_NORMAL(0), GOOGLE_SATELLITE(1), GOOGLE_TERRAIN(2), BAIDU_NORMAL(3), BAIDU_SATELLITE(
				4);


		/**
		 * An int outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		 */
		public static EMapType valueToMapType(int value) {
			EMapType[] mapTypes = EMapType.values();
			return mapTypes[value];
		}

		public boolean isGoogleMap() {
			// Values 0 to 2, up to GOOGLE_TERRAIN, count as Google; 3 and 4 count as Baidu.
			return this.mValue <= KIND_DEVIDE;
		}

		public boolean isBaiduMap() {
			return this.mValue > KIND_DEVIDE;
		}

		public boolean isSameKind(EMapType mapType) {
			return isGoogleMap() && mapType.isGoogleMap() || isBaiduMap()
					&& mapType.isBaiduMap();
		}

		private static final int KIND_DEVIDE = EMapType.GOOGLE_TERRAIN
				.getValue();
		private final int mValue;

		private EMapType(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public int getDrawableResId() {
			int resId;
			switch (this) {
			case GOOGLE_NORMAL:
				resId = R.drawable.google_normal;
				break;
			case GOOGLE_SATELLITE:
				resId = R.drawable.google_satellite;
				break;
			case GOOGLE_TERRAIN:
				resId = R.drawable.google_terrain;
				break;
			case BAIDU_NORMAL:
				resId = R.drawable.baidu_normal;
				break;
			case BAIDU_SATELLITE:
				resId = R.drawable.baidu_satellite;
				break;
			default:
				throw new IllegalArgumentException("google map have not type:"
						+ this);
			}
			return resId;
		}

		public String getDescription() {
			// The order of the map_type string array must follow these values, e.g. BAIDU_NORMAL
			// reads index 3.
			String[] mapTypes = BleSportsApplication.getInstance()
					.getResources().getStringArray(R.array.map_type);
			return mapTypes[getValue()];
		}
	}

	View getPopupView(int layoutId);

	void showPopupView(View popupView, LatLng location);

	View showPopupOnMap(int layoutId, LatLng popupLatLng);

	void hidePopupOnMap();

	void changeMapType(EMapType mapType);

	void setMyLocation();

	void share();

	void setVisibility(int visibility);

	<T> void zoomToSpan(List<T> list);

	void clearMap();
}
