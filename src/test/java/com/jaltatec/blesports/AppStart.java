package com.jaltatec.blesports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.blesports.setting.SettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInWatch;

/**
 * The start (README): runs the app from its launcher under Robolectric with a stand-in watch in
 * range (a script from stubs/watch), lets it scan, connect and read the watch, follows the main
 * screen it ends on, prints what that screen shows and saves a screenshot as target/start.png. Not
 * a test: run it with mvn test -Dtest=AppStart [-Ddevice=198|199|353] [-Dwatch=stubs/watch/….watch].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInWatch watch = StandInWatch.fromScript(System.getProperty("watch", "stubs/watch/pd199n.watch"));
        Activity main = LaunchActivityTest.launch(Integer.getInteger("device", 198));
        watch.comeInRange();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A watch of the other family makes the main screen start the other one.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().contains(".pedometer.Pedometer")) {
                main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
        }
        System.out.println("Watch: " + watch.name() + " " + watch.address()
                + (watch.isConnected() ? ", connected" : ", not connected") + (watch.isBonded() ? ", bonded" : "")
                + "; paired: " + SettingConfig.getPairedDeviceAddress() + ", model " + SettingConfig.getModel()
                + ", firmware " + SettingConfig.getFirmwareVersion());
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getName());
        print(root, "  ");
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
