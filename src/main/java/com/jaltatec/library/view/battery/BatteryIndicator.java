/*
 * A TextView that draws a battery outline, a filled terminal on its right edge and an inner bar
 * whose length follows percent. Colours and stroke width come from styled attributes. The size is
 * kept in width and height, which onSizeChanged refreshes and both draw methods read. onDraw calls
 * super first, so the shapes paint over any text.
 */
package com.jaltatec.library.view.battery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.view.R;

/**
 * 电池电量指示控件
 */
public class BatteryIndicator extends TextView {
    
    private static final String percentSuffix = "%";
    /**
     * Read as 0–100 of the inner width; the value is not clamped.
     */
    private int percent;
    private final Paint paint;
    
    private int powerColor;
    private int borderStroke;
    private int borderColor;
    
    /**
     * width of layout
     */
    private int width;
    
    /**
     * height of layout
     */
    private int height;

    
    public void setPercent(int percent) {
        this.percent = percent;
        // Only a redraw is requested; the text is left unchanged.
        invalidate();
    }

    public BatteryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        paint = new Paint();
    }
    
    private void initAttrs (Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.batteryIndicator);
        powerColor = a.getColor(R.styleable.batteryIndicator_powerColor, 0xFF00FF00);
        // The default of 2 is in pixels.
        borderStroke = a.getDimensionPixelOffset(R.styleable.batteryIndicator_borderStrokeWidth, 2);
        borderColor = a.getColor(R.styleable.batteryIndicator_borderColor, 0xFF00FF00);
        // These are the layout attributes, not the measured size. match_parent and wrap_content
        // come back as negative constants; onSizeChanged replaces them with the actual size.
        width = a.getLayoutDimension(R.styleable.batteryIndicator_android_layout_width, ViewGroup.LayoutParams.MATCH_PARENT);
        height = a.getLayoutDimension(R.styleable.batteryIndicator_android_layout_height, ViewGroup.LayoutParams.MATCH_PARENT);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBorder(canvas);
        drawPowerPercent(canvas);
        if (L.isDebug)
            L.d("onDraw: getwidth()=" + getWidth() + " ,getheight()=" + getHeight());
        
    }

    private void drawBorder (Canvas canvas) {
        // A stroke is centred on the rect edges, so insetting by half a stroke keeps it inside the
        // view; the right edge leaves a further stroke of room for the head. With width 100,
        // height 40 and stroke 2 the border is (1,1,97,39) and the head is (98,10,100,30).
        Rect border = new Rect(borderStroke/2, borderStroke/2, width - borderStroke
                - borderStroke/2, height - borderStroke/2);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderStroke);
        canvas.drawRect(border, paint);
        Rect head = new Rect(width - borderStroke, height/4, width, height*3/4);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(head, paint);
    }
    
    private void drawPowerPercent (Canvas canvas) {
        // The inner width loses three strokes (two borders and the head) plus a 2 px gap. With
        // width 100 and stroke 2 it is 92, so at 50% the bar runs from x=3 to 3+46=49, and from
        // y=3 to 37.
        float percentWidth = width - borderStroke * 3 - 2;
        int currentPowerLength = borderStroke + 1 + Math.round(percentWidth * percent / 100);
        Rect powerRect = new Rect(borderStroke + 1, borderStroke + 1, currentPowerLength,
                height - borderStroke - 1);
        paint.setColor(powerColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(powerRect, paint);
    }
    
}
