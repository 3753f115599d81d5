/*
 * Displays one day's interval heart-rate record as max, min, sample count and average bpm above a
 * chart. selectDate is the day shown, and latestDate is the newest stored date, which decides
 * whether the "latest" button appears. First load, the latest button, swipes, a date picked in
 * HrmIntervalListActivity and finished bulk data each fetch an entity through HrmIntervalBiz. Most
 * paths pass it to refreshAll, which updates the numbers, the calendar bar and the chart fragment
 * together.
 */
package com.jaltatec.blesports.hrm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

public class HrmIntervalActivity extends TitleBarActivity {

	private TextView countTv;
	private TextView maxTv;
	private TextView minTv;
	private TextView averageTv;
	
	private String latestDate;
	private String selectDate;
	
	private HrmIntervalChartFragment chartFragment;
	
	/**
	 * Matches the list screen's result in onActivityResult.
	 */
	private static final int REQ_CODE_HRM_INTERVAL = 73;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.c();
		super.onCreate(savedInstanceState);

		CrashHandler.getInstance().init(this);
		setContentView(R.layout.hrm_interval);
		init();
	}
	
	private void init() {
		// Views must be bound before doLatest writes to them. If storage is empty, doLatest
		// changes nothing and the "no data" bar from initCalendarBar stays.
		findView();
		initCalendarBar();
		doLatest();
	}

	private void initCalendarBar() {
		calendarBtn.setText(R.string.no_data);
		todayBtn.setVisibility(View.INVISIBLE);
	}
	
	private void setHrmInfo(int max, int min, int count, int average) {
		countTv.setText(count + "");
		maxTv.setText(max + "");
		minTv.setText(min + "");
		averageTv.setText(average + "");
	}
	
	private void clearHrmInfo() {
		countTv.setText(R.string.init_placeholder);
		maxTv.setText(R.string.init_placeholder);
		minTv.setText(R.string.init_placeholder);
		averageTv.setText(R.string.init_placeholder);
	}
	
	private void findView() {
		countTv = (TextView) findViewById(R.id.tv_count_value);
		maxTv = (TextView) findViewById(R.id.tv_step_value);
		minTv = (TextView) findViewById(R.id.tv_min_value);
		averageTv = (TextView) findViewById(R.id.tv_average_value);
		
		View view = findViewById(R.id.layout_hrm_info);
		// Touches on the info area go to the inherited onTouchListener.
		view.setOnTouchListener(onTouchListener);
		
		chartFragment = (HrmIntervalChartFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_hrm_interval_chart);
	}

	public void onClick(View view) {
		switch(view.getId()) {
		
		}
	}
	
	private void setHrmInfo(HrmIntervalEntity entity) {
		if (entity != null && entity.getBpm_array().length() > 0) {
			
			String bpmArray[] = entity.getBpm_array().split(",");
			
			int max = 0;
			// Starting min at 1000 lets the first positive sample below 1000 replace it.
			int min = 1000;
			
			int sum = 0;
			int count = 0;
			
			for (int i = 0; i < bpmArray.length; i++) {
				
				// each entry is hour:minute:bpm
				String[] hourBpm = bpmArray[i].split(":");
				int bpm = Integer.parseInt(hourBpm[2]);
				
				// Zero or negative readings are skipped. For example, "8:0:70,8:1:0,8:2:91" gives
				// max 91, min 70, count 2 and average 80, because 161 / 2 truncates.
				if (bpm > 0) {
					
					if (bpm > max) max = bpm;
					if (bpm < min) min = bpm;
					
					sum += bpm;
					count++;
				}
			}
			
			// When no sample is positive, the four labels keep whatever they showed before.
			if (count > 0) {
				int average = sum / count;
				setHrmInfo(max, min, count, average);
			}
		}
	}

	private void refreshAll(HrmIntervalEntity entity) {
		
		// A null entity clears the numbers but keeps the old selectDate, so the calendar bar still
		// names the previous date while the chart receives null.
		if (entity != null) {
			selectDate = entity.getDate();
			setHrmInfo(entity);
		} else {
			clearHrmInfo();
		}
		
		setCalendarBar(selectDate);
		
		chartFragment.updateChart(entity);
	}
	
	private void setCalendarBar(String compatDate) {
		
		calendarBtn.setText(DateUtil.toDateString(selectDate));
		todayBtn.setText(R.string.latest);
		
		// The "latest" button is hidden when latestDate is unknown or when the shown date already
		// equals it.
		if (latestDate == null || compatDate.equals(latestDate)) {
			todayBtn.setVisibility(View.INVISIBLE);
		} else {
			todayBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void doLatest() {
		
		HrmIntervalEntity entity = HrmIntervalBiz.getInstance().getLatestHrmData();
		// When nothing is stored, latestDate and the display both stay as they were.
		if (entity != null) {
			latestDate = entity.getDate();
			refreshAll(entity);
		}
	}
	
	private void doNextDay() {
		
		HrmIntervalEntity entity = HrmIntervalBiz.getInstance().getNextHrmData(selectDate);
		// Null here means no stored date after selectDate, or a failed query that HrmIntervalBiz
		// reported as null.
		if (entity == null) {

			showIsLatestToast();
		} else {

			refreshAll(entity);
		}
	}
	
	private void doPreviousDay() {
		
		HrmIntervalEntity entity = HrmIntervalBiz.getInstance().getPreviousHrmData(selectDate);
		if (entity == null) {
			
			showIsEarliestToast();
		} else {

			refreshAll(entity);
		}
	}
	
	public void doDate(String date) {
		if (L.isDebug) L.d("doDate: date=" + date);
		
		HrmIntervalEntity entity = HrmIntervalBiz.getInstance().getHrmDataByDate(date);
		
		refreshAll(entity);
	}

	
	@Override
	protected void onTodayBtnClicked() {
		
		doLatest();
	}

	@Override
	protected void onSyncSucceed() {
		
		// Only latestDate changes here. The button's visibility reflects the new value on the next
		// refreshAll.
		HrmIntervalEntity entity = HrmIntervalBiz.getInstance().getLatestHrmData();
		if (entity != null) {
			latestDate = entity.getDate();
		}
	}

	@Override
	protected String buildSharedText() {
		
		return null;
	}

	@Override
	protected void onCalendarBtnClicked() {
		
		Intent intent = new Intent(HrmIntervalActivity.this, HrmIntervalListActivity.class);
		startActivityForResult(intent, REQ_CODE_HRM_INTERVAL);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK carries a date. Leaving the list without picking one leaves this screen
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case REQ_CODE_HRM_INTERVAL:

				// This is the stored date string from the database row, not the formatted text
				// shown in the list.
				selectDate = data.getStringExtra(HrmIntervalListActivity.EXTRA_DATE);
				doDate(selectDate);
				
				break;

			}
		}
	}

	@Override
	protected void onMassDataFinished() {
		super.onMassDataFinished();
		
		doLatest();
	}

	@Override
	protected void swipeToPreviousRecord() {
		
		doPreviousDay();
	}

	@Override
	protected void swipeToNextRecord() {
		
		doNextDay();
	}
}
