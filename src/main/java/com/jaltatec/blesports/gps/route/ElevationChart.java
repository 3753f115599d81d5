/*
 * Draws an altitude profile as an AChartEngine line chart inside the activity's layout_chart view,
 * which must already exist when the constructor runs. The constructor builds a dataset with one
 * empty series and a styled renderer, creates the chart view, and keeps all three in fields.
 * updateChart later replaces the series from an array of numeric strings and labels the X axis
 * with A at the first point, B at the last and index numbers in between. It also sets both axis
 * ranges, or resets them when there is no data, and then repaints.
 */
package com.jaltatec.blesports.gps.route;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.zhy.L;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;

public class ElevationChart {

	private final static String TAG = "ElevationChart";

	/**
	 * Upper bound on evenly spaced numeric X labels; A and B come on top of these.
	 */
	private static final int XLABEL_COUNT = 20;
	private static final int YLABEL_COUNT = 5;

	private Activity mContext;
	private XYMultipleSeriesRenderer renderer;
	private XYMultipleSeriesDataset dataSet;
	private GraphicalView chartView;
	private String[] xTextLabels;

	public ElevationChart(Activity ctx) {
		mContext = ctx;

		buildChart();
	}

	private void buildChart() {
		LinearLayout chartLayout = (LinearLayout) mContext.findViewById(R.id.layout_chart);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		chartLayout.addView(getChartView(), params);
	}

	private GraphicalView getChartView() {

		// Dataset and renderer are stored in fields before the view is built, because updateChart
		// later changes these same objects in place.
		dataSet = getDataset();
		renderer = getRenderer();
		chartView = ChartFactory.getLineChartView(mContext, dataSet, renderer);

		return chartView;
	}

	private XYMultipleSeriesDataset getDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries("");
		dataset.addSeries(series);
		return dataset;
	}

	private void setSeriesAndXTextLabel(String[] array) {
		// The old series is removed and a new one added at the end, so the dataset always holds
		// exactly one series, matching the single series renderer.
		dataSet.clear();
		renderer.clearXTextLabels();
		XYSeries series = new XYSeries("");

		if (array != null && array.length > 0) {
			// The X axis ends at the array length, one past the last index.
			renderer.setXAxisMax(array.length);
			renderer.setXAxisMin(0);

			// 设置每XTextLabelinterval个点显示一个XTextLabel
			int intervalRest = array.length % XLABEL_COUNT;
			int interval = array.length / XLABEL_COUNT;
			if (intervalRest != 0) {
				interval++;
			}

			float max = -Float.MAX_VALUE;
			float min = Float.MAX_VALUE;
			float tempY;
			for (int i = 0; i < array.length; i++) {
				// An empty or non-numeric entry makes parseFloat throw NumberFormatException.
				tempY = Float.parseFloat(array[i]);
				series.add(i, tempY);
				addXTextLabel(array, i, interval);

				if (tempY > max) {
					max = tempY;
				}
				if (tempY < min) {
					min = tempY;
				}
			}

			// 设置Y 轴
			float diff = max - min;
			// Widens flat profiles to a span of 4. Example: values 100 to 101 (diff 1) give an
			// axis of 98.5 to 102.5; equal values v give v - 2 to v + 2.
			if (diff < 4) {
				max = max + (4 - diff) / 2;
				min = min - (4 - diff) / 2;
			}
			renderer.setYAxisMax(max);
			renderer.setYAxisMin(min);

		}
		dataSet.addSeries(series);

	}

	private void addXTextLabel(String[] array, int i, int interval) {
		// A and B take precedence, so the first and last indexes never show numbers.
		if (i == 0) {
			renderer.addXTextLabel(i, "A");
		} else if (i == array.length - 1) {
			renderer.addXTextLabel(i, "B");
		} else if (i % interval == 0) {
			renderer.addXTextLabel(i, "" + i);
		}
	}

	public void updateChart(String[] array) {

		if (array != null && array.length > 0) {
			setSeriesAndXTextLabel(array);
		} else {
			// 没有海拔数据时，必须清空线条数据，否则曾经显示的上一条路线的海拔线会不正确显示。
			dataSet.getSeriesAt(0).clear();
			renderer.clearXTextLabels();
			renderer.setXAxisMin(MathHelper.NULL_VALUE);
			renderer.setXAxisMax(MathHelper.NULL_VALUE);
			renderer.setYAxisMin(MathHelper.NULL_VALUE);
			renderer.setYAxisMax(MathHelper.NULL_VALUE);
		}
		chartView.repaint();
	}

	/**
	 * Builds a new renderer on every call; only the one stored by getChartView is drawn, so later
	 * calls do not affect the chart.
	 */
	public XYMultipleSeriesRenderer getRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		addSeriesRender(renderer);
		setChartSettings(renderer);
		return renderer;
	}

	private void addSeriesRender(XYMultipleSeriesRenderer renderer) {
		XYSeriesRenderer r = new XYSeriesRenderer();
		setSeriesSetting(r, Color.BLACK);

		renderer.addSeriesRenderer(r);
	}

	private void setSeriesSetting(XYSeriesRenderer r, int color) {
		r.setColor(color);
		r.setLineWidth(mContext.getResources().getDimension(R.dimen.chart_lineWidth));
	}

	private void setChartSettings(XYMultipleSeriesRenderer renderer) {
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowGridX(true);
		renderer.setShowLabels(true);
		renderer.setLabelsTextSize(mContext.getResources().getDimension(R.dimen.chart_labelSize));
		renderer.setRoundUpLabels(true);
		renderer.setShowLegend(false);

		// Margins are top, left, bottom, right; the side margins come from dimension resources.
		renderer.setMargins(new int[] { 10, mContext.getResources().getDimensionPixelSize(R.dimen.chart_marginLeft), 10, mContext.getResources().getDimensionPixelSize(R.dimen.chart_marginRight) });

		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);

		setXAxis(renderer);
		setYAxis(renderer);

	}

	private void setYAxis(XYMultipleSeriesRenderer renderer) {
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabels(YLABEL_COUNT);
		renderer.setYLabelsPadding(10);
		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setYLabelsVerticalPadding(-4);
	}

	private void setXAxis(XYMultipleSeriesRenderer renderer) {

		// Zero automatic X labels means only the text labels added in addXTextLabel appear.
		renderer.setXLabels(0);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setXLabelsColor(Color.BLACK);
	}

	private ZoomListener zoomListener = new ZoomListener() {

		@Override
		public void zoomReset() {
			if (L.isDebug)
				L.e(TAG, "zoomReset.....................................................");
		}

		@Override
		public void zoomApplied(ZoomEvent e) {
			if (L.isDebug)
				L.e(TAG, "zoomApplied.....................................................");
		}
	};

}
