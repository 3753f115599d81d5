/*
 * Builds a pie chart whose slice colors are fixed at construction. getChartView creates an empty
 * category series and renderer, applies default settings through setChart, and adds one slice
 * renderer per color in the given order. Each update passes a single data object to the subclass's
 * setPieData, which fills the category series, and then repaints; keyed updates are refused.
 */
package org.achartengine.template;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ViewGroup;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public abstract class PieChartBase<T> extends ChartBase<T> {

	private int[] mPieColor;

	private CategorySeries dataSet;
	private DefaultRenderer renderer;

	public PieChartBase(Context ctx, ViewGroup chartHolder, int[] colors) {
		super(ctx, chartHolder);
		mPieColor = colors;
	}

	@Override
	protected GraphicalView getChartView() {
		dataSet = new CategorySeries("");
		renderer = new DefaultRenderer();
		initSetting(renderer);
		chartView = ChartFactory.getPieChartView(mContext, dataSet, renderer);
		return chartView;
	}

	private void initSetting(DefaultRenderer defRender) {
		setChart(new ChartConfig(defRender));
		setPieColors();
	}

	private void setPieColors() {
		// Makes one renderer per color, in array order; the array must be non-null when buildChart
		// runs, or the loop throws NullPointerException.
		for (int color : mPieColor) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
	}

	@Override
	public void update(SparseArray<T> datas) {
		throw new UnsupportedOperationException("should use update(T data) method");
	}

	@Override
	public void update(T data) {
		makeSureBuildChartMethodCalled();
		setPieData(dataSet, data);
		notifyChange();
	}

	protected abstract void setPieData(CategorySeries dataSet, T data);

	@Override
	protected boolean isBuildChartMethodCalled() {
		return dataSet != null;
	}
	
	protected void setChart(ChartConfig chart) {
		chart.setLabelsTextSize(25);
		chart.setShowLegend(false);
		// Pixels in top, left, bottom, right order.
		chart.setMargins(10, 20, 10, 10);
		chart.setPanEnabled(false);
		chart.setZoomEnabled(false);
		chart.setDisplayValues(true);
		chart.setDisplayValuesColor(Color.BLACK);
	}
}
