/*
 * Draws heart-rate readings from up to three track records as one continuous line chart, one
 * series per record. setSeriesData parses a record's comma-separated bpm string and drops unusable
 * values. It places the points after the earlier series through getSeriesBeginXIndex, then limits
 * the x range through setXAxisMax. Both helpers read the point counts of lower-index series, so
 * series must be filled in order 0, 1, 2 for the segments to line up.
 */
package com.jaltatec.blesports.gps.track;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.library.utils.zhy.L;

import org.achartengine.model.XYSeries;
import org.achartengine.template.LineBarChartBase;

/**
 * 心率图, x轴最多显示300个点.
 */
public class BpmChart extends LineBarChartBase<TrackEntity> {
    private static final int XAXIS_MAX = 300;
    private static final int XAXIS_MIN = 0;
    private static final int YAXIS_MAX = 200;
    private static final int YLABEL_COUNT = 20;

    /**
     * Together with YAXIS_MAX this fixes the y range at 30 to 200 bpm, with YLABEL_COUNT labels.
     */
    private static final int YAXIS_MIN = 30;

    public BpmChart(Context context, ViewGroup chartContainer) {
        super(context, chartContainer, 3, Type.LINE);

        buildChart(); //不要忘记调用这个函数.
    }

    @Override
    protected void setSeriesData(int index, XYSeries series, TrackEntity entity) {
        // Cleared first so a refill does not append to old points; a missing or empty bpm string
        // leaves the series empty.
        series.clear();
        if (entity == null || entity.getBpm_array() == null || entity.getBpm_array().length() == 0)
            return;

        setSeriesColor(index, entity);

        final int skipXIndex = getSeriesBeginXIndex(index);
        int skipedXIndex = 0;

        String[] array = entity.getBpm_array().split(",");
        for (int i = 0; i <array.length; i++) {
            // A value that fails to parse stays 0 and is then dropped by the range check below.
            int bpm = 0;
            try {
                bpm = Integer.parseInt(array[i]);
            } catch (Exception e) {
            }

            //规定一下心率的取值范围, 小于40或大于220的非正常数值扔掉.
            if(bpm < 40 || bpm > 220)
                continue;

            // 第一次for循环写入了0-n, 第二次循环写入(n-1) 到 (2n-1), 第三次循环写入(2n-2) 到(3n-2)
            series.add(skipXIndex + skipedXIndex++, bpm);  // 相对于上次画线的结束点 开始, 间隔为1
        }

        setXAxisMax(index, series);
    }

    /**
     * The x maximum is the total point count of this series and every lower-index one, capped at
     * XAXIS_MAX; for example, counts 200 and 150 give 350, and 300 is used.
     */
    private void setXAxisMax(int index, XYSeries series) {
        int pointCount = 0;
        switch (index) {
            case 0:
                pointCount = series.getItemCount();
                break;

            case 1:
                pointCount = getXYSeries(0).getItemCount()+
                        series.getItemCount();
                break;

            case 2:
                pointCount = getXYSeries(0).getItemCount() +
                        getXYSeries(1).getItemCount() +
                        series.getItemCount();
                break;
        }

        int max = pointCount;
        if (max > XAXIS_MAX)
            max = XAXIS_MAX;

        if (L.isDebug)
            L.d("bpm chart point count=%d, visible point=%d", pointCount, max);

        setXAxisMax(max);
    }

    /**
     * 非常重要的一点: 每次画线时. 需要多取一点点, 相邻两段线段要连接起来.
     * 就是说: 每段的起点坐标是 已经画过的点的数量减去已画的段数, 而不是加1.
     */
    private int getSeriesBeginXIndex(int index) {
        // Worked example: series 0 with 5 points covers x 0 to 4, so series 1 starts at 4. If
        // series 1 has 6 points it covers 4 to 9, and series 2 starts at 5 + 6 - 2 = 9.
        int skipXIndex = 0;
        switch (index) {
            case 0:
                break;
            case 1:
                skipXIndex = getXYSeries(0).getItemCount() - 1;
                break;
            case 2:
                skipXIndex = getXYSeries(0).getItemCount() +
                        getXYSeries(1).getItemCount() -2;
                break;
        }
        return skipXIndex;
    }

    /**
     * Only series 0 is recolored per record: triathlon modes use the blue resource and other modes
     * take TrackBiz's color for that mode, while series 1 and 2 keep the colors from setSeries.
     */
    private void setSeriesColor(int index, TrackEntity entity) {
        switch (index) {
            case 0:
                int color;

                if (TrackBiz.isTriathlon(entity.getMode())) {
                    color = mContext.getResources().getColor(R.color.blue);
                } else {
                    color = TrackBiz.getTrackColor(entity.getMode());
                }

                getSeries(index).setColor(color);
                break;
        }
    }
    @Override
    protected void setSeries(Series series) {
        int color = 0;
        switch (series.getIndex()) {
            case 0:
                color = R.color.blue;
                break;
            case 1:
                color = R.color.green;
                break;
            case 2:
                color = R.color.red;
                break;
        }

        series.setColor(mContext.getResources().getColor(color));
    }

    @Override
    protected void setXLabel(XLabel xLabel) {
        //不使用x轴的刻度
        xLabel.setCount(0);

        // X labels are hidden, and the axis starts at 0, where series 0's first point sits.
        setXAxisMin(XAXIS_MIN);
    }

    @Override
    protected void setYLabel(YLabel yLabel) {
        super.setYLabel(yLabel);

        yLabel.setCount(YLABEL_COUNT);
        setYAxisMax(YAXIS_MAX);
        setYAxisMin(YAXIS_MIN);
        yLabel.setVerticalPadding(-4);
    }

    @Override
    protected void setChart(Chart chart) {
        chart.setMarginsColor(Color.WHITE);
        chart.setShowGridY(true);
        chart.setLabelsTextSizeSp(10);
        chart.setShowLegend(false);
        chart.setMarginsDip(15, 30, 15, 5);

        // Pan and zoom act on the x axis only, so the fixed y range is kept.
        chart.setPanEnabled(true, false);
        chart.setZoomEnabled(true, false);
    }

}
