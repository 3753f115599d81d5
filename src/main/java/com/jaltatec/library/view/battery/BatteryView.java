/*
 * A TextView that shows the percent as text over a coloured fill whose width follows percent.
 * onDraw paints the fill before super.onDraw, so the text lands on top of it. The fill is inset by
 * borderStroke and sized from getWidth and getHeight at each draw.
 */
package com.jaltatec.library.view.battery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.view.R;

/**
 * 电池电量指示控件
 */
public class BatteryView extends TextView {
    
    private static final String percentSuffix = "%";
    private int percent;
    private final Paint paint;
    
    /**
     * 背景颜色
     */
    private int backgroundColor;
    private int borderStroke;

    
    public void setPercent(int percent) {
        this.percent = percent;
        // The text becomes, for example, "75%" alongside the redraw.
        setText(percent + percentSuffix);
        invalidate();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        paint = new Paint();
    }
    
    private void initAttrs (Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.batteryView);
        backgroundColor = a.getColor(R.styleable.batteryView_backgroundColor, 0xFF00FF00);
        // The default of 3 is in pixels.
        borderStroke = a.getDimensionPixelOffset(R.styleable.batteryView_borderStroke, 3);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackgroundColor(canvas);
        super.onDraw(canvas);
        if (L.isDebug)
            L.d("onDraw: getwidth()=" + getWidth() + " ,getheight()=" + getHeight());
    }

    private void drawBackgroundColor (Canvas canvas) {
        // With width 100, stroke 3 and 50%, the right edge is (int)((100 - 10.5) * 50 / 100) + 3 =
        // 44 + 3 = 47; the cast truncates.
        Rect r = new Rect(borderStroke, borderStroke,
                (int)((getWidth() - 3.5 * borderStroke) * percent / 100) + borderStroke, getHeight() - borderStroke);
        paint.setColor(backgroundColor);
        canvas.drawRect(r, paint);
    }
    
}
