/*
 * Shows one stored record at a time: a summary panel (duration, steps, calories, average bpm, step
 * rate, distance), a chart fragment and a type fragment, plus a title-bar calendar button and a
 * latest button. selectDate holds the start of the record on screen, and latestDate holds the
 * newest start seen. The swipes, the latest button, the list pick and the bulk-import callback
 * each fetch an entity from HrmDynamicBiz and pass it to refreshAll, which feeds the panel, the
 * calendar bar and both fragments. A successful sync only moves latestDate. findView must run
 * before any refresh, because refreshAll writes to the views and fragments it looks up.
 */
package com.jaltatec.blesports.hrm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.Formula;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

public class HrmDynamicActivity extends TitleBarActivity {
	private static final int REQ_CODE_HRM_DYNAMIC = 74;

	/**
	 * Start of the newest record, set by doLatest and onSyncSucceed; while it is null the latest
	 * button stays hidden.
	 */
	private String latestDate;
	/**
	 * Start of the record on screen; it is the key for the previous and next lookups and the
	 * source of the calendar button text.
	 */
	private String selectDate;

	private HrmDynamicChartFragment chartFragment;
	private HrmDynamicTypeFragment typeFragment;

	// hrm info
	private TextView timeTv;
	private TextView stepTv;
	private TextView kcalTv;
	private TextView averageTv;
	private TextView stepFreqTv;
	private TextView distanceTv;
	private TextView distanceValueTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.c();
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		setContentView(R.layout.hrm_dynamic);

