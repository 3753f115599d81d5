package com.jaltatec.blesports;

import static com.jaltatec.blesports.Screens.chart;
import static com.jaltatec.blesports.Screens.concat;
import static com.jaltatec.blesports.Screens.day;
import static com.jaltatec.blesports.Screens.deliver;
import static com.jaltatec.blesports.Screens.le;
import static com.jaltatec.blesports.Screens.pickFromList;
import static com.jaltatec.blesports.Screens.text;
import static com.jaltatec.blesports.Screens.transparent;
import static com.jaltatec.blesports.Screens.watchTime;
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
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.blesports.pedometer.OnHourStepMassDataListener;
import com.jaltatec.blesports.pedometer.OnOfflineMassDataListener;
import com.jaltatec.blesports.pedometer.PedometerBiz;
import com.jaltatec.blesports.pedometer.PedometerListActivity;
import com.jaltatec.blesports.sleep.SleepActivity;
import com.jaltatec.blesports.sleep.SleepListActivity;
import com.jaltatec.library.utils.DateUtil;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

/** Issue 5: the pedometer and sleep screens from a 199 watch's records and live values, and share. */
@RunWith(RobolectricTestRunner.class)
public class PedometerSleepTest {
    private static final int MAGIC_PEDOMETER = 878082192;
    private static final int MAGIC_SLEEP = 1164413185;

    @Before
    public void emptyTables() throws Exception {
        for (Class<?> c : new Class<?>[]{PedometerEntity.class, PedometerDetailEntity.class, SleepEntity.class, SleepDetailEntity.class}) {
            TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), c);
        }
    }

    /** One 64-byte offline record: start, seconds (or end), steps (or two minute counts), 24 hour counts, magic. */
    private static byte[] record(long start, long second, long steps, int magic, int... hourCounts) {
        byte[] r = new byte[64];
        le(r, 0, start, 4);
        le(r, 4, second, 4);
        le(r, 8, steps, 4);
        for (int i = 0; i < hourCounts.length; i += 2) {
            le(r, 12 + 2 * hourCounts[i], hourCounts[i + 1], 2);
        }
        le(r, 60, magic, 4);
        return r;
    }

    private static byte[] sleep(Date start, int deepMinute, int lightMinute, int... hourCounts) {
        long s = watchTime(start);
        return record(s, s + 8 * 3600, deepMinute | (lightMinute << 16), MAGIC_SLEEP, hourCounts);
    }

    // TODO(watch): the stand-in watch's script sends these records, transparent data and hour steps.
    @Test
    public void pedometerShowsTodayLiveTheHourChartAndAPickedDay() throws Exception {
        deliver(new OnOfflineMassDataListener(), concat(
                record(watchTime(day(-1)), 1800, 3000, MAGIC_PEDOMETER, 9, 1000, 10, 2000),
                record(watchTime(day(0)), 2400, 4000, MAGIC_PEDOMETER, 7, 1500, 8, 2500)));
        Activity main = LaunchActivityTest.launch(199);
        assertEquals("04000", text(main, R.id.tv_total_step_num));
        assertEquals(2500, chart(main, R.id.fragment_pedometer_chart).getY(8), 0);

        // Live: 5000 steps in 50 minutes; stride 50 cm, 180 cm, 70 kg, target 10000 steps.
        new BlePedoOperation(RuntimeEnvironment.getApplication(), null).onNotifyTransparentData(transparent(1, 5000, 3000, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("05000", text(main, R.id.tv_total_step_num));
        assertEquals("00 : 50 : 00", text(main, R.id.tv_total_time_num));
        assertEquals("2.50 km", text(main, R.id.tv_total_distance_num));
        assertEquals("435 kcal", text(main, R.id.tv_total_kcal_num));
        assertEquals("50%", text(main, R.id.tv_percent_text));
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.tv_percent)).getProgress());
        deliver(new OnHourStepMassDataListener(), record(0, 0, 0, 0, 7, 1500, 8, 2500, 9, 600));
        ShadowLooper.idleMainLooper();
        assertEquals(600, chart(main, R.id.fragment_pedometer_chart).getY(9), 0);

        pickFromList(main, PedometerListActivity.class, R.id.pedometer_list, 2, 1);
        assertEquals(DateUtil.formatDateString(day(-1)), text(main, R.id.calendar_btn));
        assertEquals("03000", text(main, R.id.tv_total_step_num));
        assertEquals(2000, chart(main, R.id.fragment_pedometer_chart).getY(10), 0);

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        PedometerEntity today = PedometerBiz.getInstance().getPedometerDataByDate(day(0));
        assertEquals(5000, today.getStep());
        assertEquals(3000, today.getSecond());
    }

    // TODO(watch): the stand-in watch's script sends these sleep records.
    @Test
    public void sleepShowsLastNightAndANightPickedFromTheList() throws Exception {
        // Nights from 22:30 two days ago and from 23:00 yesterday, 8 hours each.
        deliver(new OnOfflineMassDataListener(), concat(
                sleep(new Date(day(-1).getTime() - 90 * 60000), 120, 200, 23, 30, 3, 50),
                sleep(new Date(day(0).getTime() - 60 * 60000), 150, 250, 0, 40, 4, 20)));
        LaunchActivityTest.launch(199);
        Activity sleep = Robolectric.buildActivity(SleepActivity.class).setup().get();
        assertEquals("08 : 00 : 00", text(sleep, R.id.total_sleep_num));
        assertEquals("01 : 20 : 00", text(sleep, R.id.good_sleep_num));
        assertEquals("04 : 10 : 00", text(sleep, R.id.bad_sleep_num));
        assertEquals("02 : 30 : 00", text(sleep, R.id.awake_num));
        // The chart runs from 20:00, so 00:00 is its fifth bar, a tenth of the count high.
        assertEquals(4, chart(sleep, R.id.fragment_sleep_chart).getY(4), 0);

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
        main.findViewById(R.id.ib_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("IMG_Smart-iMovement.png", png.getName());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
    }
}
