// Plain stand-in for achartengine (not served); see README.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by all charts. A background color of 0 (transparent) means no fill. Margins are
 * pixels in the order top, left, bottom, right.
 */
public class DefaultRenderer {
	/**
	 * Here any nonzero color is enough for GraphicalView to fill the plot area. Achartengine also
	 * needs setApplyBackgroundColor(true), which this stub lacks.
	 */
	private int backgroundColor;
	private int[] margins = { 20, 30, 10, 20 };
	private boolean showGridX;
	private boolean showGridY;
	private boolean showLabels = true;
	/**
	 * This stub only stores the three legend settings, because GraphicalView draws no legend.
	 */
	private boolean showLegend = true;
	private float legendTextSize = 12;
	private int legendHeight;
	private float labelsTextSize = 10;
	/**
	 * These two flags have no getters in this stub, while achartengine exposes them through
	 * isPanEnabled and isZoomEnabled.
	 */
	private boolean panEnabled = true;
	private boolean zoomEnabled = true;
	private int labelsColor = Color.LTGRAY;
	private boolean displayValues;
	private int displayValuesColor = Color.LTGRAY;
	private String chartTitle = "";
	private float chartTitleTextSize = 15;
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public boolean isShowGridX() {
		return showGridX;
	}

	public void setShowGridX(boolean showGridX) {
		this.showGridX = showGridX;
	}

	public boolean isShowGridY() {
		return showGridY;
	}

	public void setShowGridY(boolean showGridY) {
		this.showGridY = showGridY;
	}

	public void setShowGrid(boolean showGrid) {
		setShowGridX(showGrid);
		setShowGridY(showGrid);
	}

	public boolean isShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendTextSize(float legendTextSize) {
		this.legendTextSize = legendTextSize;
	}

	public void setLegendHeight(int legendHeight) {
		this.legendHeight = legendHeight;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	public void setPanEnabled(boolean panEnabled) {
		this.panEnabled = panEnabled;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	public boolean isDisplayValues() {
		return displayValues;
	}

	public void setDisplayValues(boolean displayValues) {
		this.displayValues = displayValues;
	}

	public int getDisplayValuesColor() {
		return displayValuesColor;
	}

	public void setDisplayValuesColor(int displayValuesColor) {
		this.displayValuesColor = displayValuesColor;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setChartTitleTextSize(float chartTitleTextSize) {
		this.chartTitleTextSize = chartTitleTextSize;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}
}
