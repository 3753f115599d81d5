package com.jaltatec.blesports;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import java.util.Calendar;

/**
 * Lets the user pick a day. The day's start, in local time, goes back with RESULT_OK in the
 * extra "selectedDateMillis"; leaving with back returns RESULT_CANCELED.
 */
public class CalendarActivity extends BackTitleBarActivity {
	public static final String EXTRA_SELECTED_DATE_MILLIS = "selectedDateMillis";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		setTitleString(R.string.calendar_title);

		CalendarView calendarView = (CalendarView) findViewById(R.id.calendar_view);
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(year, month, dayOfMonth);

				Intent intent = new Intent();
				intent.putExtra(EXTRA_SELECTED_DATE_MILLIS, calendar.getTimeInMillis());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
