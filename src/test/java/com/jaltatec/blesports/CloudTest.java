/*
 * Runs the login, sync and rank features against a SyncServer started for each test on a free
 * local port, with its files in a temporary folder. startServer publishes the port through the
 * sync.server system property, and stopServer stops the server and clears the property again. The
 * app does its network work on AsyncTasks, so tests poll with await, which mixes real sleeps with
 * runs of the main looper, and they read outcomes from the latest toast.
 */
package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatec.blesports.login.LoginActivity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.pedometer.PedometerBiz;
import com.jaltatec.blesports.rank.RankListActivity;
import com.jaltatec.blesports.sync.SyncRank;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import cloud.SyncServer;

/** Login, sync and rank against the cloud stand-in, started here on a free port with its seed data. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so uploads
     * from one test cannot be seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SyncServer server;
    private File data;

    @Before
    public void startServer() throws Exception {
        data = new File(tmp.getRoot(), "data");
        // Port 0 lets the server choose any free port; server.port() reports the one it chose.
        server = new SyncServer(0, data);
        // Set before any activity is launched in the test.
        System.setProperty("sync.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        // Stopping the server and clearing the property keep the next test from pointing at a
        // closed port.
        server.stop();
        System.clearProperty("sync.server");
    }

    /** The main screen, online again after launch (which takes the network away): the server is on 127.0.0.1. */
    private static Activity launchOnline() throws Exception {
        Activity main = LaunchActivityTest.launch(198);
        // A connected Wi-Fi network is installed after the launch, because the launch takes the
        // network away.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        return main;
    }

    /** The app's AsyncTasks run on other threads: runs the main looper until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, so about ten seconds of real time, each followed by running
        // whatever the background tasks posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop; the message carries the latest toast to show what the
        // app reported instead.
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    @Test
    public void syncButtonOpensLoginWhichRefusesEmptyAndWrongPasswordsAndKeepsTheRightOne() throws Exception {
        Activity main = launchOnline();
        main.findViewById(R.id.ib_sync).performClick();
        // The sync button started LoginActivity; its intent is taken from the shadow so the login
        // screen can be built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.et_user_id)).setText("alice@example.com");
        EditText pwd = login.findViewById(R.id.et_user_pwd);
        // An empty password is refused with a toast right away; no await is needed because the
        // check happens before any request.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());

        pwd.setText("alice999");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password needs a round trip to the server, hence await, and no user id is stored
        // afterwards.
        await(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(LoginConfig.getUserId());

        pwd.setText("alice123");
        login.findViewById(R.id.btn_login).performClick();
        // The right password finishes the login screen and stores both the user id and the
        // password.
        await(login::isFinishing);
        assertEquals("alice@example.com", LoginConfig.getUserId());
        assertEquals("alice123", LoginConfig.getUserPwd());
    }

    @Test
    public void syncUploadsTheRecordsBringsDownAnotherPhonesAndFailsWhenTheServerIsDown() throws Exception {
        // A local record for today with 600 and 1234 is saved; its guid is kept so the uploaded
        // file can be searched for it.
        PedometerBiz.getInstance().saveSportsData(new Date(), 600, 1234);
        String guid = PedometerBiz.getInstance().getPedometerDataByDate(new Date()).getGuid();
        // Saved credentials make the sync button go straight to the server.
        LoginConfig.save("alice@example.com", "alice123");
        Activity main = launchOnline();

        main.findViewById(R.id.ib_sync).performClick();
        await(() -> "Sync succeeded".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps each user's pedometer records in a file under that user's folder in the
        // data directory.
        String uploaded = new String(Files.readAllBytes(new File(data, "alice@example.com/pedometer.json").toPath()));
        assertTrue(uploaded.contains(guid));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // The record from three days ago, with 4321 steps, is not saved by this test, so it must
        // have come down from the server's seed data.
        assertEquals(4321, PedometerBiz.getInstance().getPedometerDataByDate(day.getTime()).getStep());

        // With the server stopped, the same click must end in the failure toast.
        server.stop();
        main.findViewById(R.id.ib_sync).performClick();
        await(() -> "Sync failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rankListShowsTheWeeklyStepsOfTheServersUsers() throws Exception {
        LoginConfig.save("bob@example.com", "bob123");
        // The test expects sync() to return 0 before the rank list is opened.
        assertEquals(0, SyncRank.getInstance().sync());

        ListView list = Robolectric.buildActivity(RankListActivity.class).setup().get().findViewById(R.id.lv_rank);
        // Two users, ordered by weekly steps: names carry a rank prefix and step counts a trailing
        // space.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1: bob", text(list, 0, R.id.tv_user_name));
        assertEquals("11000 ", text(list, 0, R.id.tv_step_num));
        assertEquals("2: alice", text(list, 1, R.id.tv_user_name));
        assertEquals("4321 ", text(list, 1, R.id.tv_step_num));
    }

    private static String text(ListView list, int position, int id) {
        // Passing null as the convertView makes the adapter build a fresh row for the position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
