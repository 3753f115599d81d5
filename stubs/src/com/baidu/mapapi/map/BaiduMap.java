// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one MapView: its overlays, centre, zoom and type. Positions are projected with
 * Web Mercator around the centre; no map tiles are drawn.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 21;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng center = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private InfoWindow infoWindow;
    private LatLngBounds pendingBounds;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlay.map = null;
        view.invalidate();
    }

    /** Removes all overlays and the info window. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        hideInfoWindow();
        view.invalidate();
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        if (window.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.view.getParent()).removeView(window.view);
        }
        infoWindow = window;
        view.addView(window.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            center = update.target;
            pendingBounds = null;
        }
        if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                pendingBounds = update.bounds;
            } else {
                fitBounds(update.bounds);
            }
        }
        refresh();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // Applied at once in this stub, with no animation, unlike the Baidu SDK, which moves the
        // map to the new status gradually.
        setMapStatus(update);
    }

    /** Draws the map into a bitmap of the view's size and hands it over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    Context getContext() {
        return view.getContext();
    }

    void onSizeChanged() {
        if (pendingBounds != null && view.getWidth() > 0 && view.getHeight() > 0) {
            fitBounds(pendingBounds);
            pendingBounds = null;
            refresh();
        }
    }

    void scrollBy(float dx, float dy) {
        double size = worldSize();
        center = unproject(mercatorX(center.longitude) + dx / size, mercatorY(center.latitude) + dy / size);
        refresh();
    }

    void zoomBy(float levels) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + levels));
        refresh();
    }

    /** A tap hits the topmost marker under it, otherwise it is a click on the map there. */
    void onTap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker) {
                RectF bounds = ((Marker) overlay).getScreenBounds(this);
                if (bounds != null && bounds.contains(x, y)) {
                    if (markerClickListener != null) {
                        markerClickListener.onMarkerClick((Marker) overlay);
                    }
                    return;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void draw(Canvas canvas) {
        // This stub fills a flat colour where the Baidu SDK draws its base-map tiles, so a
        // snapshot here shows only the overlays and the location dot on that colour.
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF3B4A3B : 0xFFF2EFE9);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this);
        }
        if (myLocationEnabled && myLocationData != null) {
            float density = view.getResources().getDisplayMetrics().density;
            PointF p = toScreen(new LatLng(myLocationData.latitude, myLocationData.longitude));
            double metresPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(myLocationData.latitude))
                    / worldSize();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x301E90FF);
            canvas.drawCircle(p.x, p.y, (float) (myLocationData.accuracy / metresPerPixel), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 8 * density, paint);
            paint.setColor(0xFF1E90FF);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
    }

    void layoutInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        View child = infoWindow.view;
        PointF p = toScreen(infoWindow.position);
        int left = Math.round(p.x - child.getMeasuredWidth() / 2f);
        int top = Math.round(p.y + infoWindow.yOffset - child.getMeasuredHeight());
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    PointF toScreen(LatLng point) {
        double size = worldSize();
        double x = (mercatorX(point.longitude) - mercatorX(center.longitude)) * size + view.getWidth() / 2.0;
        double y = (mercatorY(point.latitude) - mercatorY(center.latitude)) * size + view.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        return unproject(mercatorX(center.longitude) + (x - view.getWidth() / 2.0) / size,
                mercatorY(center.latitude) + (y - view.getHeight() / 2.0) / size);
    }

    private void fitBounds(LatLngBounds bounds) {
        double west = mercatorX(bounds.southwest.longitude), east = mercatorX(bounds.northeast.longitude);
        double north = mercatorY(bounds.northeast.latitude), south = mercatorY(bounds.southwest.latitude);
        center = unproject((west + east) / 2, (north + south) / 2);
        double tile = 256 * view.getResources().getDisplayMetrics().density;
        double scale = Math.min(0.9 * view.getWidth() / ((east - west) * tile),
                0.9 * view.getHeight() / ((south - north) * tile));
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
    }

    private void refresh() {
        view.invalidate();
        if (infoWindow != null) {
            view.requestLayout();
        }
    }

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng unproject(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI))) - 90;
        return new LatLng(latitude, x * 360 - 180);
    }
}
