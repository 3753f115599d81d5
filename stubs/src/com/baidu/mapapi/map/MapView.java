// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * A plain map view: draws the overlays of its BaiduMap, pans on drag, zooms on pinch and reports
 * taps. An info window is shown as a child view.
 */
public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    map.scrollBy(distanceX, distanceY);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                map.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    /** This view draws no zoom buttons, so there is nothing to show or hide. */
    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onSizeChanged();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.layoutInfoWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }
}
