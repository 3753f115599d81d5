/*
 * Checks the pedometer and sleep screens of device 199 against the records and live values in the
 * watch file. The pedometer test covers live totals, the hour chart, a day picked from the list,
 * and the row saved when the main screen stops. The sleep test picks two nights and compares their
 * phase times and a chart bar. A third test checks that share sends a PNG of the screen to the
 * share sheet. emptyTables runs before each test, so each one starts with no pedometer or sleep
 * rows in these four tables.
 */
package com.jaltatec.blesports;

import static com.jaltatec.blesports.Screens.chart;
import static com.jaltatec.blesports.Screens.connect;
import static com.jaltatec.blesports.Screens.day;
import static com.jaltatec.blesports.Screens.idle;
import static com.jaltatec.blesports.Screens.may2024;
import static com.jaltatec.blesports.Screens.pickFromList;
import static com.jaltatec.blesports.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.PedometerDetailEntity;
import com.jaltatec.blesports.db.PedometerEntity;
import com.jaltatec.blesports.db.SleepDetailEntity;
import com.jaltatec.blesports.db.SleepEntity;
import com.jaltatec.blesports.pedometer.PedometerBiz;
import com.jaltatec.blesports.pedometer.PedometerListActivity;
import com.jaltatec.blesports.sleep.SleepActivity;
import com.jaltatec.blesports.sleep.SleepListActivity;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.utils.DateUtil;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import standin.StandInWatch;

/**
 * The pedometer and sleep screens from the records and live values of the stand-in PD199N
 * (stubs/watch/pd199n-data.watch), and share.
 */
@RunWith(RobolectricTestRunner.class)
public class PedometerSleepTest {

    @Before
    public void emptyTables() throws Exception {
        // Each of the four entity tables is cleared through the shared DatabaseHelper connection.
        // This keeps rows from an earlier test out of the lists and totals.
        for (Class<?> c : new Class<?>[]{PedometerEntity.class, PedometerDetailEntity.class, SleepEntity.class, SleepDetailEntity.class}) {
            TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), c);
        }
    }

    @Test
    public void pedometerShowsTodayLiveTheHourChartAndAPickedDay() throws Exception {
        Activity main = LaunchActivityTest.launch(199);
        StandInWatch watch = connect("stubs/watch/pd199n.watch");
        // Live: 5000 steps in 50 minutes; stride 50 cm, 180 cm, 70 kg, target 10000 steps.
        assertEquals("05000", text(main, R.id.tv_total_step_num));
        assertEquals("00 : 50 : 00", text(main, R.id.tv_total_time_num));
        // The distance follows from the stride: 5000 steps × 50 cm = 250000 cm = 2.50 km. Against
        // the 10000-step target, 5000 steps gives the 50% text and a progress of 50.
        assertEquals("2.50 km", text(main, R.id.tv_total_distance_num));
        assertEquals("435 kcal", text(main, R.id.tv_total_kcal_num));
        assertEquals("50%", text(main, R.id.tv_percent_text));
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.tv_percent)).getProgress());
        // getY reads a chart bar by index. The live day has 2500 at bar 8 and 600 at bar 9.
        assertEquals(2500, chart(main, R.id.fragment_pedometer_chart).getY(8), 0);
        assertEquals(600, chart(main, R.id.fragment_pedometer_chart).getY(9), 0);

        // After the pick, the date button, the step total and the chart must all switch to
        // may2024(1).
        pickFromList(main, PedometerListActivity.class, R.id.pedometer_list, 2, 1);
        assertEquals(DateUtil.formatDateString(may2024(1)), text(main, R.id.calendar_btn));
        assertEquals("03000", text(main, R.id.tv_total_step_num));
        assertEquals(2000, chart(main, R.id.fragment_pedometer_chart).getY(10), 0);
        // a live value leaves the picked day on screen
        watch.notify(NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID, "0000000000010000000088130000b80b00000000");
        // Idling lets the app handle the live notification before the total is read. The total
        // must still be 3000, so the live value does not replace the picked day.
        idle();
        assertEquals("03000", text(main, R.id.tv_total_step_num));

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        PedometerEntity today = PedometerBiz.getInstance().getPedometerDataByDate(day(0));
        assertEquals(5000, today.getStep());
        // onStop saves today's live values, not the picked day. That is 5000 steps and 3000
        // seconds, the 50 minutes shown as 00 : 50 : 00 (50 × 60 = 3000).
        assertEquals(3000, today.getSecond());
    }

    @Test
    public void sleepShowsEachNightPickedFromTheList() throws Exception {
        LaunchActivityTest.launch(199);
        connect("stubs/watch/pd199n.watch");
        // The sleep screen is built directly after launch and connect have prepared the app and
        // the watch.
        Activity sleep = Robolectric.buildActivity(SleepActivity.class).setup().get();
        // The night to 2024-05-02 07:00.
        pickFromList(sleep, SleepListActivity.class, R.id.sleep_list, 2, 0);
        // The three phases add up to the total: 1:20 + 4:10 + 2:30 = 80 + 250 + 150 = 480 minutes
        // = 08 : 00 : 00.
        assertEquals("08 : 00 : 00", text(sleep, R.id.total_sleep_num));
        assertEquals("01 : 20 : 00", text(sleep, R.id.good_sleep_num));
        assertEquals("04 : 10 : 00", text(sleep, R.id.bad_sleep_num));
        assertEquals("02 : 30 : 00", text(sleep, R.id.awake_num));
        // The chart runs from 20:00, so 00:00 is its fifth bar, a tenth of the count high.
        assertEquals(4, chart(sleep, R.id.fragment_sleep_chart).getY(4), 0);

        // The second night also totals 480 minutes (160 + 200 + 120). Its bar 3 is the 23:00 bar,
        // counting from the 20:00 start.
        pickFromList(sleep, SleepListActivity.class, R.id.sleep_list, 2, 1);
        assertEquals("08 : 00 : 00", text(sleep, R.id.total_sleep_num));
        assertEquals("02 : 40 : 00", text(sleep, R.id.good_sleep_num));
        assertEquals("03 : 20 : 00", text(sleep, R.id.bad_sleep_num));
        assertEquals("02 : 00 : 00", text(sleep, R.id.awake_num));
        assertEquals(3, chart(sleep, R.id.fragment_sleep_chart).getY(3), 0);
    }

    @Test
    public void shareHandsAPngOfTheScreenToTheShareSheet() throws Exception {
        Activity main = LaunchActivityTest.launch(199);
        // No watch is connected here; share works from the screen alone.
        main.findViewById(R.id.ib_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND intent. Its stream Uri points to a file on disk, which
        // the test reads directly.
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("IMG_Smart-iMovement.png", png.getName());
        // The first four bytes must be the start of the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
    }
}
