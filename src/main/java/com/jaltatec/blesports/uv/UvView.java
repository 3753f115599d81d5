/*
 * Draws a square UV ring on top of the TextView content. The outer gradient arc's length follows
 * the animated delta in degrees; the inner grey circle carries an orange arc proportional to the
 * UV index out of 11. UvActivity animates delta and calls setUv, and both arcs start at the top.
 * One Paint and one RectF are shared by both drawing steps, so each step resets the stroke, shader
 * and bounds it needs.
 */
package com.jaltatec.blesports.uv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.DisplayUtil;
import com.jaltatec.library.utils.zhy.L;

public class UvView extends TextView implements ValueAnimator.AnimatorUpdateListener {
    private static final int MAX_UV = 11;
    /**
     * Given in dp here; the constructor replaces these with pixel values, so after construction
     * they hold pixels.
     */
    private float outerStroke = 15f;
    private float innerStroke = 3f;
    private float margin = 2f;
    /**
     * The colours are spread evenly around the outer ring because the gradient is built with null
     * positions.
     */
    private final static int[] UV_INT_COLORS = new int[] {
            Color.parseColor("#77BD1F"),
            Color.parseColor("#FFFF01"),
            Color.parseColor("#FFA130"),
            Color.parseColor("#FF3100"),
            Color.parseColor("#6A5EFE")
    };
    private int delta;
    private int uv;
    private final Paint paint = new Paint();
    private final RectF oval = new RectF();

    public UvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outerStroke = DisplayUtil.dip2px(getContext(), outerStroke);
        innerStroke = DisplayUtil.dip2px(getContext(), innerStroke);
        margin = DisplayUtil.dip2px(getContext(), margin);
        if (L.isDebug) {
            L.d("outStroke=%f, innerStroke=%f, margin=%f", outerStroke, innerStroke, margin);
        }

    }

    /**
     * Set by the animator; it does not invalidate, so redraws come from onAnimationUpdate.
     */
    public void setDelta(int delta) {
        this.delta = delta;
    }

    public void setUv(int uv) {
        this.uv = uv;
        invalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (L.isDebug) {
            L.d("width=%d, height=%d", getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (L.isDebug) {
            L.d("width=%d, height=%d", getWidth(), getHeight());
        }
        // Both ovals use the width for their bottom edge, so a non-square view is rejected here
        // instead of being drawn distorted.
        if (getWidth() != getHeight()) {
            throw new IllegalArgumentException("UvView's height must equal width!");
        }

        init();
        // The outer arc goes first because it sets a shader, which drawInnerArc then clears.
        drawOuterArc(canvas);
        drawInnerArc(canvas);
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);//设置空心
        paint.setAntiAlias(true);//抗锯齿
        paint.setDither(true);//防抖动
    }

    private void drawInnerArc(Canvas canvas) {
        // Places the inner stroke's centre just inside the outer stroke plus the margin, e.g. 15 +
        // 2 + 1.5 = 18.5 px at a density of 1.
        float inset = outerStroke + margin + innerStroke / 2;
        oval.set(inset, inset, getWidth() - inset, getWidth() - inset);//left, top, right, bottom

        paint.setShader(null);//每次使用前先清空一下
        paint.setStrokeWidth(innerStroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);//oval, startAngle, sweepAngle, useCenter
        paint.setColor(getResources().getColor(R.color.orange));
        final float percent = uv / (float)MAX_UV;
        // Starts at 270 degrees, the top; uv 5 gives 5/11 of 360, about 163.6 degrees, and a value
        // of 11 or more fills the whole circle.
        canvas.drawArc(oval, 270, 360 * percent, false, paint);
        if (L.isDebug) {
            L.d("uv percent=%f", percent);
        }


    }

    private void drawOuterArc(Canvas canvas) {
        // Half the stroke width keeps the whole outer stroke inside the view bounds.
        float inset = outerStroke / 2;
        oval.set(inset, inset, getWidth() - inset, getWidth() - inset);//left, top, right, bottom

        paint.setStrokeWidth(outerStroke);
        canvas.save();
        // The rotation moves both the arc's 0-degree start and the gradient's first colour to the
        // top; restore undoes it before the inner arc is drawn.
        canvas.rotate(-90, getWidth() / 2, getHeight() / 2);//z轴顺时针旋转270°, 即逆时针旋转90°

        SweepGradient sweepGradient = new SweepGradient(getWidth() / 2, getHeight() / 2, UV_INT_COLORS, null);
        paint.setShader(sweepGradient);
        canvas.drawArc(oval, 0f, delta, false, paint);
        canvas.restore();//restore回去旋转过的画布
    }

    private void drawGradientArc(Canvas canvas, float startAngle, float sweepAngle, String startColor, String endColor) {
        SweepGradient sweepGradient = new SweepGradient(getWidth() / 2, getHeight() / 2,
                Color.parseColor(startColor),
                Color.parseColor(endColor));
        paint.setShader(sweepGradient);

        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }
}
