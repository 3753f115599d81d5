// Plain stand-in for achartengine (not served); see README.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Named values for a pie chart, one slice per entry.
 */
public class CategorySeries {
	private String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public void clear() {
		categories.clear();
		values.clear();
	}

	public int getItemCount() {
		return values.size();
	}

	public String getCategory(int index) {
		return categories.get(index);
	}

	public double getValue(int index) {
		return values.get(index);
	}
}
