/*
 * Draws one interval heart-rate record as a line chart. The activity calls updateChart, which
 * hands the entity to the inner HrmIntervalChart. That chart builds on LineBarChartBase, and its
 * overrides supply the data, the series style, the axes and the chart settings. setSeriesData
 * plots one point per positive sample at its index, limits the initial x window to 288 indices,
 * and keeps an hour:minute text for each plotted index in xTextLabels. zoomApplied uses those
 * texts to respace the axis labels.
 */
package com.jaltatec.blesports.hrm;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.library.utils.zhy.L;

import java.util.Locale;

import org.achartengine.model.XYSeries;
import org.achartengine.template.LineBarChartBase;
import org.achartengine.tools.ZoomEvent;

public class HrmIntervalChartFragment extends Fragment {

	private HrmIntervalChart chart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// The retained fragment gets a new chart object whenever onViewCreated runs again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hrm_interval_chart, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LinearLayout chartHolder = (LinearLayout) view
				.findViewById(R.id.layout_chart);
		
		chart = new HrmIntervalChart(getActivity(), chartHolder);
	}

	public void updateChart(HrmIntervalEntity entity) {

		// chart exists only after onViewCreated, so updateChart needs the view to have been
		// created.
		chart.update(entity);
	}

	class HrmIntervalChart extends LineBarChartBase<HrmIntervalEntity> {

		public HrmIntervalChart(Context ctx, ViewGroup chartHolder) {
			// Declares one series drawn as a line, and builds the chart immediately.
			super(ctx, chartHolder, 1, LineBarChartBase.Type.LINE);
			buildChart();
		}

		@Override
		protected void setSeriesData(int seriesIndex, XYSeries series, HrmIntervalEntity entity) {
			
			series.clear();
			clearXTextLabels();
			
			if (entity != null && entity.getBpm_array().length() > 0) {
				int visiblePoint = 0;
				// The initial window is capped at 288 indices. For example, 1440 samples show
				// indices 0 to 287 and the rest are reached by panning, while 50 samples show 0 to
				// 50.
				if (entity.getCount() > XAXIS_MAX) {
					visiblePoint = XAXIS_MAX;
				} else {
					visiblePoint = entity.getCount();
				}
				if (L.isDebug) L.d(" visiblePoint=%d, bpmArray=%s", visiblePoint, entity.getBpm_array());
				
				setXAxisMax(visiblePoint);
				setXAxisMin(XAXIS_MIN);
				
				// For example, 288 points give 288 / 20 = 14, so a label goes at every 14th index.
				// Under 20 points the spacing is forced to 1, labelling every plotted index.
				int xInterval = visiblePoint / XLABEL_COUNT;
				if (xInterval <= 0) xInterval = 1;
				if (L.isDebug) L.d(" xInterval=" + xInterval);
				
				String bpmArray[] = entity.getBpm_array().split(",");
				if (bpmArray.length > 0) {
					// Indexed like bpmArray. Entries for skipped samples stay null.
					xTextLabels = new String[bpmArray.length];
				} else {
					xTextLabels = new String[0];
				}
				
				for (int i = 0; i < bpmArray.length; i++) {
					
					// each entry is hour:minute:bpm
					String hourBpm[] = bpmArray[i].split(":");
					
					int hour = Integer.parseInt(hourBpm[0]);
					int minute = Integer.parseInt(hourBpm[1]);
					int bpm = Integer.parseInt(hourBpm[2]);
					
					// A sample of zero or less gets neither a point nor a stored label.
					if (bpm > 0) {
						series.add(i, bpm);
						String text = buildXTextLabel(hour, minute);
						xTextLabels[i] = text;
						
						if (i % xInterval == 0)
							addXTextLabel(i, text);
					}
				}
			}
		}

		private String buildXTextLabel(int hour, int min) {

			// For example, hour 7 and minute 5 give "07:05".
			return String.format(Locale.US, "%02d%s%02d", hour, ":", min);
		}

		@Override
		protected void setSeries(Series series) {
			series.setColor(0xff000000);
			series.setLineWidthDip(1);
		}
		
		private final static int XAXIS_MIN = 0;
		/**
		 * 288 is the initial visible x width. The y range is fixed at 30 to 200 bpm with 20
		 * labels.
		 */
		private final static int XAXIS_MAX = 288;
		private final static int XLABEL_COUNT = 20;
		
		private final static int YAXIS_MIN = 30;
		private final static int YAXIS_MAX = 200;
		private final static int YLABEL_COUNT = 20;

		@Override
		protected void setYLabel(YLabel yLabel) {
			super.setYLabel(yLabel);
			
			yLabel.setCount(YLABEL_COUNT);
			setYAxisMin(YAXIS_MIN);
			setYAxisMax(YAXIS_MAX);
			yLabel.setVerticalPadding(-4);
		}
		
		@Override
		protected void setXLabel(XLabel xLabel) {
			
			// A count of zero turns off the numeric x labels. The axis text comes from the
			// addXTextLabel calls.
			xLabel.setCount(0);
			xLabel.setAngle(-45);
		}

		@Override
		protected void setChart(Chart chart) {
			chart.setMarginsColor(0xffffffff);
			
			chart.setShowGridX(true);
			
			chart.setLabelsTextSizeSp(10);
			chart.setShowLegend(false);
			chart.setMarginsDip(15, 30, 15, 5);
			
			// Pan and zoom work only horizontally, so the y range stays fixed.
			chart.setPanEnabled(true, false);
			chart.setZoomEnabled(true, false);
		}
		
		/**
		 * Per-index label texts, kept so labels can be re-added at a new spacing after a zoom.
		 */
		private String[] xTextLabels;
		
		@Override
		public void zoomApplied(ZoomEvent e) {
			if (L.isDebug) L.d("zoomApplied.....................................................");
			addXAxisTextLabel();
		}
		
		private void addXAxisTextLabel() {
			
			double max = getXAxisMax();
			double min = getXAxisMin();
			// Label spacing follows the visible width. For example, 100 visible points give a
			// label every 5th index. Below 20 points xInterval is 0, and the existing labels are left
			// unchanged.
			int xInterval = (int) (max - min) / XLABEL_COUNT;
			
			if (L.isDebug) L.d("xMin=" + min + ", xMax=" + max + ", xInterval=" + xInterval);
			
			if (xInterval > 0) {
				
				// Old labels are cleared only when a usable spacing has been computed.
				clearXTextLabels();
				
				for (int i = 0; xTextLabels != null && i < xTextLabels.length; i++) {
					if (i % xInterval == 0) {
						addXTextLabel(i, xTextLabels[i]);
					}
				}
			}
		}
	}
}
