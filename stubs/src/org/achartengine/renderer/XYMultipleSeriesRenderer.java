// Plain stand-in for achartengine (not served); see README.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Settings of an XY chart. An axis limit of NaN means unset: the chart then uses the data range.
 * Y limits and label colors are kept per scale; the two-argument setters grow the scale arrays.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private double xAxisMin = Double.NaN;
	private double xAxisMax = Double.NaN;
	private double[] yAxisMin = { Double.NaN };
	private double[] yAxisMax = { Double.NaN };
	private int[] yLabelsColor = { Color.LTGRAY };
	private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();

	private int xLabels = 5;
	private Align xLabelsAlign = Align.CENTER;
	private int xLabelsColor = Color.LTGRAY;
	private float xLabelsAngle;
	private float xLabelsPadding;
	private boolean roundUpXLabels;
	private boolean digitalXLabels;

	private int yLabels = 5;
	private Align yLabelsAlign = Align.CENTER;
	private float yLabelsPadding;
	private float yLabelsVerticalPadding = 2;
	private boolean roundUpYLabels;
	private boolean digitalYLabels;

	private boolean panXEnabled = true;
	private boolean panYEnabled = true;
	private boolean zoomXEnabled = true;
	private boolean zoomYEnabled = true;
	private int marginsColor;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private double barSpacing;
	private float pointSize = 3;

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getYAxisMin() {
		return yAxisMin[0];
	}

	public void setYAxisMin(double min) {
		setYAxisMin(min, 0);
	}

	public void setYAxisMin(double min, int scale) {
		ensureScale(scale);
		yAxisMin[scale] = min;
	}

	public double getYAxisMax() {
		return yAxisMax[0];
	}

	public void setYAxisMax(double max) {
		setYAxisMax(max, 0);
	}

	public void setYAxisMax(double max, int scale) {
		ensureScale(scale);
		yAxisMax[scale] = max;
	}

	public int getYLabelsColor(int scale) {
		return yLabelsColor[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		ensureScale(scale);
		yLabelsColor[scale] = color;
	}

	/**
	 * Achartengine sizes its per-scale arrays once, from the scale count given to its constructor.
	 * A scale beyond that count fails there, while this stub grows the arrays.
	 */
	private void ensureScale(int scale) {
		int old = yAxisMin.length;
		if (scale < old) {
			return;
		}
		yAxisMin = Arrays.copyOf(yAxisMin, scale + 1);
		yAxisMax = Arrays.copyOf(yAxisMax, scale + 1);
		yLabelsColor = Arrays.copyOf(yLabelsColor, scale + 1);
		Arrays.fill(yAxisMin, old, scale + 1, Double.NaN);
		Arrays.fill(yAxisMax, old, scale + 1, Double.NaN);
		Arrays.fill(yLabelsColor, old, scale + 1, Color.LTGRAY);
	}

	/**
	 * A label at an existing x replaces it. A null text keeps the position but draws nothing.
	 */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	public SortedMap<Double, String> getXTextLabels(double min, double max) {
		return xTextLabels.subMap(min, true, max, true);
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Align align) {
		xLabelsAlign = align;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public float getXLabelsAngle() {
		return xLabelsAngle;
	}

	public void setXLabelsAngle(float angle) {
		xLabelsAngle = angle;
	}

	public float getXLabelsPadding() {
		return xLabelsPadding;
	}

	public void setXLabelsPadding(float padding) {
		xLabelsPadding = padding;
	}

	public boolean isRoundUpXLabels() {
		return roundUpXLabels;
	}

	public void setRoundUpXLabels(boolean roundUp) {
		roundUpXLabels = roundUp;
	}

	public void setDigitalXLabels(boolean digital) {
		digitalXLabels = digital;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public void setYLabelsAlign(Align align) {
		yLabelsAlign = align;
	}

	public float getYLabelsPadding() {
		return yLabelsPadding;
	}

	public void setYLabelsPadding(float padding) {
		yLabelsPadding = padding;
	}

	public float getYLabelsVerticalPadding() {
		return yLabelsVerticalPadding;
	}

	public void setYLabelsVerticalPadding(float padding) {
		yLabelsVerticalPadding = padding;
	}

	public boolean isRoundUpYLabels() {
		return roundUpYLabels;
	}

	public void setRoundUpYLabels(boolean roundUp) {
		roundUpYLabels = roundUp;
	}

	public void setDigitalYLabels(boolean digital) {
		digitalYLabels = digital;
	}

	public void setRoundUpLabels(boolean roundUp) {
		setRoundUpXLabels(roundUp);
		setRoundUpYLabels(roundUp);
	}

	public boolean isPanXEnabled() {
		return panXEnabled;
	}

	public boolean isPanYEnabled() {
		return panYEnabled;
	}

	@Override
	public void setPanEnabled(boolean enabled) {
		setPanEnabled(enabled, enabled);
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		panXEnabled = enabledX;
		panYEnabled = enabledY;
		super.setPanEnabled(enabledX || enabledY);
	}

	public boolean isZoomXEnabled() {
		return zoomXEnabled;
	}

	public boolean isZoomYEnabled() {
		return zoomYEnabled;
	}

	@Override
	public void setZoomEnabled(boolean enabled) {
		setZoomEnabled(enabled, enabled);
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		zoomXEnabled = enabledX;
		zoomYEnabled = enabledY;
		super.setZoomEnabled(enabledX || enabledY);
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}
}
