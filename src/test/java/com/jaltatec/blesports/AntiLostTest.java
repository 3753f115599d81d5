/*
 * Drives the anti-lost screens under Robolectric against a scripted PD199N watch. The tests cover
 * the find-me button, the loss alarm on a weak signal and on disconnect, the watch alerting the
 * phone, and the map of where the watch was lost. Each test starts from connectWatch, then
 * advances the main looper in simulated seconds with idle so that scans, signal reads and
 * notifications get processed. The alarm is detected through the STREAM_ALARM volume, which tests
 * set to 0 before the trigger. Alarm flags live in AntiLostConfig statics and the stop screen in
 * TransparentActivity.getInstance(), so alarmOff resets both after every test.
 */
package com.jaltatec.blesports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.blesports.antilost.AntiLostActivity;
import com.jaltatec.blesports.antilost.AntiLostConfig;
import com.jaltatec.blesports.antilost.BleAntiLostOperation;
import com.jaltatec.blesports.antilost.DisconnectedLocationActivity;
import com.jaltatec.blesports.antilost.LocationProvider;
import com.jaltatec.blesports.util.TransparentActivity;
import com.jaltatec.library.ble.StandardBleUUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class AntiLostTest {
    /**
     * The application of the current Robolectric test, used for string resources and for the
     * Robolectric shadow that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests watch the alarm through this manager: they zero STREAM_ALARM first, so a later reading
     * at the maximum proves the app raised it.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** The app started from its launcher, with a stand-in PD199N watch in range and connected. */
    static StandInWatch connectWatch() throws Exception {
        // Runs before the launch so the app does not start from static state left by an earlier
        // test.
        LaunchActivityTest.freshStatics();
        StandInWatch watch = StandInWatch.fromScript("stubs/watch/pd199n.watch");
        LaunchActivityTest.launch(199);
        watch.comeInRange();
        // Ten simulated seconds give the app time to scan and connect after the watch comes into
        // range; the next assertion fails the test if it did not connect.
        idle(10);
        assertTrue(watch.isConnected());
        return watch;
    }

    /**
     * idleFor moves the looper clock forward and runs every task due within it, so delayed and
     * periodic work runs without real waiting.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Statics outlive a Robolectric test: leave the alarm off and no stop screen up. */
    @After
    public void alarmOff() {
        // Both flags go off because the next test expects the distance button to start invisible,
        // which only holds while the alarm is off.
        AntiLostConfig.saveAntiLostAlarm(false);
        AntiLostConfig.saveAlarmDistance(false);
        // Without this, getInstance() would keep returning an activity from a finished test.
        if (TransparentActivity.getInstance() != null) TransparentActivity.getInstance().closeSelf();
    }

    /** The alarm sounds (its volume raised from 0 to the maximum) and the "stop alarm" screen is started. */
    private TransparentActivity assertAlarmAndStopScreen() {
        // The expected maximum comes first; the raise from 0 is proven only because every caller
        // zeroes the volume before the trigger.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // getNextStartedActivity takes the intent off the queue, so a second alarm needs a second
        // started activity to pass.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), next.getComponent().getClassName());
        // Defaults to 0, so an intent without the flag extra fails the check.
        assertEquals(TransparentActivity.FLAG_STOP_ALARM, next.getIntExtra(TransparentActivity.FLAG, 0));
        // Building the activity brings up its stop dialog, which the caller presses; the activity
        // is returned so the caller can check isFinishing.
        return Robolectric.buildActivity(TransparentActivity.class, next).setup().get();
    }

    @Test
    public void findAndSilenceTheWatch() throws Exception {
        StandInWatch watch = connectWatch();
        Activity screen = Robolectric.buildActivity(AntiLostActivity.class).setup().get();

        // The first click writes to the Immediate Alert Level characteristic; only the last write
        // is checked because others may come before it.
        screen.findViewById(R.id.btn_findme).performClick();
        idle(1);
        List<byte[]> levels = watch.writes(StandardBleUUID.IA_SERVICE_UUID, StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
        // Level 2 is the High Alert value of the standard Immediate Alert service.
        assertArrayEquals(new byte[]{2}, levels.get(levels.size() - 1));
        assertEquals(app.getString(R.string.findme_silent), ((TextView) screen.findViewById(R.id.findme)).getText().toString());

        // The second click on the same button silences the watch with level 0, No Alert.
        screen.findViewById(R.id.btn_findme).performClick();
        idle(1);
        levels = watch.writes(StandardBleUUID.IA_SERVICE_UUID, StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
        assertArrayEquals(new byte[]{0}, levels.get(levels.size() - 1));
    }

    @Test
    public void alarmOnSoundsOnWeakSignalAndOnDisconnect() throws Exception {
        StandInWatch watch = connectWatch();
        Activity screen = Robolectric.buildActivity(AntiLostActivity.class).setup().get();
        View distance = screen.findViewById(R.id.btn_antilost_distance);
        // The distance button stays hidden until the alarm is switched on.
        assertEquals(View.INVISIBLE, distance.getVisibility());
        screen.findViewById(R.id.btn_antilost_alarm).performClick();
        assertTrue(AntiLostConfig.isAntiLostAlarmOn());
        assertEquals(View.VISIBLE, distance.getVisibility());
        // A single click switches the distance setting to far.
        distance.performClick();
        assertTrue(AntiLostConfig.isAlarmDistanceFar());
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

        // Far: -85 does not alarm; -100 does once the 1/8 average of the reads falls below -89.
        watch.setRssi(-85);
        // Twenty seconds of reads at -85 must leave the volume at the 0 set above.
        idle(20);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        watch.setRssi(-100);
        idle(20);
        TransparentActivity stop = assertAlarmAndStopScreen();
        // The signal is restored before the stop button is pressed, so reads after the stop stay
        // above the alarm threshold.
        watch.setRssi(-60);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(stop.isFinishing());
        List<byte[]> levels = watch.writes(StandardBleUUID.IA_SERVICE_UUID, StandardBleUUID.IA_CHAR_ALERT_LEVEL_UUID);
        // Stopping the alarm also sends No Alert (0) to the watch.
        assertArrayEquals(new byte[]{0}, levels.get(levels.size() - 1));

        // Zeroed again, because the first alarm left the volume at its maximum.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        // A disconnect alone sounds the alarm within one simulated second, without waiting for
        // averaged reads.
        watch.leaveRange();
        idle(1);
        assertAlarmAndStopScreen();
    }

    @Test
    public void watchFindingThePhoneShowsAndClosesTheStopScreen() throws Exception {
        StandInWatch watch = connectWatch();
        Activity screen = Robolectric.buildActivity(AntiLostActivity.class).setup().get();
        TextView findMe = screen.findViewById(R.id.findme);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

        // The watch writes a high alert to the phone, which sounds the alarm, opens the stop
        // screen and switches the find-me label to its silent text.
        watch.alertPhone(BleAntiLostOperation.HIGH_ALERT);
        idle(1);
        TransparentActivity stop = assertAlarmAndStopScreen();
        assertEquals(app.getString(R.string.findme_silent), findMe.getText().toString());

        // No Alert from the watch closes the stop screen and restores the find label.
        watch.alertPhone(BleAntiLostOperation.NO_ALERT);
        idle(1);
        assertTrue(stop.isFinishing());
        assertEquals(app.getString(R.string.findme_find), findMe.getText().toString());
    }

    /**
     * NATIVE graphics mode is needed so that drawing the map to a bitmap produces real pixels for
     * the last check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void disconnectedLocationScreenShowsWhereTheWatchWasLost() throws Exception {
        // Statics outlive a Robolectric test: give the provider this test's application.
        new LocationProvider(app).initLocation();
        // The provider is set up before the watch connects, so it is in place when the disconnect
        // is handled.
        StandInWatch watch = connectWatch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        // The GPS fix is delivered before the watch leaves range, so it is the position at hand
        // when the loss is recorded.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        watch.leaveRange();
        // The loop polls at most 100 times, each with a 20 ms real sleep and one simulated second,
        // and stops as soon as AntiLostConfig holds a saved time.
        for (int i = 0; i < 100 && AntiLostConfig.getTime().isEmpty(); i++) {
            Thread.sleep(20);
            idle(1);
        }

        Activity antiLost = Robolectric.buildActivity(AntiLostActivity.class).setup().get();
        antiLost.findViewById(R.id.btn_disconnected_location).performClick();
        // The click starts DisconnectedLocationActivity; its intent is taken from the activity's
        // shadow and built.
        Intent next = shadowOf(antiLost).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(DisconnectedLocationActivity.class, next).setup().get();
        // Tolerances of 0.01 and 0.02 degrees allow for rounding of the stored coordinates.
        assertEquals(48.2, AntiLostConfig.getLatitude(), 0.01);
        assertEquals(16.37, AntiLostConfig.getLongitude(), 0.02);
        // The screen shows exactly the time string stored with the position.
        assertEquals(AntiLostConfig.getTime(), ((TextView) screen.findViewById(R.id.tv_disconnected_time)).getText().toString());

        // The map is centred on the saved position, so the marker stands just above the middle.
        View map = screen.findViewById(R.id.map_disconnected_location);
        // Measuring and laying out at 400×400 fixes the size, so the centre is (200, 200).
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // (200, 195) lies 5 pixels above the centre; it must differ from the corner pixel at (10,
        // 10), which shows that something is drawn there.
        assertNotEquals(bitmap.getPixel(10, 10), bitmap.getPixel(200, 195));
    }
}
