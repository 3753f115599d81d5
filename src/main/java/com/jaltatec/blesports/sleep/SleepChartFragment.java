/*
 * Hosts a bar chart of per-hour sleep step values for one day, built once the fragment's view
 * exists. updateChart puts the given hour map in as the only series, under key 0, and hands it to
 * HourBarChart. HourBarChart's setSeriesData lays the 24 hours out starting at hour 20 and scales
 * each value down by ten. The fragment is kept across configuration changes with
 * setRetainInstance. updateChart needs onViewCreated to have run first, since the chart is created
 * there.
 */
package com.jaltatec.blesports.sleep;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.zhy.L;

import org.achartengine.model.XYSeries;
import org.achartengine.template.LineBarChartBase;

public class SleepChartFragment extends Fragment {

    private HourBarChart sleepChart;

    /**
     * Maps series index to hour data; the chart takes its data per series, and this chart uses
     * only index 0.
     */
    private SparseArray<SparseIntArray> chartDatas = new SparseArray<SparseIntArray>(1);

    public static SleepChartFragment newInstance() {
        L.c();
        SleepChartFragment fragment = new SleepChartFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.c();
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.c();
        return inflater.inflate(R.layout.sleep_chart_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        L.c();
        super.onViewCreated(view, savedInstanceState);

        LinearLayout chartHolder = (LinearLayout) view.findViewById(R.id.sleep_chart);
        // The chart draws into the sleep_chart layout of the inflated view; sleepChart is null
        // until this line.
        sleepChart = new HourBarChart(getActivity(), chartHolder);
    }

    public void updateChart(SparseIntArray hourStepMap) {
        // Replacing key 0 each time keeps a single series that holds the latest day.
        chartDatas.put(0, hourStepMap);
        sleepChart.update(chartDatas);
    }


    public static class HourBarChart extends LineBarChartBase<SparseIntArray> {

        public HourBarChart(Context ctx, ViewGroup chartHolder) {
            // One series, drawn as default bars.
            super(ctx, chartHolder, 1, Type.BAR_DEFAULT);
            buildChart();
        }

        /**
         * 设置所有数据系列.
         *
         * @param hourStepMap key: 0到23的数字，表示小时
         *                    value: 该小时的步数
         */
        @Override
        protected void setSeriesData(int seriesIndex, XYSeries xySeries, SparseIntArray hourStepMap) {
            // clear the old data
            xySeries.clear();

            // Tracks the tallest plotted value, which becomes the y axis maximum after the loop; a
            // day with no values sets that maximum to 0.
            int maxYValue = 0;
            // Every slot from 0 to 23 gets a point, and hours missing from the map read as 0
            // because SparseIntArray.get defaults to 0.
            for (int j = 0; j < 24; j++) {
                //图表的x从20点开始：20~23，0~19，所以实际的小时数需要转换
                int hour = getHour(j);
                int step = hourStepMap.get(hour);
                if (L.isDebug) {
                    L.v(" hour=" + hour + ", step=" + step);
                }
                // Divided by ten with integer division: for example, 57 steps plot as 5, and
                // anything below 10 plots as 0.
                int showStep = getStep(step);
                xySeries.add(j, showStep);
                if (showStep > maxYValue)
                    maxYValue = showStep;
            }

            if (L.isDebug)
                L.d("hourStepMap size=%d, max step=%d", hourStepMap.size(), maxYValue);

            //刷新缩放画面
            setYAxisMax(maxYValue);
        }

        //从0点到23
        protected int getHour(int x) {
            //x--锚点数字
            //图表的x从20点开始：20~23，0~19，所以实际的小时数需要转换
            return ((x - 4) + 24) % 24;
        }


        /**
         * A single scale for every bar, applied before the maximum is taken so that the axis fits
         * the plotted values.
         */
        protected int getStep(int y) {
            return y / 10;
        }

        @Override
        protected void setSeries(LineBarChartBase<SparseIntArray>.Series series) {
            series.setColor(Color.parseColor("#f3711f"));
        }

        @Override
        protected void setChart(LineBarChartBase<SparseIntArray>.Chart chart) {
            chart.setZoomEnabled(false, false);//禁用缩放
            chart.setPanEnabled(false);//禁止移动
            chart.setMarginsColor(Color.WHITE);
            chart.setShowLegend(false);
            chart.setMarginsDip(10, 30, 10, 5);
            chart.setBarSpacing(0.05);
            chart.setShowGridX(true);
            chart.setLabelsColor(Color.BLACK);
            chart.setLabelsTextSizeSp(10);
        }

        @Override
        protected void setYLabel(LineBarChartBase<SparseIntArray>.YLabel yLabel) {
            super.setYLabel(yLabel);

            // The y axis always starts at zero, while setSeriesData sets its top for each day.
            setYAxisMin(0);
            yLabel.setCount(10);
        }

        @Override
        protected void setXLabel(final LineBarChartBase<SparseIntArray>.XLabel xLabel) {
            //X轴
            xLabel.setCount(0);
            // Leaves room around the first and last bars, which sit at x 0 and 23.
            setXAxisMin(-0.5);
            setXAxisMax(23.8);
            for (int j = 0; j < 24; j++) {
                //图表的x从20点开始：20~23，0~19，所以实际的小时数需要转换
                int hour = getHour(j);
                // Only every fourth slot is labelled, with its real hour: slots 0, 4, 8, 12, 16
                // and 20 show 20, 0, 4, 8, 12 and 16, and the others get empty labels.
                if (j % 4 == 0) {
                    addXTextLabel(j, hour + "");
                } else {
                    addXTextLabel(j, "");
                }
            }
        }
    }
}
