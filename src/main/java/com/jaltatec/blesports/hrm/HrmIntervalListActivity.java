/*
 * Lists every stored interval record date, newest first, and returns the picked one to the caller.
 * hrmIntervalList keeps the raw rows from HrmIntervalBiz.getAllDate, while the adapter shows them
 * formatted by DateUtil.toDateString. A tapped position indexes back into that list, so the caller
 * receives the stored date string in EXTRA_DATE with RESULT_OK.
 */
package com.jaltatec.blesports.hrm;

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

public class HrmIntervalListActivity extends BackTitleBarActivity {
	
	public static final String EXTRA_DATE = "extra_date";
	public static final String EXTRA_NAME = "extra_name";
	
	public static final String DATE = "date";
	
	private List<String[]> hrmIntervalList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hrm_interval_list);

		initListView();
		
		setTitleString(R.string.record_list);
	}
	
	private void initListView() {
		
		ListView listView = (ListView) findViewById(R.id.hrm_interval_list);
		
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		hrmIntervalList = HrmIntervalBiz.getInstance().getAllDate();
		
		// An empty result leaves the list view with no rows.
		for (int i = 0; hrmIntervalList != null && i < hrmIntervalList.size(); i++) {

			String[] one = hrmIntervalList.get(i);
			String date = DateUtil.toDateString(one[0]);
			
			HashMap<String, Object> item = new HashMap<String, Object>();
			
			item.put(DATE, date);
			
			data.add(item);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.hrm_interval_list_item, new String[] {DATE}, new int[] {R.id.date});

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
		// position matches the row index because data was built in the same order as
		// hrmIntervalList.
		intent.putExtra(EXTRA_DATE, hrmIntervalList.get(position)[0]);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Finishing without setResult returns RESULT_CANCELED, so the caller keeps its current
			// record.
			finish();
			break;
		}
	}
}
