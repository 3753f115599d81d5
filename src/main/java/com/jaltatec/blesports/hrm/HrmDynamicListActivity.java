/*
 * Lists the start of every stored record, newest first, and returns the tapped one to the caller.
 * Each row shows the start reformatted by DateUtil, while the result carries the raw stored start
 * under EXTRA_START, so the caller can look the record up by its exact value.
 */
package com.jaltatec.blesports.hrm;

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

public class HrmDynamicListActivity extends BackTitleBarActivity {
	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_START = "extra_start";

	public static final String START = "start";

	private List<String[]> hrmDynamicList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hrm_dynamic_list);
		initListView();
		setTitleString(R.string.record_list);
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.hrm_dynamic_list);
		List<HashMap<String, Object>> mapsList = new ArrayList<HashMap<String, Object>>();

		hrmDynamicList = HrmDynamicBiz.getInstance().getAllStartTime();

		// Rows are added in hrmDynamicList order, so an adapter position indexes that list
		// directly in doItemClick.
		for (int i = 0; hrmDynamicList != null && i < hrmDynamicList.size(); i++) {
			String[] one = hrmDynamicList.get(i);
			String start = DateUtil.toDateTimeString(one[0]);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(START, start);
			mapsList.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, mapsList,
				R.layout.hrm_dynamic_list_item, new String[] { START },
				new int[] { R.id.start });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doItemClick(position);
			}
		});
	}

	private void doItemClick(int position) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_START, hrmDynamicList.get(position)[0]);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Back closes without calling setResult, so the caller gets a cancelled result and keeps its
	 * current record.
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
