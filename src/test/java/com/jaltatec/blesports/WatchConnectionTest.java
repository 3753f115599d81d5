package com.jaltatec.blesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.operation.BleOperation.MassDataCmd;
import com.jaltatec.library.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {

    /**
     * A PD199N in range is connected, bonded, set to the phone's time, read and paired; a watch
     * named ABPD199… is not connected, nor, once paired, a second watch with another address.
     */
    @Test
    public void pairsThePd199nButNotAForeignOrASecondWatch() throws Exception {
        StandInWatch foreign = StandInWatch.fromScript("stubs/watch/abpd199.watch");
        StandInWatch watch = StandInWatch.fromScript("stubs/watch/pd199n.watch");
        StandInWatch second = StandInWatch.fromScript("stubs/watch/pd199n-second.watch");
        LaunchActivityTest.launch(198);
        foreign.comeInRange();
        idle();
        assertFalse(foreign.isConnected());

        watch.comeInRange();
        idle();
        assertTrue(watch.isConnected());
        assertTrue(watch.isBonded());
        byte[] time = watch.writes(NordicBleUUID.UDS_CHAR_CURRENT_TIME_UUID).get(0);
        assertEquals(4, time.length);
        assertEquals(DateUtil.getCurrentSecondOverY2k(), ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN).getInt(), 10);
        assertEquals(199, SettingConfig.getDevice());
        assertEquals(watch.address(), SettingConfig.getPairedDeviceAddress());

        watch.leaveRange();
        second.comeInRange();
        idle();
        assertFalse(second.isConnected());
        watch.comeInRange();
        idle();
        assertTrue(watch.isConnected());
    }

    /** Bluetooth off closes the main screen; with it on again, a new start connects the paired watch. */
    @Test
    public void bluetoothOffClosesTheMainScreenAndANewStartReconnects() throws Exception {
        StandInWatch watch = StandInWatch.fromScript("stubs/watch/pd199n.watch");
        Activity main = LaunchActivityTest.launch(198);
        watch.comeInRange();
        idle();
        assertTrue(watch.isConnected());

        LaunchActivityTest.switchBluetooth(false);
        idle();
        assertTrue(main.isFinishing());
        assertFalse(watch.isConnected());

        LaunchActivityTest.switchBluetooth(true);
        LaunchActivityTest.launch(199);
        idle();
        assertTrue(watch.isConnected());
    }

    /**
     * The sync's mass-data transaction: a command that finishes before the next one joins does not
     * end it early, and one that no command joins ends at endTransaction, so the next can begin.
     */
    @Test
    public void massDataTransactionEndsOnceAfterItsLastCommand() {
        boolean[] finished = {false};
        MassDataCmd.cleanUp();
        MassDataCmd.beginTransaction();
        queued();
        MassDataCmd.queuedCmdExecuteSucceed();
        queued();
        MassDataCmd.endTransaction(() -> finished[0] = true);
        assertFalse(finished[0]);
        MassDataCmd.queuedCmdExecuteSucceed();
        assertTrue(finished[0]);

        finished[0] = false;
        MassDataCmd.beginTransaction();
        MassDataCmd.endTransaction(() -> finished[0] = true);
        assertTrue(finished[0]);
        MassDataCmd.beginTransaction();
        MassDataCmd.cleanUp();
    }

    private static void queued() {
        new MassDataCmd() {
            @Override
            public void execute() {
            }
        }.addIntoQueue();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
