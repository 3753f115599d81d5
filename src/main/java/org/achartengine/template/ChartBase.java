/*
 * Provides the shared lifecycle for chart wrappers that place an achartengine GraphicalView inside
 * a caller-supplied ViewGroup. A subclass supplies the view through getChartView. buildChart calls
 * it once, registers this object as zoom and pan listener, and adds the view at full size. Updates
 * may only run afterwards, and subclasses enforce this with makeSureBuildChartMethodCalled, which
 * relies on their isBuildChartMethodCalled. After data changes, notifyChange repaints the view,
 * and the inner ChartConfig forwards styling calls to a DefaultRenderer, converting dp and sp
 * values to pixels where the method name says so.
 */
package org.achartengine.template;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltatec.library.utils.DisplayUtil;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public abstract class ChartBase<T> implements ZoomListener, PanListener {

	protected ViewGroup chartHolder;
	protected Context mContext;
	/**
	 * Set by buildChart from getChartView's result and null until then, so notifyChange must not
	 * run before buildChart.
	 */
	protected GraphicalView chartView;

	public ChartBase(Context ctx, ViewGroup chartHolder) {
		this.mContext = ctx;
		this.chartHolder = chartHolder;
	}

	/**
	 * 构建图例，必须执行本方法才能使用其它函数
	 * 
	 * @return
	 */
	public ChartBase buildChart() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// getChartView must run first because the listener registration and addView below need the
		// view it returns; subclasses also create their data set here, which is what makes
		// isBuildChartMethodCalled true.
		chartView = getChartView();
		chartView.addZoomListener(this, true, true);
		chartView.addPanListener(this);
		chartHolder.addView(chartView, params);
		return this;
	}

	/**
	 * Throws UnsupportedOperationException when isBuildChartMethodCalled is false, so update calls
	 * fail at once instead of working on renderer or data objects that do not exist yet.
	 */
	protected void makeSureBuildChartMethodCalled() {
		if (!isBuildChartMethodCalled()) {
			throw new UnsupportedOperationException(
					"must call buildChart() method before use it");
		}
	}

	public void cleanUp() {
	}

	/**
	 * The three listener callbacks are empty defaults; subclasses override them to react to zoom
	 * and pan on the view registered in buildChart.
	 */
	@Override
	public void zoomApplied(ZoomEvent e) {
	}

	@Override
	public void zoomReset() {
	}

	@Override
	public void panApplied() {
	}

	protected abstract GraphicalView getChartView();

	/**
	 * Only redraws: callers have already changed the data and renderer objects in place, so this
	 * must follow each update.
	 */
	protected void notifyChange() {
		chartView.repaint();
	}

	/**
	 * 更新数据
	 * 
	 * @param datas
	 *            key为series的index（从0开始）
	 */
	public abstract void update(SparseArray<T> datas);

	/**
	 * 更新数据
	 * 
	 * @param data
	 */
	public abstract void update(T data);

	protected abstract boolean isBuildChartMethodCalled();

	protected class ChartConfig {
		protected DefaultRenderer r;

		public ChartConfig(DefaultRenderer r) {
			this.r = r;
		}

		/**
		 * 设置背景颜色
		 * 
		 * @param color
		 */
		public void setBackgroundColor(int color) {
			r.setBackgroundColor(color);
		}

		/**
		 * 设置Margins
		 * 
		 * @param margins
		 *            top, left, bottom, right
		 */
		public void setMargins(int... margins) {
			r.setMargins(margins);
		}

		/**
		 * 设置Margins
		 * 
		 * @param margins
		 *            top, left, bottom, right,单位为dp
		 */
		public void setMarginsDip(int... margins) {
			for (int i = 0; i < margins.length; i++) {
				// Converts each value in place, so the caller's array holds pixel values
				// afterwards and is the same array handed to the renderer.
				margins[i] = DisplayUtil.dip2px(mContext, margins[i]);
			}
			r.setMargins(margins);
		}

		/**
		 * 显示Y轴的横线
		 * 
		 * @param isShow
		 */
		public void setShowGridY(boolean isShow) {
			r.setShowGridY(isShow);
		}

		/**
		 * 显示X轴的竖线
		 * 
		 * @param isShow
		 */
		public void setShowGridX(boolean isShow) {
			r.setShowGridX(isShow);
		}

		/**
		 * 显示标签
		 * 
		 * @param isShow
		 */
		public void setShowLabels(boolean isShow) {
			r.setShowLabels(isShow);
		}

		/**
		 * 显示图例
		 * 
		 * @param isShow
		 */
		public void setShowLegend(boolean isShow) {
			r.setShowLegend(isShow);
		}

		/**
		 * 设置图例的文字大小
		 * 
		 * @param size
		 */
		public void setLegendTextSize(float size) {
			r.setLegendTextSize(size);
		}

		/**
		 * 设置图例高度
		 * 
		 * @param height
		 */
		public void setLegendHeight(int height) {
			r.setLegendHeight(height);
		}

		/**
		 * 设置标签的文字大小
		 * 
		 * @param textSize
		 */
		public void setLabelsTextSize(float textSize) {
			r.setLabelsTextSize(textSize);
		}

		/**
		 * 设置标签的文字大小,单位为sp
		 * 
		 * @param textSize
		 */
		public void setLabelsTextSizeSp(float textSize) {
			r.setLabelsTextSize(DisplayUtil.sp2px(mContext, textSize));
		}

		/**
		 * 设置是否可以拖动
		 * 
		 * @param enabled
		 */
		public void setPanEnabled(boolean enabled) {
			r.setPanEnabled(enabled);
		}

		public void setZoomEnabled(boolean enabled) {
			r.setZoomEnabled(enabled);
		}

		/**
		 * 设置X、Y轴标签的颜色
		 * 
		 * @param color
		 */
		public void setLabelsColor(int color) {
			r.setLabelsColor(color);
		}

		/**
		 * 显示值
		 * 
		 * @param displayValues
		 */
		public void setDisplayValues(boolean displayValues) {
			r.setDisplayValues(displayValues);
		}

		/**
		 * 显示值的颜色
		 * 
		 * @param displayValuesColor
		 */
		public void setDisplayValuesColor(int displayValuesColor) {
			r.setDisplayValuesColor(displayValuesColor);
		}

		/**
		 * 设置图标的标题
		 * 
		 * @param title
		 */
		public void setChartTitle(String title) {
			r.setChartTitle(title);
		}

		/**
		 * 设置图标标题的大小
		 * 
		 * @param textSize
		 */
		public void setChartTitleTextSize(float textSize) {
			r.setChartTitleTextSize(textSize);
		}
	}
}
