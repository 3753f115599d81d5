/*
 * Lists the dates that have pedometer records and returns the one the user picks. initListView
 * gets raw date rows from PedometerBiz, formats the first column of each row with DateUtil for
 * display through a SimpleAdapter, and keeps the raw rows in pedoList. A tap sends the unformatted
 * first column of that row back in EXTRA_DATE and finishes with RESULT_OK. List positions
 * therefore have to match pedoList indexes.
 */
package com.jaltatec.blesports.pedometer;

import android.app.Activity;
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

/**Select the date of what you wanna check*/
public class PedometerListActivity extends BackTitleBarActivity {

	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_DATE = "extra_date";

	/**
	 * Map key that the adapter binds to the R.id.date text view.
	 */
	public static final String DATE = "date";

	private List<String[]> pedoList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pedometer_list);
		initListView();
		setTitleString(R.string.pedometer_list);
	}
	
	private void initListView() {
		ListView listView = (ListView)findViewById(R.id.pedometer_list);
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		pedoList = PedometerBiz.getInstance().getAllPedometerDate();
		// A null list from PedometerBiz leaves the list view empty instead of failing.
		for(int i=0; pedoList!=null && i<pedoList.size(); ++i) {
			String[] one = pedoList.get(i);
			String date = DateUtil.toDateString(one[0]);
			HashMap<String, Object> item = new HashMap<>();
			item.put(DATE, date);
			data.add(item);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.pedometer_list_item,
				new String[] { DATE }, new int[] { R.id.date });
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
		intent.putExtra(EXTRA_DATE, pedoList.get(position)[0]);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * The back button finishes without calling setResult, so the caller receives the default
	 * canceled result.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
