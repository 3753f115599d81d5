/*
 * Checks the interval and dynamic heart-rate screens and the UV screen against scripted PD199N
 * watches. Each test launches the app for device 199, connects a watch from its script with
 * Screens.connect, builds the screen, and reads its text views and charts through the Screens
 * helpers. The dynamic test also saves an entity directly through HrmDynamicBiz to check chart
 * labels. emptyTables clears both heart-rate tables before each test, so counts and lists reflect
 * only what the current test loads.
 */
package com.jaltatec.blesports;

import static com.jaltatec.blesports.Screens.chart;
import static com.jaltatec.blesports.Screens.chartView;
import static com.jaltatec.blesports.Screens.connect;
import static com.jaltatec.blesports.Screens.day;
import static com.jaltatec.blesports.Screens.idle;
import static com.jaltatec.blesports.Screens.may2024;
import static com.jaltatec.blesports.Screens.pickFromList;
import static com.jaltatec.blesports.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.blesports.hrm.HrmDynamicActivity;
import com.jaltatec.blesports.hrm.HrmDynamicBiz;
import com.jaltatec.blesports.hrm.HrmDynamicListActivity;
import com.jaltatec.blesports.hrm.HrmIntervalActivity;
import com.jaltatec.blesports.hrm.HrmIntervalListActivity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.uv.UvActivity;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.utils.DateUtil;
import com.j256.ormlite.table.TableUtils;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StandInWatch;

/**
 * Interval and dynamic heart rate and UV from the stand-in PD199N on firmware 2.4.15, 3.x
 * and 4.x (stubs/watch/pd199n-interval.watch, pd199n-dynamic.watch, pd199n-uv.watch).
 */
@RunWith(RobolectricTestRunner.class)
public class HrmUvTest {
    /**
     * Used only to resolve the expected advice strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyTables() throws Exception {
        // Both tables are emptied through DatabaseHelper's connection source before any screen
        // reads them.
        TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), HrmIntervalEntity.class);
        TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), HrmDynamicEntity.class);
    }

    @Test
    public void intervalScreenShowsRecordsListAndLiveMeasurement() throws Exception {
        // The launch comes before connect, so the app is running when the scripted watch is
        // brought up.
        LaunchActivityTest.launch(199);
        StandInWatch watch = connect("stubs/watch/pd199n-interval.watch");
        Activity screen = Robolectric.buildActivity(HrmIntervalActivity.class).setup().get();
        // The screen opens on the record of may2024(2).
        assertEquals(DateUtil.formatDateString(may2024(2)), text(screen, R.id.calendar_btn));
        // That record has 2 samples, shown as 120 and 100 with an average of 110, which is (100 +
        // 120) / 2.
        assertEquals(Arrays.asList("2", "120", "100", "110"), Arrays.asList(text(screen, R.id.tv_count_value),
                text(screen, R.id.tv_step_value), text(screen, R.id.tv_min_value), text(screen, R.id.tv_average_value)));
        // The second chart point, at index 1, holds the 120 sample.
        assertEquals(120, chart(screen, R.id.fragment_hrm_interval_chart).getY(1), 0);

        // Choosing a record from the list screen switches the screen to may2024(1), with 3
        // samples, 90, 70 and an average of 80.
        pickFromList(screen, HrmIntervalListActivity.class, R.id.hrm_interval_list, 2, 1);
        assertEquals(DateUtil.formatDateString(may2024(1)), text(screen, R.id.calendar_btn));
        assertEquals(Arrays.asList("3", "90", "70", "80"), Arrays.asList(text(screen, R.id.tv_count_value),
                text(screen, R.id.tv_step_value), text(screen, R.id.tv_min_value), text(screen, R.id.tv_average_value)));

        // The watch answers the start with 72 and 75 bpm.
        View start = screen.findViewById(R.id.start_btn);
        // Start sends a command whose first bytes are 1, 2, 1; of the two answers, 72 and 75, the
        // screen keeps the last.
        start.performClick();
        idle();
        assertArrayEquals(new byte[]{1, 2, 1}, lastCommand(watch));
        assertEquals("75", text(screen, R.id.tv_bpm_value));
        // A second click sends 1, 2, 3 and resets the value to "--".
        start.performClick();
        idle();
        assertArrayEquals(new byte[]{1, 2, 3}, lastCommand(watch));
        assertEquals("--", text(screen, R.id.tv_bpm_value));
    }

    /**
     * Returns the first three bytes of the last command written to the watch; copyOf pads a
     * shorter command with zeros.
     */
    private static byte[] lastCommand(StandInWatch watch) {
        List<byte[]> commands = watch.commands();
        return Arrays.copyOf(commands.get(commands.size() - 1), 3);
    }

