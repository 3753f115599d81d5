package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatec.library.ble.operation.BleOperation;
import com.jaltatec.library.utils.DateUtil;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * For the screen tests: what the watch sends, as the app's listeners receive it (until the stand-in
 * watch lands; then its script sends the same bytes), and what a screen shows.
 */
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

    /** The watch's time for a moment: seconds since 1970 of the local wall clock. */
    static long watchTime(Date date) {
        return DateUtil.SECOND_BETWEEN_Y2K_AND_Y1970
                + (date.getTime() - DateUtil.getDateFromSecondOverY2k(0).getTime()) / 1000;
    }

    /** Writes value little-endian into n bytes at offset. */
    static void le(byte[] b, int offset, long value, int n) {
        for (int i = 0; i < n; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** Hands data to the listener as a mass-data transfer: 20-byte packets [amount][index 1..][16 bytes]. */
    static void deliver(BleOperation.OnMassDataListener listener, byte[] data) {
        int amount = (data.length + 15) / 16;
        for (int i = 0; i < amount; i++) {
            byte[] packet = new byte[20];
            le(packet, 0, amount, 2);
            le(packet, 2, i + 1, 2);
            System.arraycopy(data, i * 16, packet, 4, Math.min(16, data.length - i * 16));
            listener.receivedOnePacket(packet);
        }
    }

    /** The transparent characteristic: flags in byte 5, today's steps and seconds, UV. */
    static byte[] transparent(int flags, int steps, int seconds, int uv) {
        byte[] b = new byte[20];
        b[5] = (byte) flags;
        le(b, 10, steps, 4);
        le(b, 14, seconds, 4);
        le(b, 18, uv, 2);
        return b;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] all = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    /**
     * The first series of the chart a fragment draws: its view (which takes the id of its fragment
     * tag) holds the chart, and the achartengine stand-in keeps its dataset.
     */
    static XYSeries chart(Activity screen, int fragmentId) throws Exception {
        GraphicalView view = (GraphicalView) ((ViewGroup) screen.findViewById(fragmentId)).getChildAt(0);
        Field dataset = GraphicalView.class.getDeclaredField("xyDataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(view)).getSeriesAt(0);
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
