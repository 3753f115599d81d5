/*
 * Collects the ListView positions whose checked state is true, in the order of the map's keys.
 */
package com.jaltatec.library.utils;

import android.util.SparseBooleanArray;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListViewUtil {
	public static List<Integer> getCheckedItemPositions(ListView listView) {
		SparseBooleanArray checkedMap = listView.getCheckedItemPositions();
		List<Integer> checkedPositions = new ArrayList<Integer>();
		int position = 0;
		for (int i = 0; i < checkedMap.size(); i++) {
			position = checkedMap.keyAt(i);
			// The map can hold positions set to false, so {2: true, 5: false} gives [2].
			if (checkedMap.get(position)) {
				checkedPositions.add(position);
			}
		}
		return checkedPositions;
	}
}