    @Test
    public void dynamicScreenShowsStatsZonesAndList() throws Exception {
        // Aged 30: the maximum heart rate is 187, so 80, 100, 130 and 170 fall in the four zones.
        SettingConfig.saveBirthday(DateUtil.formatCompatDateString(DateUtil.addDay(day(0), -365 * 30 - 10)));
        LaunchActivityTest.launch(199);
        connect("stubs/watch/pd199n-dynamic.watch");
        Activity screen = Robolectric.buildActivity(HrmDynamicActivity.class).setup().get();
        // 5 minutes, 600 steps, 52 kcal, average 122 bpm, 120 steps a minute, 300 m.
        assertEquals(Arrays.asList("00 : 05", "600", "52", "122", "120", "300"), Arrays.asList(
                text(screen, R.id.tv_time_value), text(screen, R.id.tv_step_value), text(screen, R.id.tv_kcal_value),
                text(screen, R.id.tv_average_value), text(screen, R.id.tv_frequency_value), text(screen, R.id.tv_distance_value)));
        // Five seconds a sample.
        assertEquals(Arrays.asList("00 : 01", "00 : 01", "00 : 02", "00 : 01"), Arrays.asList(
                text(screen, R.id.tv_warmup_time), text(screen, R.id.tv_weightloss_time),
                text(screen, R.id.tv_aerobic_time), text(screen, R.id.tv_athletic_time)));
        // Five minutes at one sample every five seconds gives 300 / 5 = 60 chart points.
        assertEquals(60, chart(screen, R.id.fragment_hrm_dynamic_chart).getItemCount());

        // The second record picked from the list has 6 samples and an average of 90.
        pickFromList(screen, HrmDynamicListActivity.class, R.id.hrm_dynamic_list, 2, 1);
        assertEquals("00 : 02", text(screen, R.id.tv_time_value));
        assertEquals("90", text(screen, R.id.tv_average_value));
        assertEquals(6, chart(screen, R.id.fragment_hrm_dynamic_chart).getItemCount());

        // A record that holds a dropout (0), as a synced one may: the sample after it keeps its time.
        HrmDynamicEntity synced = new HrmDynamicEntity();
        // The record starts 10 hours after may2024(3), which the label check below reads as
        // 10:00:00.
        synced.setStart(DateUtil.formatCompatDateTimeString(new Date(may2024(3).getTime() + 10 * 3600 * 1000)));
        synced.setBpm_array("90,0,90");
        synced.setCount(3);
        HrmDynamicBiz.getInstance().saveHrmData(synced);
        // The screen is rebuilt so it reads the database again and shows the new record.
        screen = Robolectric.buildActivity(HrmDynamicActivity.class).setup().get();
        // The renderer sits in a private field of GraphicalView, so it is reached by reflection.
        Field renderer = GraphicalView.class.getDeclaredField("xyRenderer");
        renderer.setAccessible(true);
        XYMultipleSeriesRenderer labels = (XYMultipleSeriesRenderer) renderer.get(chartView(screen, R.id.fragment_hrm_dynamic_chart));
        // Sample index 2 falls 2 × 5 = 10 seconds after the start, giving 10:00:10 even though the
        // sample before it is the dropout 0.
        assertEquals("10:00:10", labels.getXTextLabels(2, 2).get(2.0));
    }

    @Test
    public void uvScreenShowsLevelAndAdviceOfTheWatchValue() throws Exception {
        LaunchActivityTest.launch(199);
        StandInWatch watch = connect("stubs/watch/pd199n-uv.watch");
        Activity screen = Robolectric.buildActivity(UvActivity.class).setup().get();
        // Idling lets the UV value from the watch script reach the screen.
        idle();
        // The watch's UV index 2 is shown with 60 and the trace advice.
        assertEquals("2", text(screen, R.id.uv_value));
        assertEquals("60", text(screen, R.id.hurt_time_value));
        assertEquals(app.getString(R.string.uv_suggestion_trace), text(screen, R.id.uv_suggestion));

        // The transparent data: flags (byte 5), steps, seconds, then the UV index 9.
        watch.notify(NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID, "0000000000010000000088130000b80b00000900");
        // After the notification, index 9 is shown with 15 and the overdose advice.
        idle();
        assertEquals("9", text(screen, R.id.uv_value));
        assertEquals("15", text(screen, R.id.hurt_time_value));
        assertEquals(app.getString(R.string.uv_suggestion_overdose), text(screen, R.id.uv_suggestion));
    }
}
