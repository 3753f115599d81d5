/*
 * Checks the 353 main screen against the data in the watch file. After connect, today's totals and
 * grid must show; each left-to-right fling must show the day before; a pick from
 * Pedometer353ListActivity must load that day. Stopping the screen must store today's record among
 * the rows that need syncing. The static Screens helpers connect the watch, read text views and
 * pick from lists. swipeToPreviousDay and grid act on the screen's views directly.
 */
package com.jaltatec.blesports;

import static com.jaltatec.blesports.Screens.connect;
import static com.jaltatec.blesports.Screens.day;
import static com.jaltatec.blesports.Screens.may2024;
import static com.jaltatec.blesports.Screens.pickFromList;
import static com.jaltatec.blesports.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jaltatec.blesports.db.TrackTodayEntity;
import com.jaltatec.blesports.pedometer.PedometerBiz;
import com.jaltatec.blesports.pedometer.Pedometer353ListActivity;
import com.jaltatec.blesports.pedometer.TrackTodayBiz;
import com.jaltatec.library.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 353 main screen from the daily totals and today's values of the stand-in MG353N
 * (stubs/watch/mg353n-days.watch).
 */
@RunWith(RobolectricTestRunner.class)
public class Pedometer353Test {

    @Test
    public void showsTodaySwipesToEarlierDaysListsThemAndSavesToday() throws Exception {
        Activity main = LaunchActivityTest.launch(353);
        connect("stubs/watch/mg353n.watch");
        // Today: 4000 steps, 2800 m, 110 kcal in 30 minutes; the grid shows time, distance, kcal, pace.
        assertEquals("04000", text(main, R.id.tv_total_step_num));
        // The pace values agree with the totals: 1800 s over 2.8 km is about 642.9 s per km, shown
        // as 10 : 42. On the next day, 3000 s over 4.2 km is about 714.3 s per km, shown as 11 :
        // 54.
        assertEquals(Arrays.asList("00 : 30 : 00", "2800", "110", "10 : 42"), grid(main));

        swipeToPreviousDay(main);
        // After one fling, the date button must show may2024(3) and the totals must be that day's.
        assertEquals(DateUtil.formatDateString(may2024(3)), text(main, R.id.calendar_btn));
        assertEquals("06000", text(main, R.id.tv_total_step_num));
        assertEquals(Arrays.asList("00 : 50 : 00", "4200", "170", "11 : 54"), grid(main));
        swipeToPreviousDay(main);
        assertEquals("05000", text(main, R.id.tv_total_step_num));

        // After the pick, the screen's 3000 must match the stored record for may2024(1). The
        // screen and PedometerBiz must agree on that day.
        pickFromList(main, Pedometer353ListActivity.class, R.id.pedometer353_list, 3, 2);
        assertEquals(DateUtil.formatDateString(may2024(1)), text(main, R.id.calendar_btn));
        assertEquals("03000", text(main, R.id.tv_total_step_num));
        assertEquals(3000, PedometerBiz.getInstance().getPedometerDataByDate(may2024(1)).getStep());

        // Today's row is read only after onStop, the step that must write it with 4000 steps.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        TrackTodayEntity today = TrackTodayBiz.getInstance().getTrackTodayDataByDate(day(0));
        // The row must also be in the sync-needed list, matched by guid so only this record
        // counts.
        assertEquals(4000, today.getStep());
        // To be synced: sync_status 1.
        assertTrue(TrackTodayBiz.getInstance().getSyncNeededData().stream()
                .anyMatch(e -> e.getGuid().equals(today.getGuid())));
    }

    /** A fling from left to right across the step view. */
    private static void swipeToPreviousDay(Activity screen) {
        // The three events share downTime t and y 200. x moves from 50 to 400 over 40 ms, a fast
        // rightward move for the view's gesture handling to take as a fling.
        View view = screen.findViewById(R.id.layout_pedometer);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 200, 0));
    }

    private static List<String> grid(Activity screen) {
        GridView grid = screen.findViewById(R.id.gridview_pedo);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh cell for each position. The
            // values therefore come from the adapter even if the grid has laid out no children.
            View cell = grid.getAdapter().getView(i, null, grid);
            values.add(((TextView) cell.findViewById(R.id.item_num1)).getText().toString());
        }
        return values;
    }
}
