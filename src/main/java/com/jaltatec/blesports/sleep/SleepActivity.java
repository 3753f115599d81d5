/*
 * Shows one day's sleep: the total, good, bad and awake durations come from SleepBiz and the
 * hourly bars come from SleepDetailBiz through SleepChartFragment. Every way of changing the day
 * ends in doDate, which stores selectDate and then refreshes the calendar bar, the totals and the
 * chart. The ways in are swipes, the today button, a day picked in SleepListActivity and a
 * finished sync. Previous and next jump between days that have stored records instead of stepping
 * through the calendar. The views must be looked up before the first doDate call, since all three
 * refresh steps write into them.
 */
package com.jaltatec.blesports.sleep;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.db.SleepEntity;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Date;

public class SleepActivity extends TitleBarActivity {

    /**
     * Request code for SleepListActivity; onActivityResult acts only on a RESULT_OK result that
     * carries this code.
     */
    private final static int REQ_SLEEP_LIST = 95;

    /**
     * Day now on screen; doNextDay, doPreviousDay and onSyncSucceed all read it, and init sets it
     * through doDate before any of them can run.
     */
    private Date selectDate;
    private TextView totalTimeTv;
    private TextView goodTimeTv;
    private TextView badTimeTv;
    private TextView awakeTimeTv;
    private SleepChartFragment chartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.c();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep);
        CrashHandler.getInstance().init(this);

        init();
    }

    public void findView() {
        View view = findViewById(R.id.layout_sleep);
        view.setOnTouchListener(onTouchListener);

        totalTimeTv = (TextView) findViewById(R.id.total_sleep_num);
        goodTimeTv = (TextView) findViewById(R.id.good_sleep_num);
        badTimeTv = (TextView) findViewById(R.id.bad_sleep_num);
        awakeTimeTv = (TextView) findViewById(R.id.awake_num);

        chartFragment = (SleepChartFragment) getFragmentManager().findFragmentById(R.id.fragment_sleep_chart);
    }

    private void updateTimeView(Date selectDate) {
        // When no record falls in the day's window, the returned entity is the freshly built one
        // with nothing set on it.
        SleepEntity sleepData = SleepBiz.getInstance().getSleepDataByDate(selectDate);
        if (L.isDebug)
            L.d("sleep minutes: bad=" + sleepData.getBad() + ", good=" + sleepData.getGood() + ", wake=" + sleepData.getWake());

        // Stored values are minutes; the total is their sum, and each value is multiplied by 60
        // because the formatter takes seconds. For example, bad 30, good 300 and wake 20 give 350
        // minutes, formatted from 21000 seconds.
        int sleepMinute = sleepData.getBad() + sleepData.getGood() + sleepData.getWake();
        totalTimeTv.setText(DateUtil.formatTimeFromSecond(sleepMinute * 60));
        goodTimeTv.setText(DateUtil.formatTimeFromSecond(sleepData.getGood() * 60));
        badTimeTv.setText(DateUtil.formatTimeFromSecond(sleepData.getBad() * 60));
        awakeTimeTv.setText(DateUtil.formatTimeFromSecond(sleepData.getWake() * 60));
    }

    private void init() {
        // Views come first: doDate writes into the text views and the chart fragment found here.
        findView();

        doDate(DateUtil.getCurrentDate());
    }

    private void doNextDay() {
        // Today is the newest day offered, so moving forward from it only shows a toast.
        if (DateUtil.isToday(selectDate)) {
            showIsLatestToast();
            return;
        }

        Date nextRecord = SleepBiz.getInstance().getNextDataDate(selectDate);
        // With no later record the view lands on today, which then stops further forward moves.
        if (nextRecord == null)
            nextRecord = DateUtil.getCurrentDate();

        doDate(nextRecord);
    }

    private void doPreviousDay() {
        Date previousRecord = SleepBiz.getInstance().getPreviousDataDate(selectDate);
        // With no earlier record the day stays as it is and only a toast is shown.
        if (previousRecord == null) {
            showIsEarliestToast();
            return;
        }

        doDate(previousRecord);
    }

    public void doDate(Date date) {
        if (L.isDebug)
            L.d("doDate: date=" + DateUtil.formatDateString(date));
        // Stored before the three refreshes, so that later navigation and sync reload relative to
        // the day on screen.
        selectDate = date;

        updateCalendarBar(date);
        updateTimeView(date);
        updateChart(date);
    }

    public void updateCalendarBar(Date date) {
        calendarBtn.setText(DateUtil.formatDateString(date));
        // The today button is hidden while today is shown, since pressing it would change nothing.
        if (DateUtil.isToday(date))
            todayBtn.setVisibility(View.INVISIBLE);
        else
            todayBtn.setVisibility(View.VISIBLE);
    }

    public void updateChart(Date date) {
        SparseIntArray hourStepMap = SleepDetailBiz.getInstance().getHourStepMapByDate(date);
        chartFragment.updateChart(hourStepMap);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        L.c();
        super.onPause();
    }

    @Override
    protected void onStop() {
        L.c();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.c();
        super.onDestroy();
    }

    @Override
    protected void swipeToPreviousRecord() {
        doPreviousDay();
    }

    @Override
    protected void swipeToNextRecord() {
        doNextDay();
    }

    @Override
    protected void onTodayBtnClicked() {
        doDate(DateUtil.getCurrentDate());
    }

    @Override
    protected void onSyncSucceed() {
        // Reloads the same day so that newly synced records show up in the totals and the chart.
        doDate(selectDate);
    }

    @Override
    protected String buildSharedText() {
        // Built from the texts on screen, so the shared message matches whatever doDate last
        // displayed.
        return getString(
                R.string.share_msg_sleep,
                calendarBtn.getText(),
                totalTimeTv.getText(),
                goodTimeTv.getText(),
                badTimeTv.getText(),
                awakeTimeTv.getText());
    }

    @Override
    protected void onCalendarBtnClicked() {
        Intent intent = new Intent(this, SleepListActivity.class);
        startActivityForResult(intent, REQ_SLEEP_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (L.isDebug)
            L.d("onActivityResult(): requestCode={0}, resultCode={1}", requestCode, resultCode);

        // The outer switch is on the result code, so a list left without a pick, for example with
        // back, leaves the shown day unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQ_SLEEP_LIST:
                        // The extra is the raw stored day string from SleepBiz.getAllSleepDate, so
                        // it goes through parseCompatDateString rather than a display format.
                        String compatDate = data.getStringExtra(SleepListActivity.EXTRA_DATE);
                        doDate(DateUtil.parseCompatDateString(compatDate));
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
