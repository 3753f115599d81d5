/*
 * Drives the app's navigation through Robolectric. Each check launches a main screen with
 * LaunchActivityTest.launch, clicks a control, and reads the Intent the shadow recorded as the
 * next started activity; open starts that screen when its contents matter. dropDown saves a
 * firmware version before launching, so the title-bar drop-down it lists depends on both the
 * device number and the firmware. The test then checks where each slide menu row leads and that a
 * screen's back button finishes it. Last, it checks that the calendar returns the picked day as a
 * result to the screen that opened it.
 */
package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatec.blesports.about.AboutActivity;
import com.jaltatec.blesports.antilost.AntiLostActivity;
import com.jaltatec.blesports.dfu.auto.DfuAutoActivity;
import com.jaltatec.blesports.gps.ShadowZoomButtons;
import com.jaltatec.blesports.rank.RankListActivity;
import com.jaltatec.blesports.setting.SettingActivity;
import com.jaltatec.blesports.setting.SettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class NavigationTest {

    /**
     * The shadow only records a started Intent. Here the activity class named in its component is
     * built and set up with that intent, so the screen gets the intent's extras as a real start
     * would give them.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lists the drop-down for a device and firmware and opens each entry when open is set. */
    private static List<String> dropDown(int device, String firmware, boolean open) throws Exception {
        // Saved before the launch so the launched screen builds its drop-down from this version.
        // For example, device 199 gives three entries with "2.4.15" and five with "4.0".
        SettingConfig.saveFirmwareVersion(firmware);
        Activity main = LaunchActivityTest.launch(device);
        // Clicking the title opens a ListPopupWindow. The most recent one the shadow tracked is
        // taken as this drop-down.
        main.findViewById(R.id.title_bar_name).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < popup.getListView().getCount(); i++) {
            names.add((String) popup.getListView().getItemAtPosition(i));
            // Entry 0 is only listed, never opened. Each later entry is opened only when open is
            // set.
            if (open && i > 0) {
                popup.performItemClick(i);
                Activity screen = open(shadowOf(main).getNextStartedActivity());
                // The screen an entry opens must show that entry's name in its own title bar.
                assertEquals(names.get(i), ((TextView) screen.findViewById(R.id.title_bar_name)).getText().toString());
                main.findViewById(R.id.title_bar_name).performClick();
                // The popup is reopened and fetched again after each opened entry, so the next
                // performItemClick goes to the popup that is showing now.
                popup = ShadowListPopupWindow.getLatestListPopupWindow();
            }
        }
        return names;
    }

    @Test
    public void dropDownSlideMenuCalendarAndBack() throws Exception {
        // For device 199 the list grows with the firmware version, from two entries up to five at
        // "4.0". Only the last two calls set open and walk into each screen.
        assertEquals(Arrays.asList("Pedometer", "Sleep"), dropDown(198, "", false));
        assertEquals(Arrays.asList("Pedometer", "Sleep"), dropDown(199, "1.2", false));
        assertEquals(Arrays.asList("Pedometer", "Sleep"), dropDown(199, "2.0", false));
        assertEquals(Arrays.asList("Pedometer", "Sleep", "Interval heart rate"), dropDown(199, "2.4.15", false));
        assertEquals(Arrays.asList("Pedometer", "Sleep", "Interval heart rate", "Dynamic heart rate"), dropDown(199, "3.1", false));
        assertEquals(Arrays.asList("Pedometer", "Sleep", "Interval heart rate", "Dynamic heart rate", "UV"), dropDown(199, "4.0", true));
        assertEquals(Arrays.asList("Pedometer", "Track", "Route", "Places"), dropDown(353, "3.16", true));

        // The slide menu opens the screens no other code opens.
        Activity main = LaunchActivityTest.launch(198);
        main.findViewById(R.id.title_bar_menu_btn).performClick();
        ListView menu = main.findViewById(R.id.slide_menu_list);
        // The array order must match the menu rows: clicking row i must start screens[i].
        Class<?>[] screens = {SettingActivity.class, AntiLostActivity.class, RankListActivity.class, DfuAutoActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // getChildAt(i) supplies the row view, and the row's position and id are both i.
            menu.performItemClick(menu.getChildAt(i), i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Back leaves a back-title-bar screen.
        Activity rank = Robolectric.buildActivity(RankListActivity.class).setup().get();
        // A click on btn_back must leave the screen finishing.
        rank.findViewById(R.id.btn_back).performClick();
        assertTrue(rank.isFinishing());

        // The calendar hands the picked day back to the screen that opened it.
        SettingConfig.saveFirmwareVersion("4.0");
        // With firmware "4.0" the drop-down has five entries, so index 4 below is "UV" by the
        // assertion above.
        Activity uv = LaunchActivityTest.launch(199);
        uv.findViewById(R.id.title_bar_name).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4);
        uv = open(shadowOf(uv).getNextStartedActivity());
        uv.findViewById(R.id.calendar_btn).performClick();
        Intent forCalendar = shadowOf(uv).getNextStartedActivity();
        // The calendar screen is started from the exact intent the UV screen sent. The same intent
        // is used again when the result is delivered.
        Activity calendar = open(forCalendar);
        ((DatePicker) calendar.findViewById(R.id.date_picker)).updateDate(2026, Calendar.MARCH, 5);
        calendar.findViewById(R.id.btn_ok).performClick();
        // clear() drops the current time of day, so the expected value is midnight of 2026-03-05
        // in the default time zone. The month is zero-based Calendar.MARCH, as in updateDate.
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(2026, Calendar.MARCH, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        assertEquals(picked.getTimeInMillis(), shadowOf(calendar).getResultIntent().getLongExtra("selectedDateMillis", 0));
        // Hands the calendar's result intent back to the UV screen as its activity result. Idling
        // the main looper then runs any work the screen posted in response.
        shadowOf(uv).receiveResult(forCalendar, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
