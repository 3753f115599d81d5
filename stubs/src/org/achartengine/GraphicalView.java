// Plain stand-in for achartengine (not served); see README.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Draws the dataset it was created with, read afresh on every draw: lines, bars or a pie. XY charts
 * pan with one finger and zoom with two, on the axes the renderer enables; the new visible range is
 * written back to the renderer's axis limits.
 */
public class GraphicalView extends View {
	private final DefaultRenderer renderer;
	private XYMultipleSeriesDataset xyDataset;
	private XYMultipleSeriesRenderer xyRenderer;
	/** Null for a line chart. */
	private BarChart.Type barType;
	private CategorySeries pieDataset;

	private final List<ZoomListener> zoomListeners = new ArrayList<ZoomListener>();
	private final List<PanListener> panListeners = new ArrayList<PanListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF plot = new RectF();
	private final NumberFormat labelFormat = NumberFormat.getNumberInstance();
	private ScaleGestureDetector scaleDetector;
	private float lastX = Float.NaN;
	private float lastY = Float.NaN;

	/**
	 * Achartengine builds its GraphicalView from a chart object through a public constructor. This
	 * stub keeps the dataset and renderer itself, and code outside the package can only get one
	 * through ChartFactory.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type barType) {
		super(context);
		this.renderer = renderer;
		this.xyDataset = dataset;
		this.xyRenderer = renderer;
		this.barType = barType;
		labelFormat.setMaximumFractionDigits(2);
		labelFormat.setGroupingUsed(false);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
	}

	GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		super(context);
		this.renderer = renderer;
		this.pieDataset = dataset;
		labelFormat.setMaximumFractionDigits(2);
		labelFormat.setGroupingUsed(false);
	}

	/**
	 * There are no zoom buttons, so the listener hears pinch zooms, and only if onPinch is set.
	 */
	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
		if (onPinch) {
			zoomListeners.add(listener);
		}
	}

	public void addPanListener(PanListener listener) {
		panListeners.add(listener);
	}

	/**
	 * Redraws with the current data and settings. Safe to call from any thread.
	 */
	public void repaint() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] m = renderer.getMargins();
		int w = getWidth();
		int h = getHeight();
		plot.set(margin(m, 1), margin(m, 0), w - margin(m, 3), h - margin(m, 2));

		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
		if (xyRenderer != null && xyRenderer.getMarginsColor() != 0) {
			paint.setColor(xyRenderer.getMarginsColor());
			canvas.drawRect(0, 0, w, plot.top, paint);
			canvas.drawRect(0, plot.bottom, w, h, paint);
			canvas.drawRect(0, plot.top, plot.left, plot.bottom, paint);
			canvas.drawRect(plot.right, plot.top, w, plot.bottom, paint);
		}
		if (renderer.getBackgroundColor() != 0) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(plot, paint);
		}
		String title = renderer.getChartTitle();
		if (title != null && title.length() > 0) {
			paint.setColor(renderer.getLabelsColor());
			paint.setTextSize(renderer.getChartTitleTextSize());
			paint.setTextAlign(Align.CENTER);
			canvas.drawText(title, w / 2f, renderer.getChartTitleTextSize(), paint);
		}
		if (plot.width() <= 0 || plot.height() <= 0) {
			return;
		}
		// This stub draws no legend, whatever the renderer's legend settings. Achartengine draws
		// one when showLegend is on, and on is its default.
		if (xyRenderer != null) {
			drawXY(canvas);
		} else {
			drawPie(canvas);
		}
	}

	private static int margin(int[] margins, int index) {
		return margins != null && index < margins.length ? margins[index] : 0;
	}

	/**
	 * Visible range {minX, maxX, minY, maxY}: the renderer's limits where set, else the data's.
	 */
	private double[] range() {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int s = 0; s < xyDataset.getSeriesCount(); s++) {
			XYSeries series = xyDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
			minY = 0;
			maxY = 1;
		}
		double[] r = {
				pick(xyRenderer.getXAxisMin(), minX), pick(xyRenderer.getXAxisMax(), maxX),
				pick(xyRenderer.getYAxisMin(), minY), pick(xyRenderer.getYAxisMax(), maxY) };
		if (r[1] <= r[0]) {
			r[1] = r[0] + 1;
		}
		if (r[3] <= r[2]) {
			r[3] = r[2] + 1;
		}
		return r;
	}

	private static double pick(double set, double data) {
		return Double.isNaN(set) ? data : set;
	}

	private void drawXY(Canvas canvas) {
		XYMultipleSeriesRenderer r = xyRenderer;
		double[] range = range();
		paint.setTextSize(r.getLabelsTextSize());
		paint.setStrokeWidth(1);

		// Y labels and horizontal grid lines
		if (r.getYLabels() > 0) {
			paint.setTextAlign(r.getYLabelsAlign());
			float x = r.getYLabelsAlign() == Align.LEFT ? plot.left + r.getYLabelsPadding()
					: plot.left - r.getYLabelsPadding();
			for (double v : ticks(range[2], range[3], r.getYLabels(), r.isRoundUpYLabels())) {
				float y = py(v, range);
				if (r.isShowGridY()) {
					paint.setColor(r.getGridColor());
					canvas.drawLine(plot.left, y, plot.right, y, paint);
				}
				if (r.isShowLabels()) {
					paint.setColor(r.getYLabelsColor(0));
					canvas.drawText(labelFormat.format(v), x, y - r.getYLabelsVerticalPadding(), paint);
				}
			}
		}

		// X labels, numeric and text, and vertical grid lines
		paint.setTextAlign(r.getXLabelsAlign());
		float labelY = plot.bottom + r.getLabelsTextSize() * 4 / 3 + r.getXLabelsPadding();
		if (r.getXLabels() > 0) {
			for (double v : ticks(range[0], range[1], r.getXLabels(), r.isRoundUpXLabels())) {
				drawXLabel(canvas, px(v, range), labelY, labelFormat.format(v));
			}
		}
		for (Map.Entry<Double, String> e : r.getXTextLabels(range[0], range[1]).entrySet()) {
			if (e.getValue() != null) {
				drawXLabel(canvas, px(e.getKey(), range), labelY, e.getValue());
			}
		}

		// Axes
		paint.setColor(r.getLabelsColor());
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

		canvas.save();
		canvas.clipRect(plot);
		int count = Math.min(xyDataset.getSeriesCount(), r.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = xyDataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = r.getSeriesRendererAt(s);
			if (barType == null) {
				drawLine(canvas, series, sr, range);
			} else {
				drawBars(canvas, series, sr, range, s, count);
			}
		}
		canvas.restore();
	}

	private void drawXLabel(Canvas canvas, float x, float y, String text) {
		XYMultipleSeriesRenderer r = xyRenderer;
		if (r.isShowGridX()) {
			paint.setColor(r.getGridColor());
			canvas.drawLine(x, plot.top, x, plot.bottom, paint);
		}
		if (r.isShowLabels() && text.length() > 0) {
			paint.setColor(r.getXLabelsColor());
			canvas.save();
			canvas.rotate(r.getXLabelsAngle(), x, y);
			canvas.drawText(text, x, y, paint);
			canvas.restore();
		}
	}

	/**
	 * About count+1 label values over [min, max]; rounded to 1, 2 or 5 times a power of ten if
	 * roundUp, else evenly spaced from min.
	 */
	private static List<Double> ticks(double min, double max, int count, boolean roundUp) {
		List<Double> values = new ArrayList<Double>();
		double step = (max - min) / count;
		double start = min;
		if (roundUp) {
			double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
			double f = step / magnitude;
			step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * magnitude;
			start = Math.ceil(min / step) * step;
		}
		for (int i = 0; start + i * step <= max + step * 1e-6; i++) {
			values.add(start + i * step);
		}
		return values;
	}

	private float px(double x, double[] range) {
		return (float) (plot.left + (x - range[0]) * plot.width() / (range[1] - range[0]));
	}

	private float py(double y, double[] range) {
		return (float) (plot.bottom - (y - range[2]) * plot.height() / (range[3] - range[2]));
	}

	private void drawLine(Canvas canvas, XYSeries series, SimpleSeriesRenderer sr, double[] range) {
		int n = series.getItemCount();
		if (n == 0) {
			return;
		}
		XYSeriesRenderer xr = sr instanceof XYSeriesRenderer ? (XYSeriesRenderer) sr : null;
		paint.setColor(sr.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(xr != null ? xr.getLineWidth() : 1);
		BasicStroke stroke = xr != null ? xr.getStroke() : null;
		paint.setPathEffect(stroke != null && stroke.getIntervals() != null
				? new DashPathEffect(stroke.getIntervals(), 0) : null);
		Path path = new Path();
		for (int i = 0; i < n; i++) {
			float x = px(series.getX(i), range);
			float y = py(series.getY(i), range);
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
		paint.setPathEffect(null);

		if (xr == null) {
			paint.setStyle(Paint.Style.FILL);
			return;
		}
		PointStyle style = xr.getPointStyle();
		float size = xyRenderer.getPointSize();
		paint.setStrokeWidth(xr.getPointStrokeWidth());
		paint.setStyle(xr.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		for (int i = 0; style != null && style != PointStyle.POINT && i < n; i++) {
			float x = px(series.getX(i), range);
			float y = py(series.getY(i), range);
			if (style == PointStyle.CIRCLE) {
				canvas.drawCircle(x, y, size, paint);
			} else {
				canvas.drawRect(x - size, y - size, x + size, y + size, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		if (xr.isDisplayChartValues()) {
			paint.setTextAlign(Align.CENTER);
			for (int i = 0; i < n; i++) {
				canvas.drawText(labelFormat.format(series.getY(i)), px(series.getX(i), range),
						py(series.getY(i), range) - size - 2, paint);
			}
		}
	}

	/**
	 * A bar is as wide as the smallest x gap in its series (one x unit for a single point) less
	 * the bar spacing; DEFAULT bars of several series share that width side by side.
	 */
	private void drawBars(Canvas canvas, XYSeries series, SimpleSeriesRenderer sr, double[] range,
			int seriesIndex, int seriesCount) {
		int n = series.getItemCount();
		double gap = Double.MAX_VALUE;
		for (int i = 1; i < n; i++) {
			double d = Math.abs(series.getX(i) - series.getX(i - 1));
			if (d > 0 && d < gap) {
				gap = d;
			}
		}
		if (gap == Double.MAX_VALUE) {
			gap = 1;
		}
		float slot = (float) (gap * plot.width() / (range[1] - range[0]));
		float width = Math.max(1, slot * (float) (1 - xyRenderer.getBarSpacing()));
		float base = py(Math.max(range[2], Math.min(0, range[3])), range);
		paint.setColor(sr.getColor());
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < n; i++) {
			float left = px(series.getX(i), range) - width / 2;
			float barWidth = width;
			if (barType == BarChart.Type.DEFAULT && seriesCount > 1) {
				barWidth = width / seriesCount;
				left += seriesIndex * barWidth;
			}
			float y = py(series.getY(i), range);
			canvas.drawRect(left, Math.min(y, base), left + barWidth, Math.max(y, base), paint);
		}
		if (sr instanceof XYSeriesRenderer && ((XYSeriesRenderer) sr).isDisplayChartValues()) {
			paint.setTextAlign(Align.CENTER);
			for (int i = 0; i < n; i++) {
				canvas.drawText(labelFormat.format(series.getY(i)), px(series.getX(i), range),
						py(series.getY(i), range) - 2, paint);
			}
		}
	}

	/**
	 * Slices start at 12 o'clock and run clockwise, colored by the series renderers in turn.
	 */
	private void drawPie(Canvas canvas) {
		int n = pieDataset.getItemCount();
		double total = 0;
		for (int i = 0; i < n; i++) {
			total += Math.max(0, pieDataset.getValue(i));
		}
		int colors = renderer.getSeriesRendererCount();
		if (total <= 0 || colors == 0) {
			return;
		}
		float radius = Math.min(plot.width(), plot.height()) / 2 * 0.8f;
		float cx = plot.centerX();
		float cy = plot.centerY();
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTextAlign(Align.CENTER);
		float start = -90;
		for (int i = 0; i < n; i++) {
			double value = Math.max(0, pieDataset.getValue(i));
			float sweep = (float) (value / total * 360);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getSeriesRendererAt(i % colors).getColor());
			canvas.drawArc(oval, start, sweep, true, paint);

			double mid = Math.toRadians(start + sweep / 2);
			float cos = (float) Math.cos(mid);
			float sin = (float) Math.sin(mid);
			if (renderer.isDisplayValues()) {
				paint.setColor(renderer.getDisplayValuesColor());
				canvas.drawText(labelFormat.format(value), cx + cos * radius * 0.6f,
						cy + sin * radius * 0.6f, paint);
			}
			String category = pieDataset.getCategory(i);
			if (renderer.isShowLabels() && category != null) {
				paint.setColor(renderer.getLabelsColor());
				canvas.drawText(category, cx + cos * radius * 1.15f, cy + sin * radius * 1.15f, paint);
			}
			start += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (xyRenderer == null) {
			return super.onTouchEvent(event);
		}
		XYMultipleSeriesRenderer r = xyRenderer;
		boolean pan = r.isPanXEnabled() || r.isPanYEnabled();
		boolean zoom = r.isZoomXEnabled() || r.isZoomYEnabled();
		if (!pan && !zoom) {
			return super.onTouchEvent(event);
		}
		if (zoom) {
			scaleDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pan && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				if (!Float.isNaN(lastX)) {
					pan(event.getX() - lastX, event.getY() - lastY);
				}
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the remaining finger restarts the drag from where it is
			lastX = Float.NaN;
			break;
		default:
			break;
		}
		return true;
	}

	private void pan(float dx, float dy) {
		if (plot.width() <= 0 || plot.height() <= 0) {
			return;
		}
		double[] range = range();
		if (xyRenderer.isPanXEnabled()) {
			double shift = -dx * (range[1] - range[0]) / plot.width();
			xyRenderer.setXAxisMin(range[0] + shift);
			xyRenderer.setXAxisMax(range[1] + shift);
		}
		if (xyRenderer.isPanYEnabled()) {
			double shift = dy * (range[3] - range[2]) / plot.height();
			xyRenderer.setYAxisMin(range[2] + shift);
			xyRenderer.setYAxisMax(range[3] + shift);
		}
		invalidate();
		for (PanListener l : panListeners) {
			l.panApplied();
		}
	}

	private void zoom(float factor, float focusX, float focusY) {
		if (factor <= 0 || plot.width() <= 0 || plot.height() <= 0) {
			return;
		}
		double[] range = range();
		if (xyRenderer.isZoomXEnabled()) {
			double c = range[0] + (focusX - plot.left) * (range[1] - range[0]) / plot.width();
			xyRenderer.setXAxisMin(c - (c - range[0]) / factor);
			xyRenderer.setXAxisMax(c + (range[1] - c) / factor);
		}
		if (xyRenderer.isZoomYEnabled()) {
			double c = range[2] + (plot.bottom - focusY) * (range[3] - range[2]) / plot.height();
			xyRenderer.setYAxisMin(c - (c - range[2]) / factor);
			xyRenderer.setYAxisMax(c + (range[3] - c) / factor);
		}
		invalidate();
		ZoomEvent e = new ZoomEvent(factor >= 1, factor);
		for (ZoomListener l : zoomListeners) {
			l.zoomApplied(e);
		}
	}
}
