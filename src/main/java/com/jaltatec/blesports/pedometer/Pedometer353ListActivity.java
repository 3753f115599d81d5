/*
 * Shows one row per stored track date from TrackTodayBiz, each formatted for display. Tapping a
 * row returns that row's raw date to the caller as EXTRA_DATE with RESULT_OK and closes the
 * screen. The back button closes it without setting a result.
 */
package com.jaltatec.blesports.pedometer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Pedometer353ListActivity extends BackTitleBarActivity {


	public static final String EXTRA_DATE = "extra_date";
	public static final String EXTRA_NAME = "extra_name";
	public static final String DATE = "date";
	/**
	 * Kept so that a clicked position can be mapped back to the raw date. Rows are built in the
	 * same order, so the positions line up.
	 */
	private List<String[]> trackList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pedometer353_list);
		initListView();
		setTitleString(R.string.record_list);
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.pedometer353_list);
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
		// May be null; the loop condition then adds no rows and the list stays empty.
		trackList = TrackTodayBiz.getInstance().getAllTrackDate();
		
		for (int i = 0; trackList != null && i < trackList.size(); i++) {
			String[] one = trackList.get(i);
			// Column 0 of each entry holds the raw date; only the formatted copy is shown.
			String date = DateUtil.toDateString(one[0]);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(DATE, date);
			data.add(item);
		}
		// Binds each row's DATE value to the R.id.date view in the item layout.
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.pedometer353_list_item, new String[]{
			DATE}, 
		new int[]{R.id.date});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doItemClick(position);
			}
		});
	}
	
	private void doItemClick(int position) {
		Intent intent = new Intent();
		// Returns the raw value rather than the formatted text, so the caller receives the date as
		// it was stored.
		intent.putExtra(EXTRA_DATE, trackList.get(position)[0]);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Public with a single View parameter, which is the signature a layout's android:onClick
	 * attribute requires. Any view id other than the back button is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
}
