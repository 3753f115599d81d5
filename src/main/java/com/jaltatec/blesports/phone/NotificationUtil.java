/*
 * Asks the user to grant a system privilege through an alert dialog. The abstract base holds the
 * flow, and subclasses supply three hooks: whether the setting is on, the message resource, and
 * how to open the setting screen. showSettingDialogIfNoPrivilege always builds the
 * notification-listener variant. The dialog appears only when the setting is off and the stored
 * showRemind preference is true. It cannot be cancelled, so the user must pick settings, next
 * time, or never remind again.
 */
package com.jaltatec.blesports.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.SettingUtil;
import com.jaltatec.library.utils.zhy.SPUtils;

public abstract class NotificationUtil {

    public static void showSettingDialogIfNoPrivilege(Context ctx) {
        newInstance().enableNotificationMonitor(ctx);
    }

    /**
     * Always returns the notification-listener variant.
     */
    private static NotificationUtil newInstance() {
        return new NotificationImpl();
    }

    static class AccessibilityImpl extends NotificationUtil {

        @Override
        protected boolean isSettingOn(Context ctx) {
            return SettingUtil.isAccessibilitySettingsOn(ctx);
        }

        @Override
        protected int getAlertMsgResId(Context ctx) {
            return R.string.popup_enable_accessibility;
        }

        @Override
        protected void openSetting(Context ctx) {
            SettingUtil.openAccessibilitySetting(ctx);
        }
    }

    static class NotificationImpl extends NotificationUtil {
        @Override
        protected boolean isSettingOn(Context ctx) {
            return SettingUtil.isNotificationListenerSettingOn(ctx);
        }

        @Override
        protected int getAlertMsgResId(Context ctx) {
            return R.string.popup_enable_notification_acccess;
        }

        @Override
        protected void openSetting(Context ctx) {
            SettingUtil.openNotificationAccessSetting(ctx);
        }
    }


    protected abstract boolean isSettingOn(Context ctx);

    protected abstract int getAlertMsgResId(Context ctx);

    protected abstract void openSetting(Context ctx);


    /**
     * Preference key shared by both variants; once it is stored as false, neither variant shows
     * its dialog again.
     */
    private static final String SHOW_REMIND = "showRemind";

    private void enableNotificationMonitor(final Context ctx) {
        if (!isSettingOn(ctx) && isShowNotificationAccessRemind(ctx)) {
            showNotificationAccessAlert(ctx);
        }
    }

    private void showNotificationAccessAlert(final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.popup_title)
                .setMessage(getAlertMsgResId(ctx))
                .setPositiveButton(R.string.popup_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSetting(ctx);
                    }
                }).setNegativeButton(R.string.next_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNeutralButton(R.string.no_longer_remind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this choice stores false. "Next time" leaves the preference alone, so the
                // dialog returns on the next call while the setting is still off.
                SPUtils.put(ctx, SHOW_REMIND, false);
            }
        }).setCancelable(false)
                .show();
    }

    /**
     * Defaults to true, so reminders show until the user chooses not to be reminded.
     */
    private boolean isShowNotificationAccessRemind(Context ctx){
        return SPUtils.getBoolean(ctx, SHOW_REMIND, true);
    }
}
