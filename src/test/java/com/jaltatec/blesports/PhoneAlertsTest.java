/*
 * Checks what the phone forwards to a connected watch: incoming calls, the end of a call, SMS, and
 * notifications from listed apps. It compares the command frames the watch recorded. newFrames
 * keeps a cursor (seen) into the watch's command list, so each check sees only frames sent since
 * the one before. After connecting, each test calls it once to skip the frames the connection
 * itself sent. message checks the header frame and puts the text back together from the packets
 * after it. The last test checks that launch asks for notification access, and that after the
 * neutral button a second launch does not ask again.
 */
package com.jaltatec.blesports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.jaltatec.blesports.phone.NotificationMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class PhoneAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInWatch watch;
    /**
     * Number of frames already returned by newFrames. It starts at 0 for each test instance.
     */
    private int seen;

    /** The command frames the watch got since the last call. */
    private List<byte[]> newFrames() {
        List<byte[]> all = watch.commands();
        // subList is only a view of the watch's list. Copying it keeps the returned frames fixed
        // when more commands arrive.
        List<byte[]> frames = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return frames;
    }

    private static byte[] frame(int... bytes) {
        // Every frame is 20 bytes long, and bytes not given stay 0. So frame(3, 1, 2) is 3, 1, 2
        // followed by 17 zeros.
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        return frame;
    }

    /** Checks the first frame, then decodes the message packets (3,1,amount,index,16 bytes) after it. */
    private String message(byte[] first) {
        List<byte[]> frames = newFrames();
        assertArrayEquals(first, frames.get(0));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 1; i < frames.size(); i++) {
            // Packets are numbered from 1, and each carries the packet count. With three frames in
            // all, the count is 2 and the indexes are 1 and 2. Each packet carries 16 text bytes,
            // at most 8 UTF-16 units.
            assertArrayEquals(new byte[]{3, 1, (byte) (frames.size() - 1), (byte) i}, Arrays.copyOf(frames.get(i), 4));
            text.write(frames.get(i), 4, 16);
        }
        // The last packet is padded with zero bytes, which decode as \0 characters. Removing them
        // leaves only the text.
        return new String(text.toByteArray(), StandardCharsets.UTF_16LE).replace("\0", "");
    }

    /** A GSM SMS-DELIVER PDU from +43123456789 with a UCS-2 body. */
    private static byte[] smsPdu(String body) {
        // The body is encoded as big-endian UTF-16, and its byte length goes in the header's last
        // byte. For example, the 44-character body below gives 88.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x34, 0x21, 0x43, 0x65, (byte) 0x87, (byte) 0xF9,
                0x00, 0x08, 0x52, 0x10, 0x21, 0x11, 0x53, 0x00, 0x00, (byte) text.length}, 0, 20);
        // The body follows straight after the 20 header bytes.
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    @Test
    public void callsAndSmsReachTheWatch() throws Exception {
        // Both permissions are granted before connecting, so the call and SMS checks run with them
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        watch = AntiLostTest.connectWatch();
        newFrames();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The shadowed call state is set to ringing along with the broadcasts below.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+43123456789");
        // Since Android 9 the broadcast also comes without the number (no call-log access).
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        AntiLostTest.idle(1);
        // A ringing broadcast without a number sends nothing. Only the one that carries
        // EXTRA_INCOMING_NUMBER leads to frames.
        assertEquals(0, newFrames().size());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+43123456789"));
        AntiLostTest.idle(1);
        // The 12-character number is 24 UTF-16LE bytes, so it needs two 16-byte packets after the
        // header.
        assertEquals("+43123456789", message(frame(3, 1, 2)));

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AntiLostTest.idle(1);
        // When the call ends, the watch gets this header frame. Any text after it must decode to
        // an empty string.
        assertEquals("", message(frame(3, 1, 3)));

        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("Meet me at the gate at eight, bring the keys")}));
        // The SMS body is 88 bytes in UTF-16LE. The watch must get "Meet me at the gate at eight,"
        // (29 characters) plus "...", which is 32 characters or 64 bytes, sent as four packets.
        AntiLostTest.idle(1);
        // Longer than 64 bytes of UTF-16LE: cut, ending in "...".
        assertEquals("Meet me at the gate at eight,...", message(frame(3, 1, 1, 'S', 'M', 'S')));
    }

    @Test
    public void notificationsOfListedAppsOnlyReachTheWatch() throws Exception {
        watch = AntiLostTest.connectWatch();
        newFrames();
        // The monitor is built and created as a service, and onNotificationPosted is called by
        // hand instead of by the system.
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        // Only tickerText is set on the notification. That text is what must reach the watch.
        Notification notification = new Notification();
        notification.tickerText = "Anna: see you";

        monitor.onNotificationPosted(new StatusBarNotification("com.example.other", "com.example.other", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0));
        AntiLostTest.idle(1);
        // A notification from com.example.other must send no frames.
        assertEquals(0, newFrames().size());

        monitor.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0));
        AntiLostTest.idle(1);
        // The same notification from com.whatsapp must be forwarded. Its header frame carries the
        // app's name after the leading bytes.
        assertEquals("Anna: see you", message(frame(3, 1, 1, 'W', 'h', 'a', 't', 's', 'A', 'p', 'p')));
    }

    @Test
    public void missingNotificationAccessIsAskedForUntilDeclined() throws Exception {
        LaunchActivityTest.launch(199);
        // Notification access is not granted here, so the launch must show this dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_enable_notification_acccess), shadowOf(dialog).getMessage().toString());
        // The neutral button is the one that declines. Idling the main looper lets its click
        // handling finish before the next launch.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        // Clearing the recorded dialogs means a null below can only come from the second launch
        // showing no dialog.
        ShadowAlertDialog.reset();
        LaunchActivityTest.launch(199);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
