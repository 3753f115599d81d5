/*
 * Draws one record's bpm samples as a single black line with achartengine: x is the sample index,
 * y is bpm on a fixed 30-200 scale, and the x labels are clock times. buildChart creates the
 * dataset, renderer and view once the fragment's view exists. updateChart then replaces the series
 * and labels for each record and repaints. xTextLabels keeps a time string per sample index, so
 * the zoom listener can re-space the visible labels after each zoom.
 */
package com.jaltatec.blesports.hrm;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class HrmDynamicChartFragment extends Fragment {
	/**
	 * Target number of x labels across the visible range; a label is placed every range / 20
	 * samples.
	 */
	private static final int XLABEL_COUNT = 20;
	private static final int XAXIS_MIN = 0;
	/**
	 * Widest x range shown at first, in samples: 288 samples at 5 s each is 24 minutes, and later
	 * samples are reached by panning.
	 */
	private static final int XAXIS_MAX = 288;
	private static final int YAXIS_MIN = 30;
	private static final int YAXIS_MAX = 200;
	private static final int YLABEL_COUNT = 20;

	private GraphicalView chartView;
	private XYMultipleSeriesDataset dataSet;
	private XYMultipleSeriesRenderer renderer;

	/**
	 * Time label for each sample index of the current record; replaced on each update and read on
	 * zoom.
	 */
	private String[] xTextLabels;

	private ZoomListener zoomListener = new ZoomListener() {
		@Override
		public void zoomApplied(ZoomEvent e) {
			if (L.isDebug) {
				L.d("zoomApplied.....................................................");
			}
			// Re-spaces the labels for the new visible range, so zooming in shows more of them.
			addXAxisTextLabel(renderer);
		}

		@Override
		public void zoomReset() {
			if (L.isDebug) {
				L.d("zoomReset.....................................................");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hrm_dynamic_chart, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		buildChart(view);
	}

	private void buildChart(View view) {
		LinearLayout chartLayout = (LinearLayout) view
				.findViewById(R.id.layout_chart);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		chartLayout.addView(getChartView(), layoutParams);
	}

	private GraphicalView getChartView() {
		dataSet = getDataset();
		renderer = getRenderer();
		chartView = ChartFactory.getLineChartView(getActivity(), dataSet,
				renderer);
		chartView.addZoomListener(zoomListener, true, true);
		return chartView;
	}

	private XYMultipleSeriesDataset getDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Starting with one empty series keeps series index 0 valid for the null branch of
		// updateChart.
		XYSeries xySeries = new XYSeries("");
		dataset.addSeries(xySeries);
		return dataset;
	}

	private void addXAxisTextLabel(XYMultipleSeriesRenderer renderer) {
		double xMax = renderer.getXAxisMax();
		double xMin = renderer.getXAxisMin();

		// The range is cast before dividing: xMin 10 and xMax 150.7 give 140 / 20 = 7, so every
		// 7th index gets its label. A range under 20 samples gives 0 and leaves the current labels
		// in place.
		int xInterval = (int) (xMax - xMin) / XLABEL_COUNT;

		if (L.isDebug) {
			L.d("xMin=" + xMin + ", xMax=" + xMax + ", divide=" + xInterval);
		}

		if (xInterval > 0) {
			renderer.clearXTextLabels();
			for (int i = 0; xTextLabels != null && i < xTextLabels.length; i++) {
				if (i % xInterval == 0) {
					renderer.addXTextLabel(i, xTextLabels[i]);
				}
			}
		}
	}

	private void setSeriesAndXTextLabels(
			HrmDynamicEntity hrmDynamicEntity) {

		// The dataset is rebuilt from scratch, and exactly one series is added back at the end,
		// even when the record has no samples.
		dataSet.clear();
		renderer.clearXTextLabels();

		XYSeries xySeries = new XYSeries("");

		if (hrmDynamicEntity != null
				&& hrmDynamicEntity.getBpm_array().length() > 0) {
			// Caps the range at 288 samples, using the stored count: a count of 1800 gives 288 and
			// an interval of 288 / 20 = 14, while a count of 10 gives 10 / 20 = 0, which is raised
			// to 1 so every sample is labelled.
			int visiblePoint = XAXIS_MAX;
			if (hrmDynamicEntity.getCount() <= XAXIS_MAX) {
				visiblePoint = hrmDynamicEntity.getCount();
			}

			if (L.isDebug) {
				L.d("visiblePoint=%d, bpmArray=%s", visiblePoint,
						hrmDynamicEntity.getBpm_array());
			}

			renderer.setXAxisMax(visiblePoint);
			renderer.setXAxisMin(XAXIS_MIN);

			int xInterval = visiblePoint / XLABEL_COUNT;
			if (xInterval <= 0) {
				xInterval = 1;
			}
			if (L.isDebug) {
				L.d(" xInterval=" + xInterval);
			}

			String bpmArray[] = hrmDynamicEntity.getBpm_array().split(",");

			if (bpmArray.length > 0) {
				xTextLabels = new String[bpmArray.length];
			} else {
				xTextLabels = new String[0];
			}

			// Sample times count forward from the record's start, parsed from its stored string.
			Calendar calendar = Calendar.getInstance();
			Date date = DateUtil.parseCompatDateTimeString(hrmDynamicEntity
					.getStart());
			calendar.setTime(date);

			for (int i = 0; i < bpmArray.length; i++) {
				int bpm = Integer.parseInt(bpmArray[i]);
				// Samples of 0 or below get no point and no label, and the clock advances 5 s for
				// every sample.
				if (bpm > 0) {
					xySeries.add(i, bpm);

					String text = DateUtil.format(calendar.getTime(), "HH:mm:ss");
					xTextLabels[i] = text;
					if (i % xInterval == 0) {
						renderer.addXTextLabel(i, text);
					}
				}
				calendar.add(Calendar.SECOND, 5);
			}
		}
		dataSet.addSeries(xySeries);
	}

	public void updateChart(HrmDynamicEntity entity) {
		if (entity != null) {
			setSeriesAndXTextLabels(entity);
		} else {
			// With no record only the points are removed; the axis range and text labels of the
			// previous record stay.
			dataSet.getSeriesAt(0).clear();
		}
		chartView.repaint();
	}

	public XYMultipleSeriesRenderer getRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		addSeriesRender(renderer);
		setChartSettings(renderer);
		return renderer;
	}

	private void addSeriesRender(XYMultipleSeriesRenderer renderer) {
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		setSeriesSetting(seriesRenderer, Color.BLACK);
		renderer.addSeriesRenderer(seriesRenderer);
	}

	private void setSeriesSetting(XYSeriesRenderer seriesRenderer, int color) {
		seriesRenderer.setColor(color);
		seriesRenderer.setLineWidth(getResources().getDimension(R.dimen.chart_lineWidth));
	}

	private void setChartSettings(XYMultipleSeriesRenderer renderer) {
		renderer.setMarginsColor(Color.WHITE);

		renderer.setShowGrid(true);
		renderer.setShowGridY(true);
		renderer.setShowGridX(true);
		renderer.setShowLabels(true);
		renderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.chart_labelSize));

		renderer.setRoundUpLabels(true);
		renderer.setShowLegend(false);

		// Margins are top, left, bottom, right; the bottom is a fixed 70 px rather than a
		// dimension resource.
		renderer.setMargins(new int[] {
				getResources().getDimensionPixelSize(R.dimen.chart_marginTop),
				getResources().getDimensionPixelSize(R.dimen.chart_marginLeft),
				70,
				getResources()
						.getDimensionPixelSize(R.dimen.chart_marginRight) });

		// Pan and zoom work only along x, so y stays at 30-200.
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(true, false);

		setXAxis(renderer);

		setYAxis(renderer);
	}

	private void setYAxis(XYMultipleSeriesRenderer renderer) {
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabels(YLABEL_COUNT);

		// Scale index 0 is the only one in use, since there is one series.
		renderer.setYAxisMin(YAXIS_MIN, 0);
		renderer.setYAxisMax(YAXIS_MAX, 0);

		renderer.setYLabelsPadding(10f);

		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setYLabelsVerticalPadding(-4f);
	}

	private void setXAxis(XYMultipleSeriesRenderer renderer) {
		// 0 turns off the numeric x labels, leaving only the time labels added for each record.
		renderer.setXLabels(0);

		renderer.setXLabelsAngle(-45f);

		renderer.setXAxisMin(XAXIS_MIN);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setXLabelsColor(Color.BLACK);
	}
}
