/*
 * Drives each settings screen through Robolectric activity controllers, starting from the main
 * screen with a watch connected from a script. Later screens are built from the intents the
 * previous screen recorded. The static screens map keeps each activity's controller, so a screen
 * can be paused while a wheel screen returns its result and resumed afterwards. Values are chosen
 * by dragging WheelViews with touch events. After each change the test takes the last page the
 * watch recorded on the parameter characteristic and reads its 16-bit fields with u16. The main
 * looper is idled after every step so queued writes and broadcasts run first.
 */
package com.jaltatec.blesports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatec.blesports.setting.ParameterVO;
import com.jaltatec.blesports.setting.SetBikeActivity;
import com.jaltatec.blesports.setting.SetPhisicalActivity;
import com.jaltatec.blesports.setting.SetTargetActivity;
import com.jaltatec.blesports.setting.SetTargetOnceActivity;
import com.jaltatec.blesports.setting.SetWheelActivity;
import com.jaltatec.blesports.setting.SettingActivity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.TransparentActivity;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.view.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInWatch;

/**
 * Settings: each screen from the main screen with a stand-in watch connected, driven as
 * a user drives it (rows and buttons clicked, wheels dragged). Each test checks what SettingConfig
 * keeps, the parameter page (or name command) the watch records after the change, and what the
 * screen shows when it is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by connect or parameterChoice, or directly by a test, and reset to null before each
     * test; lastPage reads it, so it must be set before any page is checked.
     */
    private StandInWatch watch;

    /** SettingConfig keeps the first test's preferences in a static field: each test starts clean. */
    @Before
    public void freshSettings() throws Exception {
        // Without this, the controllers of the previous test's activities would stay in the static
        // map.
        screens.clear();
        watch = null;
        LaunchActivityTest.freshStatics();
    }

    @Test
    public void unitAndHeartRateTimesAreKeptAndShownAgain() throws Exception {
        Activity main = connect(199, "stubs/watch/pd199n.watch"); // firmware 2.4.19: the interval row
        Activity setting = open(main, SettingActivity.class);
        assertEquals("Settings", text(setting, R.id.tv_title));

        setting.findViewById(R.id.btn_setting_system).performClick();
        assertEquals(SettingConfig.UNIT_IMPERAL, SettingConfig.getUnit());
        // Index 0 of page 1 is the unit byte, and it follows the new unit as soon as the row is
        // clicked.
        assertEquals(SettingConfig.UNIT_IMPERAL, lastPage()[0]);

        // On this firmware the minute row stays hidden and the interval row is used instead.
        assertEquals(View.GONE, setting.findViewById(R.id.btn_setting_minute).getVisibility());
        setting.findViewById(R.id.btn_setting_interval).performClick();
        // Picking Closed stores an interval of 0, and page 1 carries that 0 at index 15.
        pickOnWheelScreen(setting, "Closed");
        assertEquals(0, SettingConfig.getHrmInterval());
        assertEquals(0, lastPage()[15]);

        // A new SettingActivity must rebuild its rows from SettingConfig: the imperial label
        // shown, the metric one hidden, the interval Closed and its minute unit invisible.
        Activity again = open(main, SettingActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_imperal).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tv_metric).getVisibility());
        assertEquals("Closed", text(again, R.id.tv_interval_value));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tv_unit_minute).getVisibility());
    }

    @Test
    public void nameChangeReachesTheWatchAndIsRefusedWithNoWatch() throws Exception {
        // The watch exists but has not come in range, so the app has no connection when the name
        // row is clicked.
        watch = StandInWatch.fromScript("stubs/watch/pd199n.watch"); // out of range
        Activity main = LaunchActivityTest.launch(199);
        Activity setting = open(main, SettingActivity.class);
        // The latest dialog is taken before the click, so assertSame can show that no name dialog
        // opened and only the toast appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        setting.findViewById(R.id.btn_setting_device_name).performClick();
        assertEquals("Please connect the watch first", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Five seconds of looper time let the watch be found, connected and read before the row is
        // tried again.
        watch.comeInRange();
        idle(5);
        setting.findViewById(R.id.btn_setting_device_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Morning Run");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<byte[]> commands = watch.commands();
        // The expected name command is 20 bytes: 4, then the length 11, then the 11 UTF-8 bytes of
        // the name from index 2, then zero padding. It is the second-to-last command, and the last
        // is 5, 0 padded to 20.
        byte[] name = Arrays.copyOf(new byte[] {4, 11}, 20);
        System.arraycopy("Morning Run".getBytes(StandardCharsets.UTF_8), 0, name, 2, 11);
        assertArrayEquals(name, commands.get(commands.size() - 2));
        assertArrayEquals(Arrays.copyOf(new byte[] {5, 0}, 20), commands.get(commands.size() - 1));
        // The new name shows on the row and is also kept in SettingConfig.
        assertEquals("Morning Run", text(setting, R.id.tv_device_name));
        assertEquals("Morning Run", SettingConfig.getPairedDeviceName());
    }

    @Test
    public void personalDataInMetricAndImperial() throws Exception {
        Activity main = connect(199, "stubs/watch/pd199n.watch");
        // Puts a known height in SettingConfig before the screen opens, so the wheels start from
        // 170.
        SettingConfig.savePhisical(SettingConfig.PHSICAL_TYPE_HEIGHT, 170, 70, 50);
        Activity setting = open(main, SettingActivity.class);
        setting.findViewById(R.id.btn_setting_phisical).performClick();
        Activity phisical = openNext(setting);
        // Turning the hundreds wheel from 1 to 2 asks for 270, and the saved height is expected to
        // be 250 instead.
        pick(wheel(phisical, R.id.wheel_2), "2"); // 270 is out of range
        phisical.findViewById(R.id.btn_phisical_save).performClick();
        assertEquals(250, SettingConfig.getHeightMetric());

        setting.findViewById(R.id.btn_setting_phisical).performClick();
        phisical = openNext(setting);
        // The wheels are read from hundreds to units, so they show the saved 250 as three digits.
        assertEquals("250", digits(phisical, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
        phisical.findViewById(R.id.btn_setting_birthday).performClick();
        // The birthday row opens the wheel screen with the year wheel showing, and only the year
        // is picked there.
        pickOnWheelScreen(phisical, "1985");
        // A single click on the gender row is expected to set female, which the later asserts
        // check.
        phisical.findViewById(R.id.btn_setting_gender).performClick();
        pick(wheel(phisical, R.id.wheel_2), "1");
        pick(wheel(phisical, R.id.wheel_1), "8"); // 180 cm
        phisical.findViewById(R.id.btn_phisical_save).performClick();
        assertEquals(180, SettingConfig.getHeightMetric());
        // 180 cm is kept together with 70 inches. 180 / 2.54 = 70.9, which gives 70 whole inches,
        // shown later as 5 ft 10 in on the wheels.
        assertEquals(70, SettingConfig.getHeightImperial());
        assertEquals(SettingConfig.GENDER_FEMALE, SettingConfig.getGender());
        assertEquals("19850101", SettingConfig.getBirthday());
        // The mask is needed because 180 does not fit a signed byte and would read as -76.
        assertEquals(180, lastPage()[1] & 0xff); // page 1: unit 0 (metric), height in cm, gender
        assertEquals(SettingConfig.GENDER_FEMALE, lastPage()[12]);

        // In imperial units the height wheels show feet on wheel_1 and inches on wheel_0.
        setting.findViewById(R.id.btn_setting_system).performClick(); // imperial
        setting.findViewById(R.id.btn_setting_phisical).performClick();
        phisical = openNext(setting);
        assertEquals("5", wheel(phisical, R.id.wheel_1).getCurrentItemValue());
        assertEquals("10", wheel(phisical, R.id.wheel_0).getCurrentItemValue());
        pick(wheel(phisical, R.id.wheel_0), "11"); // 5 ft 11 in
        phisical.findViewById(R.id.btn_phisical_save).performClick();
        // Saving in imperial changes only the inches to 71 and keeps the metric height at 180.
        // Page 1 then carries the imperial unit and 71.
        assertEquals(71, SettingConfig.getHeightImperial());
        assertEquals(180, SettingConfig.getHeightMetric());
        assertEquals(SettingConfig.UNIT_IMPERAL, lastPage()[0]);
        assertEquals(71, lastPage()[1]); // inches

        // A newly opened personal-data screen shows the saved inches, the birthday as
        // year-month-day and the female label.
        phisical = open(main, SetPhisicalActivity.class);
        assertEquals("11", wheel(phisical, R.id.wheel_0).getCurrentItemValue());
        assertEquals("1985-01-01", text(phisical, R.id.tv_birthday));
        assertEquals(View.VISIBLE, phisical.findViewById(R.id.tv_female).getVisibility());
    }

    @Test
    public void bikeWheelAndCrankOn353() throws Exception {
        Activity main = connect(353, "stubs/watch/mg353n.watch");
        Activity setting = open(main, SettingActivity.class);
        // The bike row is shown for device 353.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.btn_setting_bike).getVisibility());
        setting.findViewById(R.id.btn_setting_bike).performClick();
        Activity bike = openNext(setting);
        // Four wheels hold the wheel perimeter in millimetres, thousands on wheel_3, starting from
        // 1500.
        pick(wheel(bike, R.id.wheel_3), "2"); // 1500 -> 2500
        pick(wheel(bike, R.id.wheel_2), "1"); // 2100
        // The crank button reuses the same wheels for the crank length in tenths of a millimetre:
        // 7, 2, 5 on wheels 2 to 0 give 1725, which is 172.5 mm.
        bike.findViewById(R.id.btn_crank).performClick(); // 150.0
        pick(wheel(bike, R.id.wheel_2), "7");
        pick(wheel(bike, R.id.wheel_1), "2");
        pick(wheel(bike, R.id.wheel_0), "5"); // 172.5
        bike.findViewById(R.id.btn_bike_save).performClick();
        // Saving finishes the bike screen.
        assertTrue(bike.isFinishing());
        assertEquals(2100, SettingConfig.getBikePerimeter());
        assertEquals(172.5f, SettingConfig.getBikeCrank(), 0);
        // Page 2 has 0x02 at index 0, then the perimeter and the crank as little-endian 16-bit
        // fields at indexes 1 and 3.
        byte[] page2 = lastPage();
        assertEquals(0x02, page2[0]); // page 2, metric
        assertEquals(2100, u16(page2, 1));
        assertEquals(1725, u16(page2, 3)); // tenths of a mm

        bike = open(main, SetBikeActivity.class);
        assertEquals("2100", digits(bike, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
        // After the crank button the wheels switch to the stored crank, 172.5 shown as 1725; the
        // idle lets the switch finish before the wheels are read.
        bike.findViewById(R.id.btn_crank).performClick();
        idle();
        assertEquals("1725", digits(bike, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
    }

    @Test
    public void dailyAndOneTimeTargets() throws Exception {
        Activity main = connect(199, "stubs/watch/pd199n-settings.watch"); // firmware 4.1.3 (UV): the one-time target row
        Activity setting = open(main, SettingActivity.class);
        setting.findViewById(R.id.btn_setting_interval).performClick();
        pickOnWheelScreen(setting, "20");
        assertEquals(20, lastPage()[15]); // the heart-rate interval row writes page 1 on UV firmware too
        setting.findViewById(R.id.btn_setting_taget).performClick();
        Activity target = openNext(setting);
        target.findViewById(R.id.btn_distance).performClick(); // 3 km
        pick(wheel(target, R.id.wheel_1), "1");
        pick(wheel(target, R.id.wheel_0), "0"); // 10 km
        target.findViewById(R.id.btn_target_save).performClick();
        assertTrue(target.isFinishing());
        assertEquals(SettingConfig.TARGET_TYPE_DISTANCE, SettingConfig.getTargetType());
        assertEquals(10, SettingConfig.getTargetDistanceMetric());
        // The imperial distance is 6 because 10 km is about 6.2 miles, kept as a whole number.
        assertEquals(6, SettingConfig.getTargetDistanceImperial());
        // Page 1 carries the daily target type at index 6 and its value as a 16-bit field from
        // index 7.
        assertEquals(SettingConfig.TARGET_TYPE_DISTANCE, lastPage()[6]);
        assertEquals(10, u16(lastPage(), 7));
        // A watch page read back with target type 0 differs from the phone's target: the app asks.
        ParameterVO watchPage = SettingConfig.getPedometerParameter();
        watchPage.setTargetType(0);
        assertFalse(SettingConfig.getPedometerParameter().equals(watchPage));

        // Saving the one-time target changes only the one-time fields, which page 1 carries at
        // indexes 16 and 17; the daily type stays distance.
        setting.findViewById(R.id.btn_setting_taget_once).performClick();
        Activity once = openNext(setting);
        assertEquals("One-time target", text(once, R.id.tv_title));
        once.findViewById(R.id.btn_minute).performClick(); // 30 min
        pick(wheel(once, R.id.wheel_1), "4");
        pick(wheel(once, R.id.wheel_0), "5");
        once.findViewById(R.id.btn_target_save).performClick();
        assertEquals(SettingConfig.TARGET_TYPE_MINUTE, SettingConfig.getTargetTypeOnce());
        assertEquals(45, SettingConfig.getTargetMinuteOnce());
        assertEquals(SettingConfig.TARGET_TYPE_DISTANCE, SettingConfig.getTargetType());
        assertEquals(SettingConfig.TARGET_TYPE_MINUTE, lastPage()[16]);
        assertEquals(45, u16(lastPage(), 17));

        // Reopened, both target screens select the saved type button and show the value as three
        // digits, 010 and 045.
        target = open(main, SetTargetActivity.class);
        assertTrue(target.findViewById(R.id.btn_distance).isSelected());
        assertEquals("010", digits(target, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
        once = open(main, SetTargetOnceActivity.class);
        assertTrue(once.findViewById(R.id.btn_minute).isSelected());
        assertEquals("045", digits(once, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
    }

    @Test
    public void parameterConflictWatchAnswerKeepsTheWatchValues() throws Exception {
        // The app is launched for device 353 before any watch is in range; parameterChoice then
        // connects the watch whose values conflict with the phone's.
        Activity setting = open(LaunchActivityTest.launch(353), SettingActivity.class);
        AlertDialog dialog = parameterChoice();
        assertEquals("Watch", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Phone", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Watch keeps the watch's values: 175 cm, 69 in, a 2000 mm wheel and a 170 mm crank. The
        // settings screen left open shows imperial.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once answered, TransparentActivity reports that it is no longer showing.
        assertFalse(TransparentActivity.isShowing);
        assertEquals(69, SettingConfig.getHeightImperial());
        assertEquals(175, SettingConfig.getHeightMetric());
        assertEquals(2000, SettingConfig.getBikePerimeter());
        assertEquals(170f, SettingConfig.getBikeCrank(), 0);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.tv_imperal).getVisibility()); // the broadcast
    }

    @Test
    public void parameterConflictPhoneAnswerWritesThePhoneValues() throws Exception {
        LaunchActivityTest.launch(353);
        parameterChoice().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(TransparentActivity.isShowing);
        // Phone writes exactly two pages with the phone's values. The crank field reads 1500
        // because it is in tenths of a millimetre.
        List<byte[]> pages = watch.writes(NordicBleUUID.UDS_CHAR_PARAM_UUID);
        assertEquals(2, pages.size());
        assertEquals(SettingConfig.UNIT_METRIC, pages.get(0)[0]); // page 1: metric, 180 cm
        assertEquals(180, pages.get(0)[1] & 0xff);
        assertEquals(0x02, pages.get(1)[0]); // page 2: metric, wheel 1500 mm, crank 150.0 mm
        assertEquals(1500, u16(pages.get(1), 1));
        assertEquals(1500, u16(pages.get(1), 3));
        assertEquals(180, SettingConfig.getHeightMetric());
    }

    // ------------------------------ helpers ------------------------------

    /** Launches the app, brings the watch of the script in range and waits for the connection. */
    private Activity connect(int device, String script) throws Exception {
        watch = StandInWatch.fromScript(script);
        Activity main = LaunchActivityTest.launch(device);
        watch.comeInRange();
        // Five seconds of looper time for finding and connecting the watch; the assert stops the
        // test early if the script never connects.
        idle(5);
        assertTrue(watch.isConnected());
        return main;
    }

    /** The parameter page the watch recorded last, once the app's writes are done. */
    private byte[] lastPage() {
        // Idling first lets queued writes reach the watch before the last one is taken; if there
        // are no writes, get(-1) throws.
        idle();
        List<byte[]> pages = watch.writes(NordicBleUUID.UDS_CHAR_PARAM_UUID);
        return pages.get(pages.size() - 1);
    }

    private static int u16(byte[] data, int at) {
        // Little-endian, low byte first. For example, bytes 0x34 then 0x08 give 0x34 | 0x0800 =
        // 2100.
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    /**
     * Connects an MG353N whose parameters differ from the phone's; the app opens
     * TransparentActivity, which asks which to keep: its dialog.
     */
    private AlertDialog parameterChoice() throws Exception {
        // The script's parameters differ from the phone's, so the app starts TransparentActivity
        // after reading them.
        watch = StandInWatch.fromScript("stubs/watch/mg353n-conflict.watch");
        watch.comeInRange();
        idle(5);
        Intent alert;
        // The application records started intents in order. Earlier ones are taken and skipped
        // until the TransparentActivity intent is found.
        do {
            alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!TransparentActivity.class.getName().equals(alert.getComponent().getClassName()));
        // Robolectric only records that the screen was started, so it is built here so that its
        // dialog is shown.
        start(alert);
        assertTrue(TransparentActivity.isShowing);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Maps each activity built by start to its controller, so pickOnWheelScreen can pause and
     * resume that activity; cleared before each test.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private static Activity open(Activity from, Class<? extends Activity> screen) {
        return start(new Intent(from, screen));
    }

    /** Opens the screen the activity started last. */
    private static Activity openNext(Activity activity) {
        // getNextStartedActivity takes the recorded intent off the queue, so each started screen
        // is opened only once.
        return start(shadowOf(activity).getNextStartedActivity());
    }

    private static Activity start(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            // The class is found from the intent's component name, so intents built by open and
            // recorded intents are handled the same way.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs whatever the screen posted.
        Activity activity = controller.setup().get();
        screens.put(activity, controller);
        idle();
        return activity;
    }

    /**
     * The activity opened SetWheelActivity for a result: it pauses, value is picked on the first
     * shown wheel there (the year for a birthday), Done, and it gets the result and resumes.
     */
    private static void pickOnWheelScreen(Activity activity, String value) {
        // The request is peeked, not taken, so openNext can still take it. It is kept so the
        // result is delivered for that same request.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The calling screen is paused while the wheel screen is up, then gets the result, then
        // resumes, in the same order Android uses.
        screens.get(activity).pause();
        Activity wheelScreen = openNext(activity);
        assertTrue(wheelScreen instanceof SetWheelActivity);
        WheelView wheel = wheel(wheelScreen, R.id.wheel_0);
        // The wheel screen shows either wheel_0 alone or a set of wheels starting at wheel_2. When
        // wheel_2 is visible it is used, and for a birthday that is the year.
        if (wheel(wheelScreen, R.id.wheel_2).getVisibility() == View.VISIBLE) {
            wheel = wheel(wheelScreen, R.id.wheel_2);
        }
        pick(wheel, value);
        wheelScreen.findViewById(R.id.btn_done).performClick();
        assertTrue(wheelScreen.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(wheelScreen).getResultCode(), shadowOf(wheelScreen).getResultIntent());
        screens.get(activity).resume();
        idle();
    }

    /** Drags the wheel, as a finger does, until value is in its middle row, and lets go. */
    private static void pick(WheelView wheel, String value) {
        // The index of the last item equal to value is used; -1 means value is not on the wheel,
        // and the assert fails.
        int target = -1;
        for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
            if (value.equals(wheel.getAdapter().getItem(i))) target = i;
        }
        assertTrue(value + " on the wheel", target >= 0 && wheel.getVisibility() == View.VISIBLE);
        // When the target index is above the current one, the finger moves up 4 px per event;
        // otherwise it moves down.
        int step = target > wheel.getCurrentItem() ? -4 : 4;
        long down = SystemClock.uptimeMillis();
        long time = down;
        float y = 2000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Each move comes 20 ms after the one before. There are at most 5000 moves, and the drag
        // stops as soon as the middle row shows value.
        for (int i = 0; i < 5000 && !value.equals(wheel.getCurrentItemValue()); i++) {
            y += step;
            time += 20;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // The finger lifts 500 ms after the last move, and the idle lets the wheel settle before
        // the final check.
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, time + 500, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertEquals(value, wheel.getCurrentItemValue());
    }

    private static void idle() {
        idle(2);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static WheelView wheel(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String digits(Activity activity, int... wheelIds) {
        StringBuilder sb = new StringBuilder();
        // Joins the shown item of each wheel in the order given; for example, wheels showing 2, 1,
        // 0, 0 give "2100".
        for (int id : wheelIds) sb.append(wheel(activity, id).getCurrentItemValue());
        return sb.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
