// Plain stand-in for achartengine (not served); see README.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private String title;
	private final List<Double> xs = new ArrayList<Double>();
	private final List<Double> ys = new ArrayList<Double>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Points keep insertion order here; achartengine's XYSeries keeps them sorted by x.
	 */
	public void add(double x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public void clear() {
		xs.clear();
		ys.clear();
	}

	public int getItemCount() {
		return xs.size();
	}

	public double getX(int index) {
		return xs.get(index);
	}

	public double getY(int index) {
		return ys.get(index);
	}
}
