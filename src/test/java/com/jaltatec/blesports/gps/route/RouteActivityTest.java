/*
 * Drives the route screen end to end under Robolectric against a local sync server. Each test
 * clears the route table and statics, starts the server on a free port with a temporary folder,
 * and points the app at it through the sync.server property. It then launches the app as a 353
 * watch, lets the MG353N script sync, and opens the screen with a chosen map type. Routes are
 * planned by tapping the map and picking start, via or end in the popup, while naming, saving and
 * deleting go through one alert dialog. Work on other threads is awaited by polling while pumping
 * the main looper; results are checked through RouteBiz, the drawn overlays, the elevation chart
 * and the watch's recorded commands.
 */
package com.jaltatec.blesports.gps.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.LaunchActivityTest;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.blesports.gps.ShadowZoomButtons;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.HttpUtil;
import com.jaltatec.library.utils.zhy.SPUtils;
import com.j256.ormlite.table.TableUtils;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.SyncServer;
import standin.StandInWatch;

/** Routes of a 353 watch read, planned (custom and automatic), saved, their elevation, sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class RouteActivityTest {
    /**
     * A fresh temporary folder per test is handed to the server, so its files do not carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SyncServer server;
    private StandInWatch watch;

    @Before
    public void setUp() throws Exception {
        TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), RouteEntity.class);
        LaunchActivityTest.freshStatics();
        // Port 0 lets the server take any free port; the port it got goes into sync.server, which
        // the elevation test also reads back.
        server = new SyncServer(0, tmp.getRoot());
        System.setProperty("sync.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        // Stopping the server and clearing the property keep a later test from reaching this
        // test's server.
        server.stop();
        System.clearProperty("sync.server");
    }

    /** The start with the MG353N stand-in (one route) synced, then "Route" in the title drop-down. */
    private RouteActivity openRouteScreen(int mapType) throws Exception {
        watch = StandInWatch.fromScript("stubs/watch/mg353n.watch");
        Activity main = LaunchActivityTest.launch(353);
        watch.comeInRange();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The map type is stored before the screen opens, so the screen starts with it: 0 gives
        // the osmdroid Google map and 3 the Baidu map, as the casts in the tests show.
        SPUtils.put(main, "routeMapType", mapType);
        main.findViewById(R.id.title_bar_name).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LaunchActivityTest.clickItem((ListView) popup.getContentView(), "Route");
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return route;
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The app's AsyncTasks and bolts tasks run on other threads: runs the main looper until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 rounds of 20 ms, about ten seconds, idling the main looper each round so
        // callbacks posted back from worker threads run; if done still fails, the assertion fails
        // the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void setOnline(Context context, boolean online) {
        // Online is a connected Wi-Fi NetworkInfo; offline clears the active network, so the app
        // sees no connection at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Taps the map at (x, y) and picks the popup's entry (start, via or end). */
    private static void tapAs(RouteActivity route, float x, float y, int entry) {
        // The popup entry is clicked straight after the tap, which relies on tap idling long
        // enough for the popup to show.
        tap(route, x, y);
        route.findViewById(entry).performClick();
    }

    /**
     * Taps the end of an automatic route and picks "end", online only while the search starts (a
     * map drawn online would fetch tiles); waits for the search's answer.
     */
    private static void tapAutoEnd(RouteActivity route, float x, float y) throws Exception {
        tap(route, x, y);
        setOnline(route, true);
        route.findViewById(R.id.as_destination).performClick();
        setOnline(route, false);
        // The search shows a dialog, so its answer has arrived once the latest dialog is no longer
        // showing.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void tap(RouteActivity route, float x, float y) {
        View map = route.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout lets GestureDetector confirm the single tap that
        // opens the map popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Google map around Hong Kong: taps four points (start, two vias, end) in custom mode; their GPS positions. */
    private static List<GeoPoint> tapCustomRoute(RouteActivity route) {
        MapView map = route.findViewById(R.id.map);
        map.getController().setZoom(14);
        map.getController().setCenter(new GeoPoint(22.30, 114.15));
        // Zoom and centre are fixed first so the taps fall on known positions; the toggle switches
        // planning to custom before any tap.
        route.findViewById(R.id.toggle_route_plan_mode).performClick();
        float w = map.getWidth(), h = map.getHeight();
        float[][] taps = {{w / 4, h / 4}, {w / 2, h / 4}, {w / 2, h / 2}, {3 * w / 4, h / 2}};
        int[] entries = {R.id.as_start, R.id.as_via, R.id.as_via, R.id.as_destination};
        List<GeoPoint> gps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each position is taken from the projection before its tap and converted from the
            // displayed GCJ-02 back to GPS, so the saved coordinates can be compared within 1e-5.
            gps.add(MapUtil.gcj02ToGps((GeoPoint) map.getProjection().fromPixels((int) taps[i][0], (int) taps[i][1])));
            tapAs(route, taps[i][0], taps[i][1], entries[i]);
        }
        return gps;
    }

    /** Save (or, for a shown route, edit) with this name in the dialog, then the dialog's button. */
    private static void nameAndPress(RouteActivity route, String name, int button) {
        // The edit button opens the naming dialog, whose view is the EditText. POSITIVE saves or
        // renames, and NEUTRAL deletes a shown route, as the tests show.
        route.findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        idle();
    }

    /** Saves the planned route; waits for the elevation the save asks the server for. */
    private static RouteEntity save(RouteActivity route, String name) throws Exception {
        nameAndPress(route, name, AlertDialog.BUTTON_POSITIVE);
        await(() -> {
            RouteEntity e = RouteBiz.getInstance().getRouteDataByName(name);
            // The entity exists before its elevation arrives, so waiting on the name alone could
            // return a route whose altitude array is still empty.
            return e != null && e.getAltitude_array().length() > 0;
        });
        return RouteBiz.getInstance().getRouteDataByName(name);
    }

    private static ListView openList(RouteActivity route) {
        route.findViewById(R.id.calendar_btn).performClick();
        // The list screen is built from the intent the calendar button started; only its ListView
        // is returned.
        Activity list = Robolectric.buildActivity(RouteListActivity.class, shadowOf(route).getNextStartedActivity()).setup().get();
        return list.findViewById(R.id.route_list);
    }

    private static double[] numbers(String commaSeparated, int index) {
        String[] parts = commaSeparated.split(",");
        double[] out = new double[parts.length];
        // Items are split on commas, trimmed, split on spaces, and field index is taken (0
        // latitude, 1 longitude here). String.split drops the empty piece after a final comma, so
        // "22.28 114.15,22.29 114.16," yields two numbers.
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i].trim().split(" ")[index]);
        return out;
    }

    @Test
    public void showsTheWatchsRouteOnTheMapAndInTheList() throws Exception {
        RouteActivity route = openRouteScreen(0);

        RouteEntity peak = RouteBiz.getInstance().getRouteDataByStartTime("20170303070000");
        assertEquals("Peak trail", peak.getName());
        // Altitudes are stored as text with a trailing comma, one value per point.
        assertEquals("552.0,410.5,120.0,", peak.getAltitude_array());
        double[] lats = numbers(peak.getCoordinate_array(), 0), lons = numbers(peak.getCoordinate_array(), 1);
        assertEquals(3, lats.length);
        assertEquals(22.2836, lats[2], 2e-5);
        assertEquals(114.1589, lons[2], 2e-5);

        // Drawn: the newest route, its line through its 3 points on the (GCJ-02) Google map.
        assertEquals("Peak trail", ((Button) route.findViewById(R.id.calendar_btn)).getText().toString());
        Polyline line = null;
        for (Overlay o : ((MapView) route.findViewById(R.id.map)).getOverlays()) {
            if (o instanceof Polyline) line = (Polyline) o;
        }
        assertEquals(3, line.getPoints().size());
        GeoPoint first = MapUtil.gpsToGcj02(new GeoPoint(lats[0], lons[0]));
        assertEquals(first.getLatitude(), line.getPoints().get(0).getLatitude(), 1e-9);
        // The line's first point must equal the GCJ-02 conversion of the stored first point.
        assertEquals(first.getLongitude(), line.getPoints().get(0).getLongitude(), 1e-9);

        ListView list = openList(route);
        // One row: only the synced route exists so far.
        assertEquals(1, list.getAdapter().getCount());
        LaunchActivityTest.clickItem(list, "Peak trail");
    }

    @Test
    public void savesACustomRouteOfFourTappedPointsAndAnAutomaticOneAndDeletesOne() throws Exception {
        RouteActivity route = openRouteScreen(0);
        List<GeoPoint> tapped = tapCustomRoute(route);
        RouteEntity custom = save(route, "Four points");
        double[] lats = numbers(custom.getCoordinate_array(), 0), lons = numbers(custom.getCoordinate_array(), 1);
        assertEquals(4, lats.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(tapped.get(i).getLatitude(), lats[i], 1e-5);
            assertEquals(tapped.get(i).getLongitude(), lons[i], 1e-5);
        }

        // Automatic: start and end tapped; the road (osmbonuspack stand-in) is the straight path.
        route.findViewById(R.id.toggle_route_plan_mode).performClick();
        MapView map = route.findViewById(R.id.map);
        float w = map.getWidth(), h = map.getHeight();
        // The start's GPS position is taken before the tap, in the same way as for custom taps.
        GeoPoint start = MapUtil.gcj02ToGps((GeoPoint) map.getProjection().fromPixels((int) (w / 4), (int) (h / 2)));
        tapAs(route, w / 4, h / 2, R.id.as_start);
        tapAutoEnd(route, 3 * w / 4, h / 4);
        // A route's start (the wall clock's second) is its identity: saved in the same second, the
        // custom route would just be renamed.
        while (DateUtil.getCurrentCompatDateTimeString().equals(custom.getStart())) Thread.sleep(10);
        RouteEntity auto = save(route, "Auto");
        // Two stored points, the straight path's ends; the first must be where the start was
        // tapped.
        assertEquals(2, numbers(auto.getCoordinate_array(), 0).length);
        assertEquals(start.getLatitude(), numbers(auto.getCoordinate_array(), 0)[0], 1e-5);
        // Three rows: the watch's route plus the two saved here.
        assertEquals(3, openList(route).getAdapter().getCount());

        nameAndPress(route, "Auto", AlertDialog.BUTTON_NEUTRAL);
        // The neutral button on a shown route deletes softly: the entity remains, found by name,
        // with deleted set to 1.
        assertEquals(1, (int) RouteBiz.getInstance().getRouteDataByName("Auto").getDeleted());
        ListView list = openList(route);
        // Two rows remain, and the custom route can still be picked.
        assertEquals(2, list.getAdapter().getCount());
        LaunchActivityTest.clickItem(list, "Four points");
    }

    @Test
    public void chartsTheElevationTheServerAnswersForAnAutomaticBaiduRoute() throws Exception {
        RouteActivity route = openRouteScreen(3);
        com.baidu.mapapi.map.MapView map = route.findViewById(R.id.map);
        map.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(22.40, 114.10)));
        // Type 3 gives the Baidu map, so the Baidu MapView cast holds; btn_new starts a fresh
        // route before the taps.
        route.findViewById(R.id.btn_new).performClick();
        tapAs(route, map.getWidth() / 4f, map.getHeight() / 4f, R.id.as_start);
        tapAutoEnd(route, map.getWidth() * 3 / 4f, map.getHeight() * 3 / 4f);
        RouteEntity saved = save(route, "Walk");

        // What the server answers for the route's points, from its grid file.
        String coordinates = saved.getCoordinate_array().replaceAll(",$", "");
        // The trailing comma is cut off before the server's elevation endpoint is asked about the
        // same points, giving the values to compare with.
        JSONObject answer = new JSONObject(HttpUtil.postJson(System.getProperty("sync.server") + "/elevation",
                new JSONObject().put("coordinate_array", coordinates).toString()));
        String[] expected = answer.getString("elevations").split(",");
        assertEquals(2, expected.length);
        // The stored altitude text must equal the server's answer exactly.
        assertEquals(answer.getString("elevations"), RouteBiz.getInstance().getRouteDataByStartTime(saved.getStart()).getAltitude_array());

        route.findViewById(R.id.btn_elevation).performClick();
        assertEquals(View.VISIBLE, route.findViewById(R.id.elevationChartView).getVisibility());
        GraphicalView chart = (GraphicalView) ((ViewGroup) route.findViewById(R.id.layout_chart)).getChildAt(0);
        // The chart's dataset is only reachable through GraphicalView's private xyDataset field,
        // read by reflection.
        Field dataset = GraphicalView.class.getDeclaredField("xyDataset");
        dataset.setAccessible(true);
        XYSeries series = ((XYMultipleSeriesDataset) dataset.get(chart)).getSeriesAt(0);
        assertEquals(2, series.getItemCount());
        // One chart value per point, each matching the server's elevation within 1e-3.
        for (int i = 0; i < 2; i++) assertEquals(Double.parseDouble(expected[i]), series.getY(i), 1e-3);
    }

    @Test
    public void sendsTheRenamedRouteToItsSlotOnTheWatch() throws Exception {
        RouteActivity route = openRouteScreen(0);
        nameAndPress(route, "Ridge", AlertDialog.BUTTON_POSITIVE);
        // Renaming keeps the route's start, so it is still found by the same start time.
        assertEquals("Ridge", RouteBiz.getInstance().getRouteDataByStartTime("20170303070000").getName());
        View sync = route.findViewById(R.id.btn_sync);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Slot 1: 8 blocks of head and points, then the CRC block (9); the watch's ACK ends the write.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] c : watch.commands()) {
            // Only the route-write commands are kept: 0x11 and 0x13 first, slot in byte 2, block
            // count in byte 3, block index in byte 4.
            if (c[0] == 0x11 && c[1] == 0x13) {
                assertEquals(1, c[2]);
                assertEquals(9, c[3]);
                // Blocks below index 9 add 15 bytes each, so 120 bytes means eight blocks; the
                // ninth, the CRC block, is not checked here.
                if (c[4] < 9) data.write(c, 5, 15);
            }
        }
        // The 120-byte record is little-endian: name from 4 as 10 bytes of UTF-16LE (the five
        // characters of Ridge) and a point count of 3 at 68. Point fields are read at 76 and at 24
        // past it plus 4 and 8, with tolerances of 2 and 1.
        ByteBuffer block = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(120, block.capacity());
        assertEquals(1488524400, block.getInt(0));
        assertEquals("Ridge", new String(data.toByteArray(), 4, 10, StandardCharsets.UTF_16LE));
        assertEquals(3, block.getShort(68));
        assertEquals(0x4567, block.getShort(74));
        assertEquals(2227590, block.getInt(76), 2);
        assertEquals(11415890, block.getInt(76 + 24 + 4), 2);
        assertEquals(1200, block.getInt(76 + 24 + 8), 1);
        byte[] last = watch.commands().get(watch.commands().size() - 1);
        assertEquals(0x12, last[0]);
        // Once the write ends, the sync button is hidden again.
        assertEquals(View.INVISIBLE, sync.getVisibility());
    }
}
