/*
 * Runs the update paths end to end in Robolectric against a SyncServer started for each test.
 * System properties for the sync, DFU and almanac addresses point at that server. Each test
 * launches the app, reports a connected Wi-Fi network and brings a scripted watch in range. await
 * waits for background work by alternating short sleeps with main-looper time. flash opens
 * DfuActivity and runs DfuService itself when the DFU-found broadcast arrives, since Robolectric
 * only records service starts. The firmware the watch received is then compared with the data
 * records of the served or built-in HEX file.
 */
package com.jaltatec.blesports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jaltatec.blesports.antilost.AntiLostConfig;
import com.jaltatec.blesports.dfu.DfuActivity;
import com.jaltatec.blesports.dfu.DfuService;
import com.jaltatec.blesports.dfu.auto.DfuAutoActivity;
import com.jaltatec.blesports.gps.alp.AlpUtil;
import com.jaltatec.blesports.pedometer.Pedometer353Activity;
import com.jaltatec.blesports.setting.SettingConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cloud.SyncServer;
import standin.StandInWatch;

/**
 * Firmware update (check, offer, download, DFU into the stand-in watch) and the GPS almanac (ALP)
 * written to a 353, against the cloud stand-in, which holds firmware 2.10.0 for PD199N.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoPing.class)
public class UpdateTest {
    /**
     * The HEX file the server offers as the newer firmware; after a download-and-flash, the watch
     * must hold its data bytes.
     */
    private static final File NEW_FIRMWARE = new File(SyncServer.FILES, "firmware/PD199N/Px199-ap-FW2.10.0-HW1.4.10-170301.hex");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private Activity main;

    @Before
    public void startServer() throws Exception {
        LaunchActivityTest.freshStatics();
        // A new server for each test, using the temporary folder; the address is built from the
        // port it reports.
        server = new SyncServer(0, tmp.getRoot());
        String address = "http://127.0.0.1:" + server.port();
        System.setProperty("sync.server", address);
        System.setProperty("dfu.server", address);
        System.setProperty("alp.url", address + "/files/current_7d.alp");
    }

    @After
    public void stopServer() {
        // The download test turns the anti-lost alarm on, so it is turned off here and later tests
        // start without it.
        AntiLostConfig.saveAntiLostAlarm(false);
        server.stop();
        System.clearProperty("sync.server");
        System.clearProperty("dfu.server");
        System.clearProperty("alp.url");
    }

    private void online() {
        // Makes the ConnectivityManager report an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The main screen with the stand-in watch of the script connected and read, online. */
    private StandInWatch connect(String script, int device) throws Exception {
        StandInWatch watch = StandInWatch.fromScript(script);
        main = LaunchActivityTest.launch(device);
        online();
        watch.comeInRange();
        // Ten seconds of looper time to connect to the watch and read it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(watch.isConnected());
        return watch;
    }

    /** The app's tasks and the DFU service run on other threads: runs the main looper until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus 100 ms of main-looper time, about 10 s of real
        // waiting; the sleeps give other threads time to post to the looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The latest toast is put in the failure message, to show what the app last reported.
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the firmware screen with the file; Robolectric only records the DFU service it starts,
     * so it is run here once the watch is found in DFU mode. Returns when the screen has ended
     * (destroyed: the broadcast manager, a static, outlives the test).
     */
    private void flash(Intent screenIntent) throws InterruptedException {
        ActivityController<DfuActivity> screen = Robolectric.buildActivity(DfuActivity.class, screenIntent).setup();
        // The screen's DfuService start is only recorded. When the DFU-found broadcast arrives,
        // this receiver builds every recorded DfuService start and runs its command.
        BroadcastReceiver dfuService = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Intent start : shadowOf(app).getAllStartedServices()) {
                    if (DfuService.class.getName().equals(start.getComponent().getClassName())) {
                        Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
                    }
                }
            }
        };
        // Registered before the wait, so the broadcast sent when the watch is found in DFU mode is
        // not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(dfuService, new IntentFilter(BleSportsService.BROADCAST_DFU_FOUND));
        await(screen.get()::isFinishing);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(dfuService);
        // Unregistered first, then the screen is destroyed, so no receiver stays on the static
        // broadcast manager into later tests.
        screen.pause().stop().destroy();
    }

    /** The bytes of an Intel HEX file's data records. */
    private static byte[] image(byte[] hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : new String(hex).split("\n")) {
            // An Intel HEX record is ':', then the byte count (chars 1-2), the address (3-6), the
            // type (7-8) and the data from char 9. Only type 00 records are kept, in file order,
            // and their addresses are ignored. For example, a count of 10 hex is 16 bytes, read
            // from chars 9 to 40.
            if (line.startsWith(":") && line.substring(7, 9).equals("00")) {
                for (int i = 9; i < 9 + 2 * Integer.parseInt(line.substring(1, 3), 16); i += 2) {
                    out.write(Integer.parseInt(line.substring(i, i + 2), 16));
                }
            }
        }
        return out.toByteArray();
    }

    @Test
    public void offersTheNewerFirmwareAfterASyncUntilThatVersionIsIgnored() throws Exception {
        connect("stubs/watch/pd199n.watch", 199);
        AlertDialog offer = awaitDialog("New firmware 2.10.0 is available (the watch has 2.4.19). Download it now?");
        // Neutral ignores this version; the rest of the test checks that a later sync does not
        // offer it again.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TitleBarActivity.BROADCAST_REQUEST_SYNC));
        ShadowLooper.idleMainLooper();
        // the check runs on the AsyncTask executor: done when a task queued after it runs
        CountDownLatch checked = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this task counts down only after the update
        // check queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // The same dialog object is still the latest, which shows no new offer was made.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkUpdateDownloadsTheFirmwareAndTheWatchIsFlashedWithIt() throws Exception {
        StandInWatch watch = connect("stubs/watch/pd199n.watch", 199);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ActivityController<DfuAutoActivity> screen = Robolectric.buildActivity(DfuAutoActivity.class).setup();
        screen.get().findViewById(R.id.btn_check_update).performClick();
        awaitDialog("New firmware 2.10.0 is available (the watch has 2.4.19). Download it now?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting starts the download; the wait ends once the screen has started its next
        // activity, the one flash opens.
        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);

        // a watch restarting for the update sounds no anti-lost alarm
        AntiLostConfig.saveAntiLostAlarm(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm volume is set to 0 with the anti-lost alarm on; the assert after flashing
        // shows the volume stayed at 0.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        flash(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals("The firmware update is complete", ShadowToast.getTextOfLatestToast());
        // The watch must hold exactly the data bytes of the served HEX file.
        assertArrayEquals(image(Files.readAllBytes(NEW_FIRMWARE.toPath())), watch.firmware());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        screen.pause().stop().destroy();
    }

    @Test
    public void manualUpdateFlashesTheBuiltInFirmware() throws Exception {
        StandInWatch watch = connect("stubs/watch/pd199n.watch", 199);
        ActivityController<DfuAutoActivity> screen = Robolectric.buildActivity(DfuAutoActivity.class).setup();
        screen.get().findViewById(R.id.btn_manual_update).performClick();
        // The screen is destroyed before its recorded intent is taken; the recorded intent is
        // still there afterwards.
        screen.pause().stop().destroy();
        flash(shadowOf(screen.get()).getNextStartedActivity());
        // The built-in firmware is the asset that getDefaultFirmware names.
        byte[] hex = Files.readAllBytes(new File("src/main/assets", SettingConfig.getDefaultFirmware()).toPath());
        assertArrayEquals(image(hex), watch.firmware());
    }

    @Test
    public void theAlmanacIsDownloadedOnceAndWrittenToThe353In4KBlocks() throws Exception {
        StandInWatch watch = StandInWatch.fromScript("stubs/watch/mg353n-alp.watch");
        LaunchActivityTest.launch(353);
        online();
        // the main screen, opened again online, downloads the file; opened once more it keeps it
        Robolectric.buildActivity(Pedometer353Activity.class).setup();
        File alp = AlpUtil.getAlpFile(app);
        byte[] served = Files.readAllBytes(new File(SyncServer.FILES, "current_7d.alp").toPath());
        await(() -> alp.length() == served.length);
        long downloaded = alp.lastModified();
        // A second opening must leave the file alone, which the unchanged modification time at the
        // end shows.
        Robolectric.buildActivity(Pedometer353Activity.class).setup();

        watch.comeInRange();
        // The served almanac reaches the watch in two blocks.
        await(() -> watch.blocks().size() == 2);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        watch.blocks().forEach(written::writeBytes);
        // The blocks are joined in order, and only as many bytes as the served file has are
        // compared.
        assertArrayEquals(served, Arrays.copyOf(written.toByteArray(), served.length));
        assertEquals(downloaded, alp.lastModified());
    }
}
