package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import standin.StandInWatch;

/** For the screen tests: the stand-in watch in range, and what a screen shows. */
final class Screens {
    private Screens() {
    }

    /** Local midnight, days from today. */
    static Date day(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** A day of May 2024, when the stand-in watches' records are from. */
    static Date may2024(int day) {
        return new GregorianCalendar(2024, Calendar.MAY, day).getTime();
    }

    /** Brings the stand-in watch of a script in range and lets the app connect and read it. */
    static StandInWatch connect(String script) {
        StandInWatch watch = StandInWatch.fromScript(script);
        watch.comeInRange();
        idle();
        return watch;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * The first series of the chart a fragment draws: its view (which takes the id of its fragment
     * tag) holds the chart, and the achartengine stand-in keeps its dataset.
     */
    static XYSeries chart(Activity screen, int fragmentId) throws Exception {
        Field dataset = GraphicalView.class.getDeclaredField("xyDataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(chartView(screen, fragmentId))).getSeriesAt(0);
    }

    /** The chart view a fragment draws: it takes the id of its fragment tag. */
    static GraphicalView chartView(Activity screen, int fragmentId) {
        return (GraphicalView) ((ViewGroup) screen.findViewById(fragmentId)).getChildAt(0);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the list the calendar button starts, checks its rows, picks one and hands the result back. */
    static void pickFromList(Activity screen, Class<? extends Activity> list, int listId, int rows, int row) {
        screen.findViewById(R.id.calendar_btn).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity listScreen = Robolectric.buildActivity(list, request).setup().get();
        ListView listView = listScreen.findViewById(listId);
        assertEquals(rows, listView.getAdapter().getCount());
        listView.performItemClick(null, row, row);
        shadowOf(screen).receiveResult(request, shadowOf(listScreen).getResultCode(), shadowOf(listScreen).getResultIntent());
    }
}
