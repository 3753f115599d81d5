// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorX;
    private final float anchorY;
    private final Bundle extraInfo;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
        extraInfo = options.extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    /** The icon's rectangle on screen, or null when the marker has no position or icon. */
    RectF getScreenBounds(BaiduMap map) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap(map.getContext());
        if (position == null || bitmap == null) {
            return null;
        }
        PointF p = map.toScreen(position);
        float left = p.x - anchorX * bitmap.getWidth();
        float top = p.y - anchorY * bitmap.getHeight();
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    @Override
    void draw(Canvas canvas, BaiduMap map) {
        RectF bounds = getScreenBounds(map);
        if (bounds != null) {
            canvas.drawBitmap(icon.getBitmap(map.getContext()), bounds.left, bounds.top, null);
        }
    }
}