		init();
	}

	private void init() {
		findView();
		initCalendarBar();
		doLatest();
	}

	private void initCalendarBar() {
		// Placeholder until doLatest finds a record; with an empty table nothing replaces it.
		calendarBtn.setText(R.string.no_data);

		todayBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Fills the panel from totals that are already computed; second is the duration in seconds.
	 */
	private void setHrmInfo(int step, int kcal, int second, int average) {
		// 00:00
		timeTv.setText(DateUtil.formatHHmmFromSecond(second));

		// step, kcal, average
		stepTv.setText(step + "");
		kcalTv.setText(kcal + "");
		averageTv.setText(average+"");

		// step frequency
		if (second > 0) {
			// Steps per whole minute: 1200 steps over 600 s gives 1200 / 10 = 120.
			stepFreqTv.setText((step / (second / 60)) + "");
		} else {
			stepFreqTv.setText(R.string.init_placeholder);
		}

		// distance
		initDistanceTv();
		// initDistanceTv rebuilds the unit label so it follows the current metric or imperial
		// setting; Formula turns the same step count into the distance value.
		distanceValueTv.setText(Formula.getDistanceMetreOrYard(step) + "");
	}

	private void initDistanceTv() {
		String distanceUnit;
		if (SettingConfig.isMetric()) {
			distanceUnit = getString(R.string.m);
		} else {
			distanceUnit = getString(R.string.yard);
		}
		distanceTv.setText(getString(R.string.distance_with_unit, distanceUnit));
	}

	private void clearHrmInfo() {
		timeTv.setText(R.string.init_placeholder);
		stepTv.setText(R.string.init_placeholder);
		kcalTv.setText(R.string.init_placeholder);
		averageTv.setText(R.string.init_placeholder);
		stepFreqTv.setText(R.string.init_placeholder);
		distanceValueTv.setText(R.string.init_placeholder);
	}

	private void findView() {
		timeTv = (TextView) findViewById(R.id.tv_time_value);
		stepTv = (TextView) findViewById(R.id.tv_step_value);
		kcalTv = (TextView) findViewById(R.id.tv_kcal_value);
		averageTv = (TextView) findViewById(R.id.tv_average_value);
		stepFreqTv = (TextView) findViewById(R.id.tv_frequency_value);
        distanceTv = (TextView) findViewById(R.id.tv_distance);
		distanceValueTv = (TextView) findViewById(R.id.tv_distance_value);
		// Sets the unit label up front so it is shown before any record is loaded.
		initDistanceTv();

		View layoutHrmInfo = findViewById(R.id.layout_hrm_info);
		layoutHrmInfo.setOnTouchListener(onTouchListener);

		chartFragment = (HrmDynamicChartFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_hrm_dynamic_chart);
		typeFragment = (HrmDynamicTypeFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_hrm_dynamic_type);
	}

	/**
	 * Averages only the positive bpm samples: "0,80,100" gives 180 / 2 = 90. An empty array, or
	 * one with no positive sample, leaves the panel as it was. Duration is the entity's minute
	 * count times 60, and calories come from its step count.
	 */
	private void setHrmInfo(HrmDynamicEntity hrmDynamicEntity) {
		if (hrmDynamicEntity != null
				&& hrmDynamicEntity.getBpm_array().length() > 0) {
			String bpmArray[] = hrmDynamicEntity.getBpm_array().split(",");
			int total = 0;
			int count = 0;
			for (int i = 0; i < bpmArray.length; i++) {
				int bpm = Integer.parseInt(bpmArray[i]);
				if (bpm > 0) {
					total += bpm;
					count++;
				}
			}
			if (count > 0) {
				int average = total / count;

				setHrmInfo(hrmDynamicEntity.getStep(),
						(int) Formula.getCalories(hrmDynamicEntity.getStep()),
						hrmDynamicEntity.getMinute() * 60, average);
			}
		}
	}

	/**
	 * A null entity clears the panel but keeps selectDate, so the calendar bar still shows the
	 * previous start; the fragments receive the same entity, null included.
	 */
	private void refreshAll(HrmDynamicEntity hrmDynamicEntity) {
		if (hrmDynamicEntity != null) {
			selectDate = hrmDynamicEntity.getStart();
			setHrmInfo(hrmDynamicEntity);
		} else {
			clearHrmInfo();
		}
		setCalendarBar(selectDate);

		typeFragment.update(hrmDynamicEntity);
		chartFragment.updateChart(hrmDynamicEntity);
	}

	/**
	 * The button text comes from selectDate; date only decides the latest button, which shows when
	 * a latest start is known and differs from it.
	 */
	private void setCalendarBar(String date) {
		calendarBtn.setText(DateUtil.toDateTimeString(selectDate));
		todayBtn.setText(R.string.latest);

		// latest button's show or hide
		if (latestDate != null && !date.equals(latestDate)) {
			todayBtn.setVisibility(View.VISIBLE);
		} else {
			todayBtn.setVisibility(View.INVISIBLE);
		}
	}

	// detail functions

	private void doLatest() {
		// Loads the newest record and stores its start as latestDate; with no records the screen
		// does not change.
		HrmDynamicEntity hrmDynamicEntity = HrmDynamicBiz.getInstance()
				.getLatestHrmData();
		if (hrmDynamicEntity != null) {
			latestDate = hrmDynamicEntity.getStart();
			refreshAll(hrmDynamicEntity);
		}
	}

	/**
	 * Moves to the first record whose start is later than selectDate; a null result (no later
	 * record, or a query error) only shows a toast.
	 */
	private void doNextDay() {
		HrmDynamicEntity hrmDynamicEntity = HrmDynamicBiz.getInstance()
				.getNextHrmData(selectDate);
		if (hrmDynamicEntity == null) {
			showIsLatestToast();
		} else {
			refreshAll(hrmDynamicEntity);
		}
	}

	/**
	 * Mirror of doNextDay toward earlier starts.
	 */
	private void doPreviousDay() {
		HrmDynamicEntity hrmDynamicEntity = HrmDynamicBiz.getInstance()
				.getPreviousHrmData(selectDate);
		if (hrmDynamicEntity == null) {
			showIsEarliestToast();
		} else {
			refreshAll(hrmDynamicEntity);
		}
	}

	/**
	 * Shows the record with exactly this start; an unknown start clears the panel through
	 * refreshAll.
	 */
	public void doDate(String date) {
		if (L.isDebug) {
			L.d("doDate: date=" + date);
		}
		HrmDynamicEntity hrmDynamicEntity = HrmDynamicBiz.getInstance()
				.getHrmDataByStartTime(date);
		refreshAll(hrmDynamicEntity);
	}

	@Override
	protected void onTodayBtnClicked() {
		doLatest();
	}

	/*
	 * @see com.jaltatec.blesports.TitleBarActivity#onSyncSucceed()
	 * <p>获得最新的数据并且设置latest日期</p>
	 */
	@Override
	protected void onSyncSucceed() {
		// The record on screen is not changed; the latest button's visibility is recalculated at
		// the next refresh.
		HrmDynamicEntity hrmDynamicEntity = HrmDynamicBiz.getInstance()
				.getLatestHrmData();
		if (hrmDynamicEntity != null) {
			latestDate = hrmDynamicEntity.getStart();
		}
	}

	@Override
	protected String buildSharedText() {
		return null;
	}

	@Override
	protected void onCalendarBtnClicked() {
		// The list returns the chosen record's raw start under EXTRA_START, which is read in
		// onActivityResult.
		Intent intent = new Intent(this, HrmDynamicListActivity.class);
		startActivityForResult(intent, REQ_CODE_HRM_DYNAMIC);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A list closed with back returns without RESULT_OK and is ignored here.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQ_CODE_HRM_DYNAMIC:
				// selectDate is set before the lookup, so the calendar bar shows the picked start
				// even when no record matches.
				selectDate = data
						.getStringExtra(HrmDynamicListActivity.EXTRA_START);
				doDate(selectDate);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onMassDataFinished() {
		super.onMassDataFinished();
		// After a bulk data load, jump to the newest record.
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
