/*
 * Shows one day's pedometer summary (steps, active time, distance, calories and the goal
 * percentage) along with an hourly step chart. The chosen day is held in selectDate, and every
 * redraw goes through doDate, which refreshes the calendar bar, the summary and the chart
 * together. Today's live counts and hourly map are kept in fields that local broadcasts update.
 * Past days are read from PedometerBiz and PedometerDetailBiz. Today's data is written back on
 * onStop, or when the superclass calls saveTodayOnlineData. Swipes, the today button and a date
 * picked in the list screen all move between days through doDate.
 */
package com.jaltatec.blesports.pedometer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.BluetoothIntf;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.db.PedometerEntity;
import com.jaltatec.blesports.phone.NotificationUtil;
import com.jaltatec.blesports.phone.PhoneReceiver;
import com.jaltatec.blesports.setting.ParameterVO;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.Formula;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Date;

public class PedometerActivity extends TitleBarActivity implements BluetoothIntf {
    /**
     * Request code that onActivityResult matches to recognise the date picked in
     * PedometerListActivity.
     */
    private static final int REQ_PEDOMETER_LIST = 85;
    /**
     * Created as a field on the thread that builds the activity, so the delayed finish posted from
     * the exit dialog runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    @Bind(R.id.tv_total_step_num) protected TextView todayStepsTv;
    @Bind(R.id.tv_total_time_num) protected TextView todayTimesTv;
    @Bind(R.id.tv_total_distance_num) protected TextView todayDistanceTv;
    @Bind(R.id.tv_total_kcal_num) protected TextView todayKcalTv;
    @Bind(R.id.tv_today_target) protected TextView todayTargeTv;
    @Bind(R.id.tv_percent_text) protected TextView todayPercentTv;
    @Bind(R.id.tv_percent) protected ProgressBar todayProgress;
    PhoneReceiver phoneReceiver = new PhoneReceiver();
    private PedometerChartFragment chartFragment;
    /**
     * Today's steps keyed by hour of day. Only hours with a positive count are present. It is
     * loaded from the database in init and replaced whenever an hourly broadcast arrives.
     */
    private SparseIntArray hourStepMap;
    /**
     * Today's cached totals. They are overwritten by transparent broadcasts even while another day
     * is on screen, and they are loaded from the database only while todayStep is still 0.
     */
    private int todaySecond;
    private int todayStep;
    /**
     * The day currently shown. init sets it through doDate before onResume reads it.
     */
    private Date selectDate;
    /**
     * Set by clean when the user confirms exit, and passed on with each connection-state change.
     */
    private boolean isExitingApp;
    /**
     * Registered only between onResume and onPause, so parameter changes made while the activity
     * is paused are not received.
     */
    private final BroadcastReceiver parameterReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (L.isDebug) {
                L.d("onReceive,action=" + action);
            }
            if ("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED".equals(action)) {
                ParameterVO param = (ParameterVO) intent
                        .getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
                onParamterChanged(param);
            }
        }

    };
    /**
     * Registered in onCreate and removed in onDestroy, so it keeps receiving while the activity is
     * stopped.
     */
    private final BroadcastReceiver transparentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (L.isDebug) {
                L.d("onReceive,action=" + action);
            }
            if ("com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED".equals(action)) {
                // The counts are cached even if a past day is displayed. onTransparentChanged
                // decides whether to redraw.
                TransparentVO trans = (TransparentVO) intent
                        .getSerializableExtra("com.jaltatec.blesports.EXTRA_TRANSPARENT_VO");
                onTransparentChanged(trans);
            } else if ("com.jaltatec.blesports.BROADCAST_HOUR_STEP".equals(action)) {
                int[] hourStepArray = intent.getIntArrayExtra("com.jaltatec.blesports.EXTRA_HOUR_STEP_ARRAY");
                onHourStepChanged(hourStepArray);
            } else if ("BROADCAST_MAIN_PAGE_SHOULD_CHANGE".equals(action)) {
                changeMainPage();
            } else if ("com.jaltatec.libraray.deviceFound".equals(action)) {
                onDeviceFound(intent);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.c();
        // init runs before the receivers are registered, so selectDate and the views already exist
        // when the first broadcast arrives. The service is bound here only if a BLE link is
        // already up; otherwise onDestroy's unbind is caught.
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
        setContentView(R.layout.pedometer);
        init();
        registerTransparentReceiver();
        registerPhoneReceiver();

        NotificationUtil.showSettingDialogIfNoPrivilege(this);

        if (BleSportsApplication.getInstance().isBleConnected()) {
            bindService();
        }
        BleSportsApplication.getInstance().setMainActivity(this);
    }

    private void registerPhoneReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The phone-state and SMS receiver is registered on the activity context, not locally, at
        // the highest priority, and it stays registered until onDestroy.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(phoneReceiver, filter);
    }

    private void unregisterPhoneReceiver() {
        unregisterReceiver(phoneReceiver);
    }

    private void init() {
        // Views must be bound before doDate, because doDate writes into the bound TextViews and
        // the chart fragment.
        ButterKnife.bind(this);

        findView();

        Date today = DateUtil.getCurrentDate();
        // The hourly map is loaded before doDate, because updateChart reads this field when the
        // date is today.
        hourStepMap = PedometerDetailBiz.getInstance().getHourStepMapByDate(
                today);
        doDate(today);
    }

    private void scanIfNeeded() {
        if (!BleSportsApplication.getInstance().isBleConnected())
            super.startScan();
    }

    private void findView() {
        View view = this.findViewById(R.id.layout_pedometer);
        view.setOnTouchListener(onTouchListener);
        chartFragment = (PedometerChartFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_pedometer_chart);
    }

    private void doNextDay() {
        // Forward navigation stops at today. If there is no stored day after selectDate, the view
        // jumps to today rather than showing a toast.
        if (DateUtil.isToday(selectDate)) {
            showIsLatestToast();
        } else {
            Date date = PedometerBiz.getInstance().getNextDataDate(selectDate);
            if (date == null) {
                date = DateUtil.getCurrentDate();
            }
            doDate(date);
        }
    }

    private void doPreviousDay() {
        // A null result means no stored day earlier than selectDate, so the view stays where it
        // is.
        Date date = PedometerBiz.getInstance()
                .getPreviousDataDate(selectDate);
        if (date == null) {

            showIsEarliestToast();
        } else {
            doDate(date);
        }
    }

    public void doDate(Date date) {
        if (L.isDebug) {
            L.d("doDate: date=" + DateUtil.formatDateString(date));
        }
        // selectDate must be set first, because the receivers and the next/previous logic use it
        // to decide whether today is on screen.
        selectDate = date;
        updateCalendarBar(date);
        updateStepView(date);
        updateChart(date);
    }

    public void updateStepView(Date date) {
        if (DateUtil.isToday(date)) {
            // A count of 0 is taken to mean "not loaded yet", so live broadcast values are never
            // replaced by the stored row. A real zero-step day simply reloads each time.
            if (todayStep == 0) {
                PedometerEntity pedo = PedometerBiz.getInstance()
                        .getPedometerDataByDate(date);
                if (pedo != null) {
                    todaySecond = pedo.getSecond();
                    todayStep = pedo.getStep();
                }
            }
            updateTodayView(todayStep, todaySecond);
        } else {
            // Past days start at 0 so that a day with no stored row shows zeroed values instead of
            // today's.
            int otherdaySecond = 0;
            int otherdayStep = 0;
            PedometerEntity pedo = PedometerBiz.getInstance()
                    .getPedometerDataByDate(date);
            if (pedo != null) {
                otherdaySecond = pedo.getSecond();
                otherdayStep = pedo.getStep();
            }
            updateTodayView(otherdayStep, otherdaySecond);
        }
    }

    public void updateCalendarBar(Date date) {
        calendarBtn.setText(DateUtil.formatDateString(date));
        if (DateUtil.isToday(date)) {
            todayBtn.setVisibility(View.INVISIBLE);
        } else {
            todayBtn.setVisibility(View.VISIBLE);
        }
    }

    public void updateChart(Date date) {
        SparseIntArray hourStepMap = null;
        // Today's chart uses the in-memory map, which hourly broadcasts keep current. Other days
        // query the detail table on each call.
        if (DateUtil.isToday(date)) {
            hourStepMap = this.hourStepMap;
        } else {
            hourStepMap = PedometerDetailBiz.getInstance()
                    .getHourStepMapByDate(date);
        }
        updateChart(hourStepMap);
    }

    private void updateChart(SparseIntArray hourStepMap) {
        chartFragment.updateChart(hourStepMap);
    }

    /**
     * All values are derived from the step and second counts passed in, while the target label
     * reads the current settings. Callers pass either today's cached counts or a past day's stored
     * counts.
     */
    private void updateTodayView(int todayStep, int todaySecond) {
        setTodayStepKcal(todayStep);
        setTodayStepsTvValue(todayStep);
        setTodayTimesTvValue(todaySecond);
        setTodayTargetTvValue();
        updateTargetPercentView(todayStep, todaySecond);

        setTodayDistance(todayStep);
    }

    private void saveOnlineData() {
        if (L.isDebug) {
            L.d("saveOnlineData: todaySecond=" + todaySecond + ", todayStep="
                    + todayStep + ", hourStepMap size=" + hourStepMap.size());
        }

        // Always writes under the current date, whatever day is on screen, using today's cached
        // counts and hourly map.
        Date date = DateUtil.getCurrentDate();

        // 因为0步无效数据，所以不用更新数据库
        if (todayStep > 0) {
            PedometerBiz.getInstance().saveSportsData(date, todaySecond, todayStep);
            PedometerDetailBiz.getInstance().savePedometerDetail(date, hourStepMap);
        }
    }

    private void setTodayStepsTvValue(int todayStep) {
        // Zero-pads to at least five digits, so 42 shows as "00042". Counts with more than five
        // digits are shown in full.
        todayStepsTv.setText(String.format("%1$05d", todayStep));
    }

    private void setTodayStepKcal(int todayStep) {
        setTodayKcalTvValue(Formula.getCalories(todayStep));
    }

    private void setTodayKcalTvValue(double todayKcal) {
        if (todayKcal == 0) {
            todayKcalTv.setText(getString(R.string.init_num));
        } else {
            // The double-to-int cast drops the fraction before the value is formatted as a float,
            // so 12.7 kcal shows as 12.0. Only an exact 0 shows the placeholder string.
            todayKcalTv.setText(getString(R.string.num_kcal, (float) (int) todayKcal));
        }
    }

    private void setTodayDistance(int todayStep) {
        if (todayStep == 0) {
            todayDistanceTv.setText(getString(R.string.init_num));
        } else {
            // Shown with the km/mi strings, so it is taken in km or miles, not metres or yards.
            float todayDistance = (float) Formula.getDistanceKmOrMile(todayStep);
            setTodayDistanceTvValue(todayDistance);
        }
    }

    private void setTodayDistanceTvValue(float todayDistance) {
        if (SettingConfig.isMetric()) {
            todayDistanceTv.setText(getString(R.string.num_km, todayDistance));
        } else {
            todayDistanceTv.setText(getString(R.string.num_mi, todayDistance));
        }
    }

    private void setTodayTimesTvValue(int second) {
        todayTimesTv.setText(DateUtil.formatTimeFromSecond(second));
    }

    private void setTodayPercentTvValue(double percent) {
        todayPercentTv.setText(getString(R.string.percent_text, percent));
    }

    private void setTodayTargetTvValue() {
        int targetValue = 0;
        String unit = "";
        // There is no default branch, so an unknown target type shows 0 with an empty unit.
        switch (SettingConfig.getTargetType()) {
            case SettingConfig.TARGET_TYPE_CALORIES:
                targetValue = SettingConfig.getTargetKcal();
                unit = getString(R.string.kcal);
                break;
            case SettingConfig.TARGET_TYPE_DISTANCE:
                targetValue = SettingConfig.getTargetDistance();
                if (SettingConfig.isMetric()) {
                    unit = getString(R.string.km);
                } else {
                    unit = getString(R.string.mi);
                }
                break;
            case SettingConfig.TARGET_TYPE_PACE:
                targetValue = SettingConfig.getTargetPace();
                unit = getString(R.string.pace);
                break;
            case SettingConfig.TARGET_TYPE_MINUTE:
                targetValue = SettingConfig.getTargetMinute();
                unit = getString(R.string.minute);
                break;
        }
        todayTargeTv.setText(getString(R.string.today_target, targetValue, unit));
    }

    private void updateTargetPercentView(int todayStep, int todaySecond) {
        // The percent is used as a fraction: 0.456 shows as 45.6 in the text and gives progress 45
        // on a bar whose max is 100, because the cast truncates.
        double percent = Formula.getTargetPercent(todaySecond, todayStep);
        if (L.isDebug) {
            L.d("target percent=" + percent);
        }
        setTodayPercentTvValue(percent * 100);
        todayProgress.setProgress((int) (todayProgress.getMax() * percent));
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        L.c();
        super.onResume();
        // Redraws the summary on every resume, so settings changed on another screen show up. For
        // today, cached nonzero counts are kept.
        updateStepView(selectDate);
        registerParameterReceiver();
    }

    private void registerParameterReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(parameterReceiver, filter);
    }

    private void unregisterParameterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(parameterReceiver);
    }

    private void registerTransparentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED");
        filter.addAction("com.jaltatec.blesports.BROADCAST_HOUR_STEP");
        filter.addAction("BROADCAST_MAIN_PAGE_SHOULD_CHANGE");
        filter.addAction("com.jaltatec.libraray.deviceFound");
        LocalBroadcastManager.getInstance(this).registerReceiver(transparentReceiver, filter);
    }

    private void unregisterTransparentReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transparentReceiver);
    }

    private void changeMainPage() {
        Intent intent = new Intent(this, Pedometer353Activity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and the rest of its task, leaving
        // Pedometer353Activity as the new root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void onHourStepChanged(int[] hourStepArray) {
        // The array index is the hour. Zero and negative entries are dropped, so {0, 0, 30}
        // becomes a map holding only hour 2 with 30 steps.
        SparseIntArray hourStepMap = new SparseIntArray();
        for (int hour = 0; hour < hourStepArray.length; hour++) {
            if (hourStepArray[hour] > 0) {
                hourStepMap.put(hour, hourStepArray[hour]);
            }
        }
        this.hourStepMap = hourStepMap;

        // The chart is redrawn only when today is displayed. Otherwise the new map is just stored
        // for the next time today is shown.
        if (DateUtil.isToday(selectDate)) {
            updateChart(hourStepMap);
        }
    }

    private void onParamterChanged(ParameterVO param) {
        if (L.isDebug) {
            L.d("onParamterChanged: height=" + param.getHeight()
                    + ", weight=" + param.getWeight());
        }
        // Height and weight are only logged. The summary is redrawn from today's cached counts so
        // that the derived distance, calories and percentage use the new settings.
        updateTodayView(todayStep, todaySecond);
    }

    private void onTransparentChanged(TransparentVO trans) {
        if (L.isDebug) {
            L.d("onTransparentChanged: todayStep=" + trans.getTodayStep()
                    + ", todaySecond=" + trans.getTodaySecond());
        }
        todayStep = trans.getTodayStep();
        todaySecond = trans.getTodaySecond();
        if (DateUtil.isToday(selectDate)) {
            updateTodayView(todayStep, todaySecond);
        }
    }

    @Override
    protected void onPause() {
        L.c();
        unregisterParameterReceiver();
        super.onPause();
    }

    @Override
    protected void onStop() {
        L.c();
        // Saving on every stop persists today's counts when the user leaves the screen, not only
        // on exit.
        saveOnlineData();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.c();
        unregisterTransparentReceiver();
        unregisterPhoneReceiver();
        // The service is bound in onCreate only when BLE was already connected, and unbindService
        // throws if nothing is bound, so that exception is swallowed here.
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. Yes runs clean, then finish follows 1000 ms
        // later on the handler, and No only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.popup_title)
                .setMessage(R.string.popup_message)
                .setPositiveButton(R.string.popup_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clean();
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 1000L);
                            }
                        })
                .setNegativeButton(R.string.popup_no, null)
                .show();
    }

    @Override
    protected void swipeToPreviousRecord() {
        doPreviousDay();
    }

    @Override
    protected void swipeToNextRecord() {
        doNextDay();
    }

    private void clean() {
        // The flag is set before disconnecting, so the connection-state change this triggers
        // already sees isExitingApp as true.
        isExitingApp = true;
        BleScanner.getInstance(this, false).stopScan();
        BleSportsApplication.getInstance().cleanUp();
        // bleService may still be null when no device was bound, and in that case only scanning
        // stops and the application cleanup runs.
        if (bleService != null) {
            if (L.isDebug) {
                L.i("clean: disconnecting....");
            }
            bleService.getBleManager().disconnect();
        }
    }

    @Override
    protected void doBluetoothStateOff() {
        L.c();

        finish();

    }

    @Override
    protected void doBluetoothTurningOff() {
        L.c();
    }

    @Override
    protected void doBluetoothStateOn() {
        L.c();

        // Any scan that is still running is stopped before startScan, so a new scan starts once
        // Bluetooth is back on.
        BleScanner.getInstance(this, false).stopScan();
        super.startScan();
    }

    @Override
    protected void doHomeKeyPressed() {
    }

    @Override
    protected void onTodayBtnClicked() {
        doDate(DateUtil.getCurrentDate());
    }

    @Override
    protected void onSyncSucceed() {
        // Reloads the shown day after a sync so that stored rows are read again. For today, a
        // nonzero cached count still takes priority over the row.
        doDate(selectDate);
    }

    @Override
    protected String buildSharedText() {
        // Uses the text currently in the views, so the shared message shows the selected day as
        // formatted on screen.
        return getString(R.string.share_msg_pedometer, calendarBtn.getText(),
                todayTimesTv.getText(), todayStepsTv.getText(),
                todayDistanceTv.getText(), todayKcalTv.getText()
        );
    }

    @Override
    protected void saveTodayOnlineData() {
        saveOnlineData();
    }

    protected void onAppEnterBackgound() {
        L.c();

        // Scanning is stopped in the background only while nothing is connected, and scanIfNeeded
        // restarts it on return under the same condition.
        if (!BleSportsApplication.getInstance().isBleConnected()) {
            BleScanner.getInstance(this, false).stopScan();
        }
    }

    protected void onAppEnterForegound() {
        L.c();

        scanIfNeeded();
    }

    @Override
    protected void onConnectStateChanged(boolean isConnected) {
        super.onConnectStateChanged(isConnected);
        onConnectStateChanged(isConnected, isExitingApp);
    }

    @Override
    protected void onCalendarBtnClicked() {
        Intent intent = new Intent(this, PedometerListActivity.class);
        startActivityForResult(intent, REQ_PEDOMETER_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (L.isDebug) {
            L.d("onActivityResult(): requestCode=%d, resultCode=%d"
                    , requestCode, resultCode);
        }
        // Only a confirmed pick counts. The list screen is expected to return its date in
        // "extra_date" in the compat format that parseCompatDateString reads.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_PEDOMETER_LIST:
                    String compatDate = data
                            .getStringExtra("extra_date");
                    doDate(DateUtil.parseCompatDateString(compatDate));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void connect(String address, String name) {
        startAndBindBleService(address, name);
    }

    @Override
    public void disconnect() {
        disconnectDevice();
    }
}
