/*
 * Shows an hourly step bar chart inside a fragment that is kept across configuration changes. The
 * layout is inflated in onCreateView, and onViewCreated then builds the chart into the
 * layout_chart container. updateChart stores the hour-to-step map under key 0 of a one-entry
 * SparseArray and hands that array to the chart. pedoChart stays null until onViewCreated has run,
 * so updateChart must not be called before the view exists.
 */
package com.jaltatec.blesports.pedometer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.sleep.SleepChartFragment;
import com.jaltatec.library.utils.zhy.L;

public class PedometerChartFragment extends Fragment {

    private PedometerChart pedoChart;
    /**
     * Reused holder for the chart series; each updateChart call replaces the map at key 0 rather
     * than adding a new key.
     */
    private SparseArray<SparseIntArray> chartDatas = new SparseArray<>(1);

    public static PedometerChartFragment newInstance() {
        L.c();
        PedometerChartFragment fragment = new PedometerChartFragment();
        // Retaining is requested here and again in onCreate, so instances built without
        // newInstance are retained too.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.c();
        return inflater.inflate(R.layout.pedometer_chart_fragment, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        L.c();
        super.onViewCreated(view, savedInstanceState);
        LinearLayout chartHolder = (LinearLayout)view.findViewById(R.id.layout_chart);
        pedoChart = new PedometerChart(getActivity(),chartHolder);
    }

    public void updateChart(SparseIntArray hourStepMap) {
        chartDatas.put(0, hourStepMap);
        pedoChart.update(chartDatas);
    }

    /**
     * Bar chart whose getHour and getStep hooks return their argument unchanged, so map keys and
     * values reach the chart as hours and step counts as they are.
     */
    public class PedometerChart extends SleepChartFragment.HourBarChart {

        public PedometerChart(Context ctx, ViewGroup chartHolder) {
            super(ctx, chartHolder);
        }

        @Override
        protected int getHour(int x) {
            return x;
        }

        @Override
        protected int getStep(int y) {
            return y;
        }
    }
}
