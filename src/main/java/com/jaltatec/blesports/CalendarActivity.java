package com.jaltatec.blesports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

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

		final DatePicker datePicker = (DatePicker) findViewById(R.id.date_picker);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

				Intent intent = new Intent();
				intent.putExtra(EXTRA_SELECTED_DATE_MILLIS, calendar.getTimeInMillis());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
