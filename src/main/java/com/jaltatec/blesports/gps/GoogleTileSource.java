/*
 * Supplies osmdroid with Google map tiles. The constructor registers a source that serves zooms 2
 * to 19 as 256-pixel PNG tiles from a list of four mirror URL templates; the CN list is used
 * unless another is passed. For each tile, getTileURLString fills a template picked by getBaseUrl
 * with the layer code, the default locale and the tile's x, y and zoom.
 */
package com.jaltatec.blesports.gps;

import android.util.Log;

import com.jaltatec.library.utils.zhy.L;

import java.util.Locale;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * 
 * google地图图片源
 * 
 */
public class GoogleTileSource extends OnlineTileSourceBase {

	public static final String[] BASE_URLS_CN = new String[] {
			"http://mt0.google.cn/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d",
			"http://mt1.google.cn/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d",
			"http://mt2.google.cn/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d",
			"http://mt3.google.cn/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d" };

	public static final String[] BASE_URLS_COM = new String[] {
			"http://mt0.googleapis.com/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d",
			"http://mt1.googleapis.com/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d",
			"http://mt2.googleapis.com/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d",
			"http://mt3.googleapis.com/vt/lyrs=%s&hl=%s&gl=%s&scale=2&x=%d&y=%d&z=%d" };

	// m=规则 , y=卫星 ,t=地形
	public static enum TileType {
		/**
		 * Each value is the lyrs code put into the URL; TERRAIN sends m,t as one comma-joined
		 * value.
		 */
		PATH("m"), TERRAIN("m,t"), SATELLITE("y");

		private final String mValue;

		private TileType(String value) {
			this.mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	private TileType type;

	/**
	 * 普通地图
	 */
	public GoogleTileSource() {
		this(TileType.PATH, BASE_URLS_CN);
	}

	/**
	 * 
	 * @param type
	 *            地图类型
	 */
	public GoogleTileSource(TileType type) {
		this(type, BASE_URLS_CN);
	}

	/**
	 * 
	 * @param type
	 *            地图类型
	 * @param baseUrl
	 *            google域名
	 */
	public GoogleTileSource(TileType type, String[] baseUrl) {
		// The name joins the layer code with the locale, e.g. GoogleMap_m,t_zh_CN for TERRAIN in
		// zh_CN, so each layer and locale gets its own source name.
		super("GoogleMap_" + type.getValue() + "_"
				+ Locale.getDefault().getLanguage() + "_"
				+ Locale.getDefault().getCountry(), 2, 19, 256, ".png",
				baseUrl);

		this.type = type;
	}

	@Override
	public String getTileURLString(final MapTile aTile) {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (L.isDebug) {
			L.d("language=%s, country=%s", language, country);
		}
		// Example: TERRAIN with locale zh_CN fills lyrs=m,t, hl=zh-CN and gl=cn. The locale is
		// read again for every tile, so it can differ from the one fixed in the name at
		// construction.
		String urlString = String.format(getBaseUrl(), type.getValue(),
				language + "-" + country, country.toLowerCase(),
				aTile.getX(), aTile.getY(), aTile.getZoomLevel());
		Log.w("", "urlString=" + urlString);
		return urlString;
	}
}
