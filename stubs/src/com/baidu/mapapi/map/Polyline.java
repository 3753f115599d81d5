// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

    private final List<LatLng> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Polyline(List<LatLng> points, int color) {
        this.points = points;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    void draw(Canvas canvas, BaiduMap map) {
        if (points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = map.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // Width is fixed at 4 dp here, whereas Baidu's PolylineOptions lets callers set it with
        // width().
        paint.setStrokeWidth(4 * map.getContext().getResources().getDisplayMetrics().density);
        canvas.drawPath(path, paint);
    }
}
