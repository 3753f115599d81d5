// Plain stand-in for achartengine (not served); see README.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private boolean fillPoints;
	private float lineWidth = 1;
	private float pointStrokeWidth = 1;
	private PointStyle pointStyle = PointStyle.POINT;
	private boolean displayBoundingPoints = true;
	private boolean displayChartValues;
	private BasicStroke stroke = BasicStroke.SOLID;

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getPointStrokeWidth() {
		return pointStrokeWidth;
	}

	public void setPointStrokeWidth(float pointStrokeWidth) {
		this.pointStrokeWidth = pointStrokeWidth;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	/**
	 * Stored but never read here; achartengine uses it to draw points just past the visible range.
	 */
	public void setDisplayBoundingPoints(boolean displayBoundingPoints) {
		this.displayBoundingPoints = displayBoundingPoints;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean displayChartValues) {
		this.displayChartValues = displayChartValues;
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}
}
