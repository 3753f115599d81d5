// Plain stand-in for achartengine (not served); see README.
package org.achartengine.chart;

/**
 * Holds the bar layouts; the bars themselves are drawn by GraphicalView.
 */
public final class BarChart {

	public enum Type {
		/** Series side by side within each x slot. */
		DEFAULT,
		/** Series drawn over each other at the same x. */
		STACKED
	}

	private BarChart() {
	}
}
