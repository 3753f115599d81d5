package com.jaltatec.blesports;

import static com.jaltatec.blesports.Screens.chart;
import static com.jaltatec.blesports.Screens.day;
import static com.jaltatec.blesports.Screens.deliver;
import static com.jaltatec.blesports.Screens.le;
import static com.jaltatec.blesports.Screens.pickFromList;
import static com.jaltatec.blesports.Screens.text;
import static com.jaltatec.blesports.Screens.transparent;
import static com.jaltatec.blesports.Screens.watchTime;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.blesports.db.HrmIntervalEntity;
import com.jaltatec.blesports.hrm.BleHrmOperation;
import com.jaltatec.blesports.hrm.HrmDynamicActivity;
import com.jaltatec.blesports.hrm.HrmDynamicListActivity;
import com.jaltatec.blesports.hrm.HrmIntervalActivity;
import com.jaltatec.blesports.hrm.HrmIntervalListActivity;
import com.jaltatec.blesports.hrm.OnDynamicHrmMassDataListener;
import com.jaltatec.blesports.hrm.OnHrmIntervalMassDataListener;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.uv.UvActivity;
import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.utils.DateUtil;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Issue 7: interval and dynamic heart rate and UV from a 199 watch. */
@RunWith(RobolectricTestRunner.class)
public class HrmUvTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyTables() throws Exception {
        TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), HrmIntervalEntity.class);
        TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), HrmDynamicEntity.class);
    }

    /** A history transfer: 7 header packets (one record each), then the records' samples in order. */
    private static byte[] history(byte[][] headers, byte[]... samples) {
        int length = 7 * 16;
        for (byte[] s : samples) length += s.length;
        byte[] all = new byte[(length + 15) / 16 * 16];
        int offset = 7 * 16;
        for (int i = 0; i < headers.length; i++) {
            System.arraycopy(headers[i], 0, all, i * 16, 16);
            System.arraycopy(samples[i], 0, all, offset, samples[i].length);
            offset += samples[i].length;
        }
        return all;
    }

    /** Interval record: header (start, count, magic 0x9012) and hour/minute/bpm entries. */
    private static byte[] intervalHeader(Date start, int count) {
        byte[] h = new byte[16];
        le(h, 0, watchTime(start), 4);
        le(h, 4, count, 2);
        le(h, 6, 0x9012, 2);
        return h;
    }

    private static byte[] intervalSamples(int hour, int... bpms) {
        byte[] s = new byte[4 * bpms.length];
        for (int i = 0; i < bpms.length; i++) {
            s[4 * i] = (byte) hour;
            s[4 * i + 1] = (byte) (10 * i);
            s[4 * i + 2] = (byte) bpms[i];
        }
        return s;
    }

    /** Dynamic record: header (start, minutes, steps, count, magic 0x56789012) and one byte per sample. */
    private static byte[] dynamicHeader(Date start, int minute, int step, int count) {
        byte[] h = new byte[16];
        le(h, 0, watchTime(start), 4);
        le(h, 4, minute, 2);
        le(h, 6, step, 2);
        le(h, 10, count, 2);
        le(h, 12, 0x56789012, 4);
        return h;
    }

    private static byte[] dynamicSamples(int... countBpm) {
        byte[] s = new byte[0];
        for (int i = 0; i < countBpm.length; i += 2) {
            int n = s.length;
            s = Arrays.copyOf(s, n + countBpm[i]);
            Arrays.fill(s, n, s.length, (byte) countBpm[i + 1]);
        }
        return s;
    }

    // TODO(watch): with firmware 2.4.15 the stand-in watch sends this history for (1,2,0x22,0), and
    // the writes and BPM go through it.
    @Test
    public void intervalScreenShowsRecordsListAndLiveMeasurement() throws Exception {
        deliver(new OnHrmIntervalMassDataListener(), history(
                new byte[][]{intervalHeader(day(-2), 3), intervalHeader(day(-1), 2)},
                intervalSamples(8, 70, 90, 80), intervalSamples(9, 100, 120)));
        LaunchActivityTest.launch(199);
        Activity screen = Robolectric.buildActivity(HrmIntervalActivity.class).setup().get();
        assertEquals(DateUtil.formatDateString(day(-1)), text(screen, R.id.calendar_btn));
        assertEquals(Arrays.asList("2", "120", "100", "110"), Arrays.asList(text(screen, R.id.tv_count_value),
                text(screen, R.id.tv_step_value), text(screen, R.id.tv_min_value), text(screen, R.id.tv_average_value)));
        assertEquals(120, chart(screen, R.id.fragment_hrm_interval_chart).getY(1), 0);

        pickFromList(screen, HrmIntervalListActivity.class, R.id.hrm_interval_list, 2, 1);
        assertEquals(DateUtil.formatDateString(day(-2)), text(screen, R.id.calendar_btn));
        assertEquals(Arrays.asList("3", "90", "70", "80"), Arrays.asList(text(screen, R.id.tv_count_value),
                text(screen, R.id.tv_step_value), text(screen, R.id.tv_min_value), text(screen, R.id.tv_average_value)));

        final List<byte[]> written = new ArrayList<>();
        BleSportsApplication.getInstance().setBleConnected(true);
        BleHrmOperation hrm = new BleHrmOperation(app, new BleGoogleManager(app, false) {
            @Override
            public boolean writeCharacristic(byte[] data, UUID service, UUID characteristic) {
                written.add(Arrays.copyOf(data, 3));
                return true;
            }
        });
        View start = screen.findViewById(R.id.start_btn);
        start.performClick();
        assertArrayEquals(new byte[]{1, 2, 1}, written.get(0));
        hrm.onNotifyBpm(new byte[]{0, 75});
        ShadowLooper.idleMainLooper();
        assertEquals("75", text(screen, R.id.tv_bpm_value));
        start.performClick();
        assertArrayEquals(new byte[]{1, 2, 3}, written.get(1));
        assertEquals("--", text(screen, R.id.tv_bpm_value));
    }

    // TODO(watch): with firmware 3.x the stand-in watch sends this history for (1,2,0x21,0).
    @Test
    public void dynamicScreenShowsStatsZonesAndList() throws Exception {
        // Aged 30: the maximum heart rate is 187, so 80, 100, 130 and 170 fall in the four zones.
        SettingConfig.saveBirthday(DateUtil.formatCompatDateString(DateUtil.addDay(day(0), -365 * 30 - 10)));
        deliver(new OnDynamicHrmMassDataListener(), history(
                new byte[][]{dynamicHeader(new Date(day(-2).getTime() + 36000000), 2, 100, 6),
                        dynamicHeader(new Date(day(-1).getTime() + 36000000), 5, 600, 60)},
                dynamicSamples(6, 90), dynamicSamples(12, 80, 12, 100, 24, 130, 12, 170)));
        LaunchActivityTest.launch(199);
        Activity screen = Robolectric.buildActivity(HrmDynamicActivity.class).setup().get();
        // 5 minutes, 600 steps, 52 kcal, average 122 bpm, 120 steps a minute, 300 m.
        assertEquals(Arrays.asList("00 : 05", "600", "52", "122", "120", "300"), Arrays.asList(
                text(screen, R.id.tv_time_value), text(screen, R.id.tv_step_value), text(screen, R.id.tv_kcal_value),
                text(screen, R.id.tv_average_value), text(screen, R.id.tv_frequency_value), text(screen, R.id.tv_distance_value)));
        // Five seconds a sample.
        assertEquals(Arrays.asList("00 : 01", "00 : 01", "00 : 02", "00 : 01"), Arrays.asList(
                text(screen, R.id.tv_warmup_time), text(screen, R.id.tv_weightloss_time),
                text(screen, R.id.tv_aerobic_time), text(screen, R.id.tv_athletic_time)));
        assertEquals(60, chart(screen, R.id.fragment_hrm_dynamic_chart).getItemCount());

        pickFromList(screen, HrmDynamicListActivity.class, R.id.hrm_dynamic_list, 2, 1);
        assertEquals("00 : 02", text(screen, R.id.tv_time_value));
        assertEquals("90", text(screen, R.id.tv_average_value));
        assertEquals(6, chart(screen, R.id.fragment_hrm_dynamic_chart).getItemCount());
    }

    // TODO(watch): with firmware 4.x the stand-in watch notifies this transparent data.
    @Test
    public void uvScreenShowsLevelAndAdviceOfTheWatchValue() throws Exception {
        LaunchActivityTest.launch(199);
        Activity screen = Robolectric.buildActivity(UvActivity.class).setup().get();
        BlePedoOperation pedo = new BlePedoOperation(app, null);

        pedo.onNotifyTransparentData(transparent(0, 0, 0, 2));
        ShadowLooper.idleMainLooper();
        assertEquals("2", text(screen, R.id.uv_value));
        assertEquals("60", text(screen, R.id.hurt_time_value));
        assertEquals(app.getString(R.string.uv_suggestion_trace), text(screen, R.id.uv_suggestion));

        pedo.onNotifyTransparentData(transparent(0, 0, 0, 9));
        ShadowLooper.idleMainLooper();
        assertEquals("9", text(screen, R.id.uv_value));
        assertEquals("15", text(screen, R.id.hurt_time_value));
        assertEquals(app.getString(R.string.uv_suggestion_overdose), text(screen, R.id.uv_suggestion));
    }
}
