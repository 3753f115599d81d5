// Plain stand-in for achartengine (not served); see README.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Creates chart views. XY charts need one series renderer per dataset series, in the same order.
 */
public class ChartFactory {

	private ChartFactory() {
	}

	public static GraphicalView getLineChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		checkParameters(dataset, renderer);
		return new GraphicalView(context, dataset, renderer, null);
	}

	public static GraphicalView getBarChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type type) {
		checkParameters(dataset, renderer);
		return new GraphicalView(context, dataset, renderer, type);
	}

	public static GraphicalView getPieChartView(Context context,
			CategorySeries dataset, DefaultRenderer renderer) {
		// Only nulls are rejected here. Achartengine also throws when the item count differs from
		// the number of series renderers, while this stub's pie reuses the renderer colors in
		// turn.
		if (dataset == null || renderer == null) {
			throw new IllegalArgumentException("Dataset and renderer must not be null");
		}
		return new GraphicalView(context, dataset, renderer);
	}

	private static void checkParameters(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		if (dataset == null || renderer == null
				|| dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException(
					"Dataset and renderer must not be null and must have the same number of series");
		}
	}
}
