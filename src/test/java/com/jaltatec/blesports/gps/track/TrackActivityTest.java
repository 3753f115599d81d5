/*
 * Drives the track screen end to end under Robolectric, against a StandInWatch built from a script
 * file. reset empties the track, lap and triathlon tables and calls
 * LaunchActivityTest.freshStatics before each test. connect launches the app and brings the watch
 * into range, and openTrackScreen reaches TrackActivity through the title drop-down. The tests
 * check what was stored from the watch, and what the maps, grids, lap spinner and heart-rate chart
 * show. They also check how renaming and deleting change the store and the screen, and which head
 * blocks the app writes back to the watch on sync. Time moves only through idle, so work posted to
 * the main looper runs only inside those calls.
 */
package com.jaltatec.blesports.gps.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.LaunchActivityTest;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.LapEntity;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.db.TriathlonEntity;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.blesports.gps.ShadowZoomButtons;
import com.j256.ormlite.table.TableUtils;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.StandInWatch;

/** The MG353N's tracks (a run with laps, a triathlon) read, shown, edited and sent back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class TrackActivityTest {
    /**
     * Start times of the script's two tracks, in the same digit form as a lap's start
     * ("20170305070335"); the store is queried by them through getTrackDataByStartTime, findLap
     * and getTrackIndex.
     */
    private static final String RUN = "20170305070000";
    private static final String TRIATHLON = "20170312080000";
    /**
     * Assigned by connect; sentHead reads the commands recorded on it, so it only works after
     * connect.
     */
    private StandInWatch watch;

    @Before
    public void reset() throws Exception {
        // Emptied before each test so that rows stored by an earlier test cannot satisfy or
        // disturb the lookups and list counts of the next.
        for (Class<?> table : new Class<?>[]{TrackEntity.class, LapEntity.class, TriathlonEntity.class}) {
            TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), table);
        }
        LaunchActivityTest.freshStatics();
    }

    /** The start with the stand-in watch of the script in range and read. */
    private Activity connect(String script) throws Exception {
        watch = StandInWatch.fromScript(script);
        Activity main = LaunchActivityTest.launch(353);
        // The watch comes into range only once the app is running. The ten idle seconds must cover
        // every read, because the first test checks the store right after connect with no further
        // idling.
        watch.comeInRange();
        idle(10);
        return main;
    }

    /** "Track" in the title drop-down. */
    private static TrackActivity openTrackScreen(Activity main) {
        main.findViewById(R.id.title_bar_name).performClick();
        // Robolectric's latest popup is taken to be the drop-down just opened by the title click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LaunchActivityTest.clickItem((ListView) popup.getContentView(), "Track");
        // Robolectric does not start activities from intents by itself, so the intent main started
        // is built into a TrackActivity here; setup drives it through create, start and resume to
        // visible.
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(1);
        return track;
    }

    private static void idle(int seconds) {
        // Runs everything posted to the main looper, including delayed tasks that fall due within
        // the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }


    private static <F extends Fragment> F fragment(Activity screen, Class<F> type) {
        // Matches the exact class, so a subclass of type is not found; the first match wins, and
        // none at all fails the test.
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (f.getClass() == type) return type.cast(f);
        }
        throw new AssertionError(type + " not added");
    }

    /** The values a grid fragment shows under the given key, item by item. */
    private static List<Object> grid(Fragment f, String key) {
        ListAdapter adapter = ((GridView) f.getView()).getAdapter();
        List<Object> values = new ArrayList<>();
        // Each item is cast to a HashMap, and a key missing from an item yields null at that
        // position rather than an error.
        for (int i = 0; i < adapter.getCount(); i++) values.add(((HashMap<?, ?>) adapter.getItem(i)).get(key));
        return values;
    }

    /** The number of points of each line on the (osmdroid) Google map. */
    private static List<Integer> lines(TrackActivity track) {
        List<Integer> sizes = new ArrayList<>();
        for (Overlay o : ((MapView) fragment(track, TrackGoogleMapFragment.class).getView()).getOverlays()) {
            // Only polylines count, in overlay order; markers and other overlays are skipped.
            if (o instanceof Polyline) sizes.add(((Polyline) o).getPoints().size());
        }
        return sizes;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones,
        // and throws NoSuchFieldException for anything else.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Renames the shown track in the edit dialog, or deletes it. */
    private static void edit(TrackActivity track, String name, int button) {
        track.findViewById(R.id.btn_edit).performClick();
        // The dialog's view is cast to EditText, so it must be the name field itself; the name is
        // typed in even when the button pressed is the delete one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        idle(1);
    }

    private static String[] points(String coordinates, int i) {
        // Points are separated by commas and each is "latitude longitude". For example, points(c,
        // 5) on the run gives the sixth point, ["22.505", "113.954"].
        return coordinates.split(",")[i].split(" ");
    }

    @Test
    public void readsTheRunWithItsLapsAndTheTriathlonFromTheWatch() throws Exception {
        connect("stubs/watch/mg353n.watch");

        // No screen is opened: everything read on connecting is checked straight in the store.
        TrackEntity run = TrackBiz.getInstance().getTrackDataByStartTime(RUN);
        assertEquals("Morning run", run.getName());
        assertEquals(100, run.getType());
        assertEquals(1200, run.getMeter());
        assertEquals(10.3, run.getSpeed_avg(), 1e-4);
        assertEquals("118,130,138,145,150,152,", run.getBpm_array());
        // split drops trailing empty strings, so a closing comma would not add a seventh point.
        assertEquals(6, run.getCoordinate_array().split(",").length);
        assertEquals(22.505, Double.parseDouble(points(run.getCoordinate_array(), 5)[0]), 1e-5);
        assertEquals(113.954, Double.parseDouble(points(run.getCoordinate_array(), 5)[1]), 1e-5);
        LapEntity lap1 = LapBiz.getInstance().findLap(RUN, 1), lap2 = LapBiz.getInstance().findLap(RUN, 2);
        // Lap 1 ends at point 3 and lap 2 starts there, so the two laps share that boundary point.
        assertEquals(Arrays.asList(0, 3, 145), Arrays.asList(lap1.getStart_point(), lap1.getEnd_point(), lap1.getHrm_max()));
        assertEquals("20170305070335", lap2.getStart());
        assertEquals(Arrays.asList(3, 6, 143), Arrays.asList(lap2.getStart_point(), lap2.getEnd_point(), lap2.getHrm_avg()));

        // The triathlon: the swim is the track, the cycle and the run its parts, each with its points.
        TrackEntity swim = TrackBiz.getInstance().getTrackDataByStartTime(TRIATHLON);
        assertEquals(TrackConfig.TYPE_TRIATHLON, swim.getType());
        assertEquals("120,138,150,", swim.getBpm_array());
        TriathlonBiz.Triathlon tri = TriathlonBiz.getInstance().findByTrack(swim);
        assertEquals("20170312081020", tri.getCycle().getStart());
        assertEquals(10000, tri.getCycle().getMeter());
        assertEquals(4, tri.getCycle().getCoordinate_array().split(",").length);
        assertEquals("150,162,170,", tri.getRun().getBpm_array());
        assertEquals(22.528, Double.parseDouble(points(tri.getRun().getCoordinate_array(), 2)[0]), 1e-5);

        // The run sits at index 1 and the triathlon at index 2; the sync test expects the
        // triathlon's head in slot 2 for that reason.
        assertEquals(1, BleSportsApplication.getInstance().getCachedDeviceInfo().getTrackIndex(RUN));
        assertEquals(2, BleSportsApplication.getInstance().getCachedDeviceInfo().getTrackIndex(TRIATHLON));
    }

    @Test
    public void showsEachTrackOnBothMapsWithGridsLapsAndChartAndRenamesAndDeletes() throws Exception {
        TrackActivity track = openTrackScreen(connect("stubs/watch/mg353n.watch"));

        // The newest: the triathlon, its three lines, its grid (swim and all) and its heart-rate chart.
        assertEquals("Bay triathlon", text(track, R.id.calendar_btn));
        // One polyline per part; the middle one has four points, the cycle's count from the first
        // test.
        assertEquals(Arrays.asList(3, 4, 3), lines(track));
        TriathlonGridFragment triGrid = fragment(track, TriathlonGridFragment.class);
        assertTrue(triGrid.isVisible());
        // The second item of each column holds metres, and the total column's 12900 is 400 + 10000
        // + 2500.
        assertEquals(Arrays.asList("400", "10000", "2500", "12900"), Arrays.asList(grid(triGrid, "ItemNumSwim").get(1),
                grid(triGrid, "ItemNumCycle").get(1), grid(triGrid, "ItemNumRun").get(1), grid(triGrid, "ItemNumTri").get(1)));
        track.findViewById(R.id.btn_bpm).performClick();
        assertEquals(View.VISIBLE, track.findViewById(R.id.bpmChartView).getVisibility());
        // The chart view is the first child of layout_chart, and its dataset is private, so it is
        // read by reflection; the third series ends with 170, the last of the run's "150,162,170,"
        // readings.
        XYMultipleSeriesDataset bpm = (XYMultipleSeriesDataset) field(((ViewGroup) track.findViewById(R.id.layout_chart)).getChildAt(0), "xyDataset");
        assertEquals(Arrays.asList(3, 4, 3), Arrays.asList(bpm.getSeriesAt(0).getItemCount(), bpm.getSeriesAt(1).getItemCount(), bpm.getSeriesAt(2).getItemCount()));
        assertEquals(170, bpm.getSeriesAt(2).getY(2), 0);
        track.findViewById(R.id.btn_bpm).performClick();

        // The run, picked in the list: its line, its lap grid and spinner; then lap 2.
        track.findViewById(R.id.calendar_btn).performClick();
        // Robolectric does not route results between activities, so the list is built from the
        // started intent and its result is handed back with receiveResult.
        Intent request = shadowOf(track).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(TrackListActivity.class, request).setup().get();
        LaunchActivityTest.clickItem(list.findViewById(R.id.gps_list), "Morning run");
        shadowOf(track).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle(1);
        assertEquals("Morning run", text(track, R.id.calendar_btn));
        assertEquals(Arrays.asList(6), lines(track));
        LapGridFragment lapGrid = fragment(track, LapGridFragment.class);
        assertTrue(lapGrid.isVisible());
        // Pace follows from the speed: 60 / 10.3 ≈ 5.83 minutes per km, shown as "05 : 50"; 1200 m
        // in 7 minutes gives the 10.3 km/h.
        assertEquals(Arrays.asList("00 : 07 : 00", "1200", "95", "05 : 50", "139", "10.3"), grid(lapGrid, "ItemNum"));
        Spinner laps = track.findViewById(R.id.spinner_lap);
        // Three entries for two laps; selection 2 shows lap 2, whose line has 6 - 3 = 3 points,
        // from its start and end points.
        assertEquals(3, laps.getAdapter().getCount());
        laps.setSelection(2);
        idle(1);
        assertEquals(Arrays.asList(3), lines(track));
        // Lap 2 covers half the run, 3:30 and 600 m, at the same pace and speed, with its own
        // average heart rate of 143.
        assertEquals(Arrays.asList("00 : 03 : 30", "600", "48", "05 : 50", "143", "10.3"), grid(lapGrid, "ItemNum"));

        // Grid items: without pace, with max heart rate.
        track.findViewById(R.id.btn_options).performClick();
        request = shadowOf(track).getNextStartedActivity();
        // The extra tells OptionsActivity which item set to offer; a run uses "runningOption".
        assertEquals("runningOption", request.getStringExtra(TrackActivity.EXTRA_OPTION_KEY));
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, request).setup().get();
        LaunchActivityTest.clickItem(options.getListView(), "Pace");
        // Each click toggles an item, so Pace goes off and Max heart rate comes on, as the labels
        // checked below show.
        LaunchActivityTest.clickItem(options.getListView(), "Max heart rate");
        options.findViewById(R.id.btn_ok).performClick();
        shadowOf(track).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        idle(1);
        assertEquals(Arrays.asList("Workout time", "Distance", "Calories", "Avg heart rate", "Max heart rate", "Avg speed"),
                grid(lapGrid, "ItemDesc"));

        // Full screen and back.
        track.findViewById(R.id.full_screen).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, track.findViewById(R.id.map).getLayoutParams().height);
        track.findViewById(R.id.full_screen).performClick();
        // A second click gives the map back a height of 0, its size outside full screen.
        assertEquals(0, track.findViewById(R.id.map).getLayoutParams().height);

        // The Baidu map: the same line in BD-09.
        track.findViewById(R.id.toggle_map_type).performClick();
        idle(1);
        // The fourth map_type entry is the one that brings up TrackBaiduMapFragment, whose view is
        // fetched next.
        LaunchActivityTest.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.gridview_select_map),
                track.getResources().getStringArray(R.array.map_type)[3]);
        idle(1);
        com.baidu.mapapi.map.MapView baidu = (com.baidu.mapapi.map.MapView) fragment(track, TrackBaiduMapFragment.class).getView();
        List<String> drawn = new ArrayList<>();
        for (Object o : (List<?>) field(baidu.getMap(), "overlays")) {
            // Baidu polylines keep their points in a private field, so they are read by reflection
            // and compared as strings.
            if (o instanceof com.baidu.mapapi.map.Polyline) drawn.add(field(o, "points").toString());
        }
        List<LatLng> expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String[] p = points(TrackBiz.getInstance().getTrackDataByStartTime(RUN).getCoordinate_array(), i);
            // Each stored point is converted with MapUtil.gpsToBd09ll, and the single drawn line
            // must equal all six converted points.
            expected.add(MapUtil.gpsToBd09ll(new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1]))));
        }
        assertEquals(Arrays.asList(expected.toString()), drawn);

        // Renamed, then deleted: the triathlon is shown, alone in the list.
        edit(track, "Harbour run", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Harbour run", TrackBiz.getInstance().getTrackDataByStartTime(RUN).getName());
        assertEquals("Harbour run", text(track, R.id.calendar_btn));
        edit(track, "Harbour run", AlertDialog.BUTTON_NEUTRAL);
        // Deleting only sets deleted to 1, which is why the lookup by start time still finds the
        // run; the screen falls back to the triathlon.
        assertEquals(1, TrackBiz.getInstance().getTrackDataByStartTime(RUN).getDeleted());
        assertEquals("Bay triathlon", text(track, R.id.calendar_btn));
        track.findViewById(R.id.calendar_btn).performClick();
        list = Robolectric.buildActivity(TrackListActivity.class, shadowOf(track).getNextStartedActivity()).setup().get();
        // One row remains, so tracks flagged as deleted are left out of the list.
        assertEquals(1, ((ListView) list.findViewById(R.id.gps_list)).getAdapter().getCount());

        // The last one deleted: no data, no line on the map and no grid.
        edit(track, "Bay triathlon", AlertDialog.BUTTON_NEUTRAL);
        // baidu and triGrid are the objects fetched earlier, so these checks show the same map
        // cleared and the same grid hidden.
        assertEquals(track.getString(R.string.no_data), text(track, R.id.calendar_btn));
        assertEquals(0, ((List<?>) field(baidu.getMap(), "overlays")).size());
        assertFalse(triGrid.isVisible());
    }

    /** The head blocks the app wrote (command 14, the track's slot), joined. */
    private byte[] sentHead(int slot) {
        // Data bytes are appended in the order the commands were sent.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int crcPackets = 0;
        for (byte[] c : watch.commands()) {
            if (c[0] != 0x14) continue;
            // Every 0x14 command must name the slot in byte 2 and carry 10 in byte 3.
            assertEquals(slot, c[2]);
            assertEquals(10, c[3]);
            // A byte 4 below 10 marks a data packet whose 15 bytes from offset 5 are kept; any
            // other value counts as a CRC packet. Nine data packets give 9 × 15 = 135 bytes.
            if (c[4] < 10) data.write(c, 5, 15);
            else crcPackets++;
        }
        // Exactly one CRC packet must follow any data, and none may go out when no data did.
        assertEquals(data.size() == 0 ? 0 : 1, crcPackets);
        return data.toByteArray();
    }

    @Test
    public void sendsTheRenamedTrackToItsSlotOnTheWatch() throws Exception {
        TrackActivity track = openTrackScreen(connect("stubs/watch/mg353n.watch"));
        edit(track, "Bay race", AlertDialog.BUTTON_POSITIVE);
        View sync = track.findViewById(R.id.btn_sync);
        // Renaming makes btn_sync visible; after the sync it must be INVISIBLE again.
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        idle(5);

        // Slot 2 is the triathlon's track index; all fields are read little-endian at fixed byte
        // offsets.
        ByteBuffer head = ByteBuffer.wrap(sentHead(2)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(135, head.capacity());
        assertEquals(1489305600, head.getInt(0));
        assertEquals(400, head.getInt(8));
        assertEquals(23, head.getShort(24)); // the average speed as read: 2.3 km/h
        // 16 bytes of UTF-16LE are 8 characters, exactly the length of "Bay race".
        assertEquals("Bay race", new String(head.array(), 64, 16, StandardCharsets.UTF_16LE));
        assertEquals((short) 0x89AB, head.getShort(130));
        assertEquals(View.INVISIBLE, sync.getVisibility());
    }

    @Test
    public void refusesToSendBelowFirmware305() throws Exception {
        TrackActivity track = openTrackScreen(connect("stubs/watch/mg353n-304.watch"));
        edit(track, "Bay race", AlertDialog.BUTTON_POSITIVE);
        track.findViewById(R.id.btn_sync).performClick();
        idle(5);

        assertEquals(track.getString(R.string.toast_need_firmware_305), ShadowToast.getTextOfLatestToast());
        // An empty result also proves that no CRC packet went out, since sentHead allows none when
        // there is no data.
        assertEquals(0, sentHead(2).length);
    }
}
