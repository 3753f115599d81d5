/*
 * A drop-down under the title. The filter from TitleBarUtil is a list of indexes into the names
 * and icons arrays, so list position p shows entry filter[p], and getItemId returns that index.
 * show builds a modal ListPopupWindow anchored on the title text, with this adapter as its source.
 * A tap dismisses the popup and passes the index to openScreen. openScreen maps the index through
 * getScreen to an activity and starts it, with the entry's name and icon as title extras.
 */
package com.jaltatec.blesports.menu;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.TitleBarUtil;
import com.jaltatec.blesports.gps.poi.PoiActivity;
import com.jaltatec.blesports.gps.route.RouteActivity;
import com.jaltatec.blesports.gps.track.TrackActivity;
import com.jaltatec.blesports.hrm.HrmDynamicActivity;
import com.jaltatec.blesports.hrm.HrmIntervalActivity;
import com.jaltatec.blesports.pedometer.Pedometer353Activity;
import com.jaltatec.blesports.pedometer.PedometerActivity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.sleep.SleepActivity;
import com.jaltatec.blesports.uv.UvActivity;
import com.jaltatec.library.utils.ResourceUtil;

/**
 * The title drop-down: lists the entries of R.array.dropdown_name that TitleBarUtil allows for the
 * device and firmware, and opens the screen of the entry picked.
 */
public class SpinnerAdapter extends BaseAdapter {
	// Indexes into R.array.dropdown_name and R.array.dropdown_icon.
	private static final int PEDOMETER = 0;
	private static final int SLEEP = 1;
	private static final int HRM_INTERVAL = 2;
	private static final int HRM_DYNAMIC = 3;
	private static final int UV = 4;
	private static final int TRACK = 5;
	private static final int ROUTE = 6;
	/**
	 * getScreen must cover every index the filter can hold; an index missing there maps to null,
	 * and tapping it does nothing.
	 */
	private static final int POI = 7;

	private final TitleBarActivity activity;
	private final TextView titleTv;
	private final String[] names;
	private final int[] icons;
	/**
	 * Array indexes in display order, e.g. filter {0, 2, 5} shows pedometer, heart-rate interval
	 * and track, and a tap on position 1 opens index 2.
	 */
	private final int[] filter;

	public SpinnerAdapter(TitleBarActivity activity, TextView titleTv) {
		this.activity = activity;
		this.titleTv = titleTv;
		names = activity.getResources().getStringArray(R.array.dropdown_name);
		icons = ResourceUtil.getDrawableIds(activity, R.array.dropdown_icon);
		// Read once here, so a later change of device or firmware shows only in a newly built
		// adapter.
		filter = TitleBarUtil.getSpinnerFilter(activity);
	}

	public void show() {
		final ListPopupWindow popup = new ListPopupWindow(activity);
		popup.setAnchorView(titleTv);
		popup.setAdapter(this);
		// The width comes from a fixed dimension rather than from measuring the items.
		popup.setContentWidth(activity.getResources().getDimensionPixelSize(R.dimen.title_dropdown_width));
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				// The position is mapped through filter, because openScreen and the arrays work
				// with full array indexes.
				openScreen(filter[position]);
			}
		});
		popup.show();
	}

	/**
	 * The main screen stays under the others; any other screen is replaced by the one picked. An
	 * entry with no screen, or the screen already shown, does nothing.
	 */
	private void openScreen(int index) {
		Class<?> screen = getScreen(index);
		// Compared by class, so picking the screen already shown does nothing.
		if (screen == null || screen == activity.getClass()) {
			return;
		}

		Intent intent = new Intent(activity, screen);
		// The extras take the unfiltered index, matching the entry the user saw.
		intent.putExtra(TitleBarActivity.EXTRA_TITLE_NAME, names[index]);
		intent.putExtra(TitleBarActivity.EXTRA_TITLE_ICON, icons[index]);
		// If the chosen screen is already in the task, the screens above it are removed and the
		// existing instance receives the intent instead of a new one being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);

		// Compared by instance, so only the registered main activity is kept; any other screen is
		// finished once the new one is started.
		if (activity != BleSportsApplication.getInstance().getMainActivity()) {
			activity.finish();
		}
	}

	private static Class<?> getScreen(int index) {
		switch (index) {
		case PEDOMETER:
			// Chosen at tap time from SettingConfig, unlike the filter, which is fixed when the
			// adapter is built.
			return SettingConfig.isDevice353() ? Pedometer353Activity.class : PedometerActivity.class;
		case SLEEP:
			return SleepActivity.class;
		case HRM_INTERVAL:
			return HrmIntervalActivity.class;
		case HRM_DYNAMIC:
			return HrmDynamicActivity.class;
		case UV:
			return UvActivity.class;
		case TRACK:
			return TrackActivity.class;
		case ROUTE:
			return RouteActivity.class;
		case POI:
			return PoiActivity.class;
		default:
			return null;
		}
	}

	@Override
	public int getCount() {
		// The count comes from filter, not from names, so hidden entries take no rows.
		return filter.length;
	}

	@Override
	public String getItem(int position) {
		return names[filter[position]];
	}

	@Override
	public long getItemId(int position) {
		return filter[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row; the cast assumes title_dropdown_item inflates to a TextView.
		TextView item = (TextView) convertView;
		if (item == null) {
			item = (TextView) LayoutInflater.from(activity).inflate(R.layout.title_dropdown_item, parent, false);
		}
		item.setText(getItem(position));
		// The icon goes on the left, looked up through filter like the text; the zeros leave the
		// other sides without a drawable.
		item.setCompoundDrawablesWithIntrinsicBounds(icons[filter[position]], 0, 0, 0);
		return item;
	}
}
