package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.widget.TextView;

import com.jaltatec.blesports.pedometer.Pedometer353Activity;
import com.jaltatec.blesports.pedometer.PedometerActivity;
import com.jaltatec.blesports.setting.SettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** A phone with BLE, Bluetooth on and location allowed: starts the launcher and opens the screen it starts. */
    static Activity launch(int device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SettingConfig.saveDevice(device);
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void opensThePedometerScreenFor198AndThe353ScreenFor353() throws Exception {
        Activity main = launch(198);
        assertTrue(main instanceof PedometerActivity);
        assertFalse(main.isFinishing());
        assertEquals("Pedometer", ((TextView) main.findViewById(R.id.title_bar_name)).getText().toString());

        assertTrue(launch(353) instanceof Pedometer353Activity);
    }
}
