/*
 * Builds line, grouped-bar or stacked-bar charts with a fixed number of series on top of the
 * shared chart lifecycle. When buildChart calls getChartView, it creates a new data set and
 * multi-series renderer and applies default chart, X-label and Y-label settings through the
 * setChart, setXLabel and setYLabel hooks. It then makes one XYSeries and renderer per series and
 * hands each to setSeries for styling. Updates pass each value with its series index to
 * setSeriesData, call dataSeted, then repaint; Series, XLabel, YLabel and Chart are thin wrappers
 * that let subclasses style the renderers.
 */
package org.achartengine.template;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jaltatec.library.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chartdemo.demo.R;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class LineBarChartBase<T> extends ChartBase<T> {

	public enum Type {
		LINE, BAR_DEFAULT, BAR_STACKED,
	}

	/**
	 * Chosen at construction and read only in getChartView, so changing it after buildChart does
	 * not alter the chart already built.
	 */
	protected Type chartType;
	/**
	 * Number of series created in initSetting; the constructor enforces at least 1, and update(T)
	 * is accepted only when it is exactly 1.
	 */
	protected int seriesAmount;

	/**
	 * Both are created anew on each getChartView call; dataSet being non-null is the test for
	 * buildChart having run.
	 */
	protected XYMultipleSeriesDataset dataSet;
	protected XYMultipleSeriesRenderer renderer;

	/**
	 * Holds one Series wrapper per series, at the same index as its XYSeries in dataSet and its
	 * renderer in renderer.
	 */
	protected List<Series> serieList;

	/**
	 * @param ctx
	 * @param chartHolder
	 * @param seriesAmount
	 *            要显示的序列数目
	 * @param chartType
	 *            线性或柱状图
	 */
	public LineBarChartBase(Context ctx, ViewGroup chartHolder,
			int seriesAmount, Type chartType) {
		super(ctx, chartHolder);
		if (seriesAmount < 1) {
			throw new IllegalArgumentException("seriesAmount must > 0");
		}
		this.seriesAmount = seriesAmount;
		this.chartType = chartType;
	}

	@Override
	protected GraphicalView getChartView() {
		dataSet = new XYMultipleSeriesDataset();
		renderer = new XYMultipleSeriesRenderer();
		initSetting(dataSet, renderer);
		// Each case hands the same dataSet and renderer to the factory, so later changes to them
		// appear on repaint without rebuilding the view.
		switch (chartType) {
		// 画线图
		case LINE:
			chartView = ChartFactory.getLineChartView(mContext, dataSet,
					renderer);
			break;
		// 默认的柱状图
		case BAR_DEFAULT:
			chartView = ChartFactory.getBarChartView(mContext, dataSet,
					renderer, BarChart.Type.DEFAULT);
			break;
		// 堆叠的柱状图
		case BAR_STACKED:
			chartView = ChartFactory.getBarChartView(mContext, dataSet,
					renderer, BarChart.Type.STACKED);
			break;

		default:
			break;
		}
		return chartView;
	}

	private void initSetting(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer multiRender) {
		// The chart and label hooks run before any series exists, so overrides of setChart,
		// setXLabel and setYLabel can only change renderer-wide settings.
		setChart(new Chart(multiRender));
		setXLabel(new XLabel(multiRender));
		setYLabel(new YLabel(multiRender));
		serieList = new ArrayList<Series>(seriesAmount);
		for (int i = 0; i < seriesAmount; i++) {
			// Series are titled by their index as text, e.g. "0", "1", "2" for three series, until
			// setSeries sets a title.
			XYSeries series = new XYSeries(i + "");
			dataset.addSeries(series);
			XYSeriesRenderer seriesRender = new XYSeriesRenderer();
			multiRender.addSeriesRenderer(seriesRender);
			// The wrapper is added to serieList before setSeries runs, so the hook may call
			// getSeries(i) for the series it is styling.
			Series se = new Series(i, series, seriesRender);
			serieList.add(se);
			setSeries(se);
		}
	}

	/**
	 * Index must lie in 0..seriesAmount-1; otherwise List.get throws IndexOutOfBoundsException.
	 */
	protected Series getSeries(int index) {
		return serieList.get(index);
	}

	protected XYSeries getXYSeries(int seriesIndex) {
		return dataSet.getSeriesAt(seriesIndex);
	}

	@Override
	public void update(SparseArray<T> datas) {
		makeSureBuildChartMethodCalled();
		setDatas(datas);
		notifyChange();
	}

	@Override
	public void update(T data) {
		makeSureBuildChartMethodCalled();
		// A single value is always written to series 0, so this form is allowed only when that is
		// the only series.
		if (seriesAmount > 1) {
			throw new IllegalStateException(
					"series amount > 1, should use update(SparseArray<T> datas) method");
		}
		XYSeries series = dataSet.getSeriesAt(0);
		setData(data, series, 0);
		notifyChange();
	}

	private void setDatas(SparseArray<T> datas) {
		// Each key is a series index and must name a series created in initSetting; only the
		// listed series are rewritten, and the others keep their data. dataSeted runs after every
		// entry through setData and once more at the end, e.g. four times for three entries.
		for (int i = 0; i < datas.size(); i++) {
			int seriesIndex = datas.keyAt(i);
			T data = datas.valueAt(i);
			XYSeries series = dataSet.getSeriesAt(seriesIndex);
			setData(data, series, seriesIndex);
		}
		dataSeted();
	}

	@Override
	protected boolean isBuildChartMethodCalled() {
		return dataSet != null;
	}

	/**
	 * Shared by both update forms: the subclass fills the series first, then the dataSeted hook
	 * runs.
	 */
	private void setData(T data, XYSeries series, int seriesIndex) {
		setSeriesData(seriesIndex, series, data);
		dataSeted();
	}

	/**
	 * Receives the live XYSeries already held in dataSet; whether data is added, replaced or
	 * cleared is up to the subclass.
	 */
	protected abstract void setSeriesData(int seriesIndex, XYSeries series, T data);

	/**
	 * 设置所有数据完成后的回调，比如数据更新完成后通知刷新曲线状态等
	 */
	protected void dataSeted() {
	}

	//
	// Gets/Sets
	//

	/**
	 * 设置图表
	 * 
	 * @param chart
	 */
	protected void setChart(Chart chart) {
		// Margins come from dimension resources in pixels, in the top, left, bottom, right order
		// that ChartConfig.setMargins expects.
		chart.setMargins(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.def_chart_marginTop),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.def_chart_marginLeft),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.def_chart_marginBottom),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.def_chart_marginRight));
		chart.setGridColor(Color.LTGRAY);
		// Legend sizes are raw pixel values, not converted from dp.
		chart.setLegendTextSize(20);
		chart.setLegendHeight(60);
		// getDimension returns the resource already converted to pixels, as a float.
		chart.setLabelsTextSize(mContext.getResources().getDimension(
				R.dimen.chart_labelSize));
	}

	/**
	 * 设置X轴
	 * 
	 * @param xLabel
	 */
	protected abstract void setXLabel(XLabel xLabel);

	/**
	 * 设置Y轴
	 * 
	 * @param yLabel
	 */
	protected void setYLabel(YLabel yLabel) {
		// By default, Y labels are right-aligned, 10 px from the axis, and shifted vertically by
		// -5 dp converted to pixels.
		yLabel.setAlign(Align.RIGHT);
		yLabel.setPadding(10);
		yLabel.setVerticalPaddingDip(-5);
	}

	/**
	 * 设置某条序列
	 * 
	 * @param se
	 */
	protected abstract void setSeries(Series se);

	/**
	 * X轴所能表示的最大值
	 * 
	 * @return
	 */
	protected double getXAxisMax() {
		// The axis range getters and setters act on the shared renderer, so they only work after
		// buildChart has created it.
		return renderer.getXAxisMax();
	}

	/**
	 * 设置X轴所能表示的最大值
	 * 
	 * @param max
	 */
	protected void setXAxisMax(double max) {
		renderer.setXAxisMax(max);
	}

	/**
	 * X轴所能表示的最小值
	 * 
	 * @return
	 */
	protected double getXAxisMin() {
		return renderer.getXAxisMin();
	}

	/**
	 * 设置X轴所能表示的最小值
	 * 
	 * @param min
	 */
	protected void setXAxisMin(double min) {
		renderer.setXAxisMin(min);
	}

	/**
	 * Y轴所能表示的最大值
	 * 
	 * @return
	 */
	protected double getYAxisMax() {
		return renderer.getYAxisMax();
	}

	/**
	 * 设置Y轴所能表示的最大值
	 * 
	 * @param max
	 */
	protected void setYAxisMax(double max) {
		renderer.setYAxisMax(max);
	}

	/**
	 * Y轴所能表示的最小值
	 * 
	 * @return
	 */
	protected double getYAxisMin() {
		return renderer.getYAxisMin();
	}

	/**
	 * 设置Y轴所能表示的最小值
	 * 
	 * @param min
	 */
	protected void setYAxisMin(double min) {
		renderer.setYAxisMin(min);
	}

	/**
	 * 添加X轴标签
	 * 
	 * @param x
	 * @param text
	 */
	protected void addXTextLabel(double x, String text) {
		// Text labels accumulate until clearXTextLabels removes them all.
		renderer.addXTextLabel(x, text);
	}

	protected void clearXTextLabels() {
		renderer.clearXTextLabels();
	}

	//
	// classes
	//

	public class Series {
		/**
		 * Position of this series in dataSet and in the renderer, from 0 to seriesAmount-1.
		 */
		private int index;
		private XYSeries series;
		private XYSeriesRenderer r;

		public Series(int index, XYSeries series, XYSeriesRenderer r) {
			this.index = index;
			this.series = series;
			this.r = r;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * 设置曲线的标题
		 * 
		 * @param title
		 */
		public void setTitle(String title) {
			series.setTitle(title);
		}

		/**
		 * 设置曲线的颜色
		 * 
		 * @param color
		 */
		public void setColor(int color) {
			r.setColor(color);
		}

		/**
		 * 设置曲线的点颜色是否与曲线颜色一致
		 * 
		 * @param isFill
		 */
		public void setFillPoints(boolean isFill) {
			r.setFillPoints(isFill);
		}

		/**
		 * 设置曲线或柱状图的线宽，单位像素（px）
		 * 
		 * @param width
		 */
		public void setLineWidth(float width) {
			r.setLineWidth(width);
		}

		/**
		 * 设置曲线或柱状图的线宽，单位dip
		 * 
		 * @param width
		 */
		public void setLineWidthDip(float width) {
			// This and the other Dip setters convert dp values to pixels through DisplayUtil
			// before passing them to the renderer.
			r.setLineWidth(DisplayUtil.dip2px(mContext, width));
		}

		/**
		 * point外环的线宽
		 * 
		 * @param width
		 */
		public void setPointStrokeWidth(float width) {
			r.setPointStrokeWidth(width);
		}

		public void setPointStrokeWidthDip(float width) {
			r.setPointStrokeWidth(DisplayUtil.dip2px(mContext, width));
		}

		/**
		 * 设置点样式
		 * 
		 * @param style
		 */
		public void setPointStyle(PointStyle style) {
			r.setPointStyle(style);
		}

		/**
		 * 显示左右边界点
		 * 
		 * @param isDisplay
		 */
		public void setDisplayBoundingPoints(boolean isDisplay) {
			r.setDisplayBoundingPoints(isDisplay);
		}

		/**
		 * 显示图标数据
		 * 
		 * @param isDisplay
		 */
		public void setDisplayChartValues(boolean isDisplay) {
			r.setDisplayChartValues(isDisplay);
		}

		/**
		 * 设置曲线或柱状图的线型
		 * 
		 * @param style
		 */
		public void setLineStyle(BasicStroke style) {
			r.setStroke(style);
		}
	}

	public class XLabel {
		private XYMultipleSeriesRenderer r;

		public XLabel(XYMultipleSeriesRenderer r) {
			this.r = r;
		}

		/**
		 * 设置X轴标签对齐方式，默认居中对齐
		 * 
		 * @param align
		 */
		public void setAlign(Align align) {
			r.setXLabelsAlign(align);
		}

		/**
		 * 设置X轴标签颜色
		 * 
		 * @param color
		 */
		public void setColor(int color) {
			r.setXLabelsColor(color);
		}

		/**
		 * 设置X轴标签的数目
		 * 
		 * @param count
		 */
		public void setCount(int count) {
			r.setXLabels(count);
		}

		/**
		 * 设置X轴标签的最大值
		 * 
		 * @param max
		 */
		public void setMax(double max) {
			// Sets the same renderer value as LineBarChartBase.setXAxisMax, so whichever is called
			// last takes effect.
			r.setXAxisMax(max);
		}

		/**
		 * 设置X轴标签的最小值
		 * 
		 * @param min
		 */
		public void setMin(double min) {
			r.setXAxisMin(min);
		}

		/**
		 * 设置X轴的标签字体的角度，默认为0
		 * 
		 * @param angle
		 */
		public void setAngle(float angle) {
			r.setXLabelsAngle(angle);
		}

		/**
		 * 设置X轴标签距离X轴的位移
		 * 
		 * @param padding
		 */
		public void setPadding(float padding) {
			r.setXLabelsPadding(padding);
		}

		/**
		 * 设置X轴标签距离X轴的位移，单位为dip
		 * 
		 * @param padding
		 */
		public void setPaddingDip(float padding) {
			r.setXLabelsPadding(DisplayUtil.dip2px(mContext, padding));
		}

		/**
		 * 四舍五入
		 * 
		 * @param isRoundUp
		 */
		public void setRoundUp(boolean isRoundUp) {
			r.setRoundUpXLabels(isRoundUp);
		}

		/**
		 * 将整数值替换成10的指数
		 */
		public void setDigital(boolean isDigital) {
			r.setDigitalXLabels(isDigital);
		}
	}

	public class YLabel {
		private XYMultipleSeriesRenderer r;

		public YLabel(XYMultipleSeriesRenderer r) {
			this.r = r;
		}

		/**
		 * 设置Y轴标签的对齐方式
		 * 
		 * @param align
		 */
		public void setAlign(Align align) {
			r.setYLabelsAlign(align);
		}

		/**
		 * 设置Y轴标签的颜色
		 * 
		 * @param color
		 */
		public void setColor(int color) {
			// Only the Y-axis scale at index 0 gets this color; any other scales keep theirs.
			r.setYLabelsColor(0, color);
		}

		/**
		 * 设置Y轴标签的数目
		 * 
		 * @param count
		 */
		public void setCount(int count) {
			r.setYLabels(count);
		}

		/**
		 * 设置Y轴标签的最大值
		 * 
		 * @param max
		 */
		public void setMax(double max) {
			r.setYAxisMax(max);
		}

		/**
		 * 设置Y轴标签的最小值
		 * 
		 * @param min
		 */
		public void setMin(double min) {
			r.setYAxisMin(min);
		}

		/**
		 * 设置左右边距
		 * 
		 * @param padding
		 */
		public void setPadding(float padding) {
			r.setYLabelsPadding(padding);
		}

		/**
		 * 设置左右边距，单位为dp
		 * 
		 * @param padding
		 */
		public void setPaddingDip(float padding) {
			r.setYLabelsPadding(DisplayUtil.dip2px(mContext, padding));
		}

		/**
		 * 设置上下边距
		 * 
		 * @param verticalPadding
		 */
		public void setVerticalPadding(float verticalPadding) {
			r.setYLabelsVerticalPadding(verticalPadding);
		}

		/**
		 * 设置上下边距，单位为dp
		 * 
		 * @param verticalPadding
		 */
		public void setVerticalPaddingDip(float verticalPadding) {
			r.setYLabelsVerticalPadding(DisplayUtil.dip2px(mContext,
					verticalPadding));
		}

		/**
		 * 四舍五入
		 * 
		 * @param isRoundUp
		 */
		public void setRoundUp(boolean isRoundUp) {
			r.setRoundUpYLabels(isRoundUp);
		}

		/**
		 * 将整数值替换成10的指数
		 */
		public void setDigital(boolean isDigital) {
			r.setDigitalYLabels(isDigital);
		}
	}

	/**
	 * Chart only ever wraps an XYMultipleSeriesRenderer, which is why its methods may cast r to
	 * that type.
	 */
	public class Chart extends ChartConfig {

		public Chart(XYMultipleSeriesRenderer r) {
			super(r);
		}

		@Override
		public void setPanEnabled(boolean enabled) {
			// Applies one flag to both axes through the two-argument form, e.g. false disables
			// panning on both X and Y.
			setPanEnabled(enabled, enabled);
		}

		@Override
		public void setZoomEnabled(boolean enabled) {
			setZoomEnabled(enabled, enabled);
		}

		/**
		 * 设置X、Y轴是否可以拖动
		 * 
		 * @param enabledX
		 * @param enabledY
		 */
		public void setPanEnabled(boolean enabledX, boolean enabledY) {
			((XYMultipleSeriesRenderer) r).setPanEnabled(enabledX, enabledY);
		}

		/**
		 * 设置X、Y轴是否可以缩放
		 * 
		 * @param enabledX
		 * @param enabledY
		 */
		public void setZoomEnabled(boolean enabledX, boolean enabledY) {
			((XYMultipleSeriesRenderer) r).setZoomEnabled(enabledX, enabledY);
		}

		/**
		 * 设置Margins的颜色
		 * 
		 * @param color
		 */
		public void setMarginsColor(int color) {
			((XYMultipleSeriesRenderer) r).setMarginsColor(color);
		}

		/**
		 * 设置网格的颜色
		 * 
		 * @param color
		 */
		public void setGridColor(int color) {
			((XYMultipleSeriesRenderer) r).setGridColor(color);
		}

		/**
		 * 设置Bar之间的间隔，单位为(bar宽度+bar间隔)的百分比
		 * 
		 * @param spacing
		 */
		public void setBarSpacing(double spacing) {
			((XYMultipleSeriesRenderer) r).setBarSpacing(spacing);
		}

		/**
		 * 设置point大小，单位dip
		 * 
		 * @param size
		 */
		public void setPointSizeDip(float size) {
			((XYMultipleSeriesRenderer) r).setPointSize(DisplayUtil.dip2px(
					mContext, size));
		}
	}
}
