package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.jaltatec.blesports.pedometer.Pedometer353Activity;
import com.jaltatec.blesports.pedometer.PedometerActivity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.ble.operation.BleOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private static ServiceRunner serviceRunner;

    /**
     * A phone on for a minute, with BLE, Bluetooth on (nothing bonded), an alarm sound, location
     * allowed and no network (so no map tile download or Google server ping leaves the host), that
     * runs the watch service the app starts: starts the launcher and opens the screen it starts.
     */
    public static Activity launch(int device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        if (serviceRunner == null || serviceRunner.app != app) {
            // A new app process: the scanner singleton of an earlier test (its adapter gone) goes too.
            Field scanner = BleScanner.class.getDeclaredField("mScanner");
            scanner.setAccessible(true);
            scanner.set(null, null);
            serviceRunner = new ServiceRunner(app);
            new Handler(Looper.getMainLooper()).post(serviceRunner);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SettingConfig.saveDevice(device);
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * The app's singletons outlive a Robolectric test: a test that runs after another in the same
     * class starts with a new scanner, settings, broadcast manager (no receivers of the earlier
     * test's screens) and mass-data queue.
     */
    public static void freshStatics() throws Exception {
        for (Field f : new Field[]{BleScanner.class.getDeclaredField("mScanner"), SettingConfig.class.getDeclaredField("config"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        BleOperation.MassDataCmd.cleanUp();
    }

    /** Clicks the row of a list that shows the text (or holds it, for a row of a SimpleAdapter). */
    public static void clickItem(AdapterView<?> list, Object text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item.equals(text) || item instanceof HashMap && ((HashMap<?, ?>) item).containsValue(text)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Turns the phone's Bluetooth off or on, telling the app as the phone does. */
    public static void switchBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /**
     * The phone's side of BleSportsService, which Robolectric only records: every 50 ms it starts
     * the service when the app asked for it with a watch address, and destroys it once it stopped
     * itself. Binds are answered with the binder of the service that runs, or runs next.
     */
    private static class ServiceRunner implements Runnable {
        private final Application app;
        private ServiceController<BleSportsService> service;
        private boolean running;

        ServiceRunner(Application app) {
            this.app = app;
            prepare();
        }

        private void prepare() {
            service = Robolectric.buildService(BleSportsService.class);
            running = false;
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BleSportsService.class), service.get().onBind(null));
        }

        @Override
        public void run() {
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (!running && start.hasExtra("com.jaltatec.libraray.deviceMac")) {
                    service.withIntent(start).create().startCommand(0, 1);
                    running = true;
                }
            }
            if (running && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                prepare();
            }
            new Handler(Looper.getMainLooper()).postDelayed(this, 50);
        }
    }

    @Test
    public void opensThePedometerScreenFor198AndThe353ScreenFor353() throws Exception {
        Activity main = launch(198);
        assertTrue(main instanceof PedometerActivity);
        assertFalse(main.isFinishing());
        assertEquals("Pedometer", ((TextView) main.findViewById(R.id.title_bar_name)).getText().toString());

        assertTrue(launch(353) instanceof Pedometer353Activity);
        // A router: it leaves the back stack once the main screen is up, so one Back leaves the app.
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, LaunchActivity.class), 0);
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }
}
