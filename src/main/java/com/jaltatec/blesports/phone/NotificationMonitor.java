/*
 * Watches posted status-bar notifications. While the BLE device is connected, it forwards the
 * ticker text of notifications from apps listed in the msg_app_filter XML resource, tagged with
 * the message type mapped to the app's package. Forwarding goes through
 * BlePhoneOperation.getInstance, which throws if no instance has been built. Notifications without
 * ticker text are skipped, and removals are only logged.
 */
package com.jaltatec.blesports.phone;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Map;

public class NotificationMonitor extends NotificationListenerService {

    private Map<String,String> appMap;

    public NotificationMonitor() {
    }

    /**
     * The filter map is read from the XML resource on first use and reused afterwards; the inner
     * null check stops two threads that pass the outer check from both loading it.
     */
    private Map<String, String> getAppMap() {
        if (appMap == null) {
            synchronized (this) {
                if (appMap == null) {
                    appMap = ResourceUtil.getHashMapResource(this, R.xml.msg_app_filter);
                }
            }
        }
        return appMap;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (L.isDebug) {
            L.d("Notification posted, source=" + sbn.getPackageName());
        }
        if (BleSportsApplication.getInstance().isBleConnected()) {
            // A package missing from the filter yields null, and that notification is ignored.
            String msgType = getAppMap().get(sbn.getPackageName());
            if (msgType != null) {
                if (L.isDebug) {
                    L.i("received interested message, vibrate device");
                }
                // Only tickerText is forwarded, so a notification from a listed app that has no
                // ticker text sends nothing to the device.
                if (sbn.getNotification().tickerText != null) {
                    String msg = sbn.getNotification().tickerText.toString();
                    BlePhoneOperation.getInstance().writeCmdOfReceivedMessage(msgType, msg);
                    if (L.isDebug) {
                        L.i("msgType=%s, msg=%s", msgType, msg);
                    }
                } else {
                    if (L.isDebug) {
                        L.i("msg=null, ignore it...");
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (L.isDebug) {
            L.i("Notification removed, source=" + sbn.getPackageName());
        }
    }

}
