/*
 * Drives the places screen end to end under Robolectric. Each test clears the place table and the
 * app's statics, launches the app as a 353 watch, lets the MG353N script connect and sync, then
 * opens the screen from the title drop-down. Map taps are plain down/up touch events followed by
 * enough looper time for a single tap to be confirmed. The list and icon screens are built from
 * the intents the places screen starts, and their results are handed back by hand. Checks read
 * stored entities through PoiBiz, the markers held by the Google map fragment, and the commands
 * the watch recorded.
 */
package com.jaltatec.blesports.gps.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.LaunchActivityTest;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.blesports.gps.ShadowZoomButtons;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.SPUtils;
import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInWatch;

/** Places (POIs) of a 353 watch on the Google and Baidu maps, added, deleted and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class PoiActivityTest {
    /**
     * Set by openPoiScreen; the send test reads the commands this watch recorded.
     */
    private StandInWatch watch;

    @Before
    public void emptyTable() throws Exception {
        // Runs before each test, so places saved by an earlier test cannot change the counts
        // asserted here, such as two markers or three list rows.
        TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), PoiEntity.class);
        LaunchActivityTest.freshStatics();
    }

    /** The start with the MG353N stand-in (two places) synced, then "Places" in the title drop-down. */
    private PoiActivity openPoiScreen() throws Exception {
        watch = StandInWatch.fromScript("stubs/watch/mg353n.watch");
        Activity main = LaunchActivityTest.launch(353);
        watch.comeInRange();
        // Ten seconds of looper time lets the connection and the sync of the watch's places finish
        // before the screen opens; every test relies on the two synced places being stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        main.findViewById(R.id.title_bar_name).performClick();
        // The title click opens a PopupWindow whose content is the ListView; its "Places" row
        // starts the places screen as main's next activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LaunchActivityTest.clickItem((ListView) popup.getContentView(), "Places");
        // The screen is built from the exact intent main started, so whatever that intent carries
        // reaches PoiActivity.
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return poi;
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The down and up share one spot 50 ms apart; idling past the double-tap timeout lets a
        // single tap be delivered before the test goes on, because Android's GestureDetector
        // confirms one only after that timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private static MapView googleMap(PoiActivity poi) {
        return poi.findViewById(R.id.map);
    }

    private static List<Marker> googleMarks(PoiActivity poi) {
        // The cast to the Google fragment only holds while that map type is shown; poiMarks is
        // read directly from it.
        return ((PoiGoogleMapFragment) poi.getFragmentManager().findFragmentById(R.id.fragment_poi_map_container)).poiMarks;
    }

    private static Activity openList(PoiActivity poi) {
        // The calendar button starts the list screen, which is built here from the intent the
        // places screen started.
        poi.findViewById(R.id.calendar_btn).performClick();
        return Robolectric.buildActivity(PoiListActivity.class, shadowOf(poi).getNextStartedActivity()).setup().get();
    }

    /** Clicks the place in the list screen and hands its result back to the places screen. */
    private static void pick(PoiActivity poi, Activity list, String name) {
        LaunchActivityTest.clickItem(list.findViewById(R.id.poi_list), name);
        // The list was started for a result, so its result intent is passed back as RESULT_OK with
        // the original request intent, as the system would on return.
        shadowOf(poi).receiveResult(shadowOf(poi).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
    }

    /** Picks the icon in the icon list screen, then saves the place shown in the popup. */
    private static void saveWithIcon(PoiActivity poi, int icon) {
        poi.findViewById(R.id.layout_icon).performClick();
        Intent pick = shadowOf(poi).getNextStartedActivity();
        Activity icons = Robolectric.buildActivity(IconListActivity.class, pick).setup().get();
        // The row is clicked by its label, indexing the poi_icons_name array; icon 5 clicks the
        // sixth name.
        LaunchActivityTest.clickItem((ListView) icons.findViewById(R.id.poi_icons_list),
                poi.getResources().getStringArray(R.array.poi_icons_name)[icon]);
        // The icon screen's own result code and intent go back unchanged before Save, so the popup
        // saves with the chosen icon.
        shadowOf(poi).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        poi.findViewById(R.id.btn_save).performClick();
        idle();
    }

    private static PoiEntity byName(String name) {
        // Linear scan of the places PoiBiz returns; the first match by name wins, and null means
        // none, which the delete test relies on.
        for (PoiEntity e : PoiBiz.getInstance().getAllPoiData()) {
            if (e.getName().equals(name)) return e;
        }
        return null;
    }

    /** CRC-16/CCITT (0x1021, from 0xFFFF), bit by bit. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            // Each byte is XORed into the high byte, then shifted out bit by bit; when the top bit
            // is set the shifted value is XORed with 0x1021, masked to 16 bits. First step from
            // 0xFFFF: 0x1FFFE ^ 0x1021 = 0x1EFDF, masked to 0xEFDF.
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
        }
        return crc;
    }

    @Test
    public void showsTheWatchsPlacesOnTheMapAndInTheList() throws Exception {
        PoiActivity poi = openPoiScreen();
        // The toggle shows every place, so both synced markers are present before they are read.
        poi.findViewById(R.id.toggle_all_single).performClick();

        List<String> names = new ArrayList<>();
        // The marker order is not fixed, so the names are sorted before comparing.
        for (Marker m : googleMarks(poi)) names.add(((PoiEntity) m.getRelatedObject()).getName());
        Collections.sort(names);
        assertEquals(Arrays.asList("Harbour", "Peak"), names);
        PoiEntity peak = byName("Peak");
        assertEquals("20170302090000", peak.getStart());
        assertEquals(7, peak.getIcon());
        assertEquals(22.2759, peak.getLat(), 1e-5);
        assertEquals(114.1455, peak.getLon(), 1e-5);
        assertEquals(552, peak.getAti(), 0.05);

        Activity listScreen = openList(poi);
        ListView list = listScreen.findViewById(R.id.poi_list);
        // Two rows: the list holds the same two synced places.
        assertEquals(2, list.getAdapter().getCount());
        pick(poi, listScreen, "Harbour");
        // Picking Harbour narrows the map to that single place.
        assertEquals(1, googleMarks(poi).size());
        poi.findViewById(R.id.toggle_all_single).performClick(); // "Show all" after a picked place
        assertEquals(2, googleMarks(poi).size());
    }

    @Test
    public void addsAPoiByTappingTheMapWithANameAndAnIconAndSendsIt() throws Exception {
        PoiActivity poi = openPoiScreen();
        MapView map = googleMap(poi);
        map.getController().setZoom(15);
        map.getController().setCenter(new GeoPoint(22.543, 114.058));
        float x = map.getWidth() / 2f, y = map.getHeight() / 3f;
        // The point is projected at zoom 15 around the set centre before tapping, so the saved
        // place can be compared with where the tap landed: the horizontal middle, a third of the
        // way down.
        GeoPoint tapped = (GeoPoint) map.getProjection().fromPixels((int) x, (int) y);
        tap(map, x, y);

        ((EditText) poi.findViewById(R.id.poi_name)).setText("Summit");
        saveWithIcon(poi, 5);

        // Saved with GPS coordinates; shown on the (GCJ-02) Google map where it was tapped.
        PoiEntity saved = byName("Summit");
        assertEquals(5, saved.getIcon());
        GeoPoint shown = googleMarks(poi).get(0).getPosition();
        assertEquals(tapped.getLatitude(), shown.getLatitude(), 1e-4);
        assertEquals(tapped.getLongitude(), shown.getLongitude(), 1e-4);
        ListView list = openList(poi).findViewById(R.id.poi_list);
        // Three rows: the two synced places plus Summit.
        assertEquals(3, list.getAdapter().getCount());
        // Summit is clicked in the list before sending; the sync button is then expected to be
        // visible.
        LaunchActivityTest.clickItem(list, "Summit");

        // Sent: 6 blocks of a new place (slot FF) and a CRC block over their 90 bytes.
        View sync = poi.findViewById(R.id.btn_sync);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] crcBlock = null;
        for (byte[] c : watch.commands()) {
            // Only commands with first byte 0x13 and slot byte 0xFF are kept; byte 3 holds the
            // block count and byte 4 the block's index.
            if (c[0] == 0x13 && c[2] == (byte) 0xFF) {
                assertEquals(7, c[3]);
                // Every block below index 7 adds its 15 payload bytes from offset 5; 90 bytes
                // means six such blocks. The block at index 7 is kept as the CRC block.
                if (c[4] < 7) data.write(c, 5, 15);
                else crcBlock = c;
            }
        }
        // The record is read little-endian: start in seconds since 1970 at 0, name as UTF-16LE
        // from 4 (12 bytes, the six characters of Summit), icon at 70, and latitude and longitude
        // at 72 and 76 in units of 1e-5 degrees, so 22.2759 is stored near 2227590.
        ByteBuffer place = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(90, place.capacity());
        assertEquals(DateUtil.getSecondOverY1970FromCompatDateTimeString(saved.getStart()), place.getInt(0));
        assertEquals("Summit", new String(data.toByteArray(), 4, 12, StandardCharsets.UTF_16LE));
        assertEquals(5, place.getShort(70));
        assertEquals(saved.getLat(), place.getInt(72) * 1e-5, 2e-5);
        assertEquals(saved.getLon(), place.getInt(76) * 1e-5, 2e-5);
        assertEquals(0x0123, place.getShort(84));
        // The CRC is recomputed over the 90 bytes and compared with bytes 5 and 6 of the CRC
        // block, low byte first.
        assertEquals(crc16(data.toByteArray()), (crcBlock[5] & 0xFF) | (crcBlock[6] & 0xFF) << 8);
    }

    @Test
    public void changesTheIconOfThePoiTappedOnTheMapUnderItsOwnNameThenDeletesIt() throws Exception {
        PoiActivity poi = openPoiScreen();
        // Picking Peak leaves one marker, so index 0 below is Peak's.
        pick(poi, openList(poi), "Peak");

        MapView map = googleMap(poi);
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        // The map is drawn into an off-screen bitmap so its markers have an on-screen position for
        // the tap to hit.
        map.draw(canvas);
        Point p = map.getProjection().toPixels(googleMarks(poi).get(0).getPosition(), null);
        // The tap lands 4 pixels right of the marker's anchor point.
        tap(map, p.x + 4, p.y);
        // Tapping an existing marker opens the popup for that place, so this save changes Peak's
        // icon instead of adding a place.
        saveWithIcon(poi, 5);
        assertEquals(5, byName("Peak").getIcon());

        map.draw(canvas);
        // After a fresh draw, the same spot reopens Peak's popup, now with the delete button
        // visible.
        tap(map, p.x + 4, p.y);
        View delete = poi.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();

        assertEquals(null, byName("Peak"));
        // Deletion is soft: Peak is gone from getAllPoiData but is still found by its start time,
        // with deleted set to 1.
        assertEquals(1, PoiBiz.getInstance().getPoiDataByStartTime("20170302090000").getDeleted());
        // Only Harbour stays in the list.
        assertEquals(1, ((ListView) openList(poi).findViewById(R.id.poi_list)).getAdapter().getCount());
        for (Marker m : googleMarks(poi)) assertNotEquals("Peak", ((PoiEntity) m.getRelatedObject()).getName());
    }

    @Test
    public void switchingMapTypeKeepsThePoisAtConvertedPositions() throws Exception {
        PoiActivity poi = openPoiScreen();
        poi.findViewById(R.id.toggle_all_single).performClick();
        List<PoiEntity> all = PoiBiz.getInstance().getAllPoiData();
        assertEquals(2, all.size());
        assertEquals(2, googleMarks(poi).size());
        for (Marker m : googleMarks(poi)) {
            PoiEntity e = (PoiEntity) m.getRelatedObject();
            GeoPoint gcj = MapUtil.gpsToGcj02(new GeoPoint(e.getLat(), e.getLon()));
            assertEquals(gcj.getLatitude(), m.getPosition().getLatitude(), 1e-9);
            assertEquals(gcj.getLongitude(), m.getPosition().getLongitude(), 1e-9);
            // Each marker must sit at the GCJ-02 conversion of its stored GPS position. The last
            // check requires the conversion to move the longitude by more than 1e-4, so an
            // unconverted marker fails.
            assertNotEquals(e.getLon(), m.getPosition().getLongitude(), 1e-4);
        }

        poi.findViewById(R.id.toggle_map_type).performClick();
        idle();
        GridView types = ShadowDialog.getLatestDialog().findViewById(R.id.gridview_select_map);
        // The fourth entry of map_type (index 3), clicked in the dialog's grid, swaps the Google
        // fragment for the Baidu one.
        LaunchActivityTest.clickItem(types, poi.getResources().getStringArray(R.array.map_type)[3]);
        idle();

        PoiBaiduMapFragment baidu = (PoiBaiduMapFragment) poi.getFragmentManager().findFragmentById(R.id.fragment_poi_map_container);
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (PoiEntity e : all) expected.add(MapUtil.gpsToBd09ll(new LatLng(e.getLat(), e.getLon())).toString());
        for (MarkerOptions m : baidu.poiMarks) shown.add(m.getPosition().toString());
        Collections.sort(expected);
        Collections.sort(shown);
        // Baidu markers must be at the BD-09 conversion of each stored position; LatLng strings
        // are sorted on both sides because the marker order is not fixed.
        assertEquals(expected, shown);
        // The chosen type is also stored under poiMapType, so it survives the screen.
        assertEquals(3, SPUtils.getInt(poi, "poiMapType", 0));
    }
}
