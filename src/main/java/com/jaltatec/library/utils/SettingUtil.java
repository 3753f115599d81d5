/*
 * Checks whether this app holds notification-listener or accessibility access, and opens the
 * matching system settings screens. The checks read Settings.Secure strings that hold
 * colon-separated flattened component names. isSettingOn matches on package alone. The
 * two-argument accessibility check first needs the global accessibility flag to equal 1, then
 * compares full "package/class" entries. The open methods only fire intents; the Activity overload
 * uses startActivityForResult so the caller gets a result callback.
 */
package com.jaltatec.library.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.jaltatec.library.utils.zhy.L;

import java.util.Set;

public class SettingUtil {
    /**
     * Secure setting key whose value is a colon-separated list of enabled notification listener
     * components.
     */
    private final static String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    public static boolean isNotificationListenerSettingOn(Context ctx) {
        return isSettingOn(ctx, ENABLED_NOTIFICATION_LISTENERS);
    }
    
    /**
     * Any component of this app in the list counts, so matching is by package only; an empty or
     * missing setting gives false.
     */
    private static boolean isSettingOn (Context ctx, String setting) {
        //package name of our application
        final String pkgName = ctx.getPackageName();
        final String flat = Settings.Secure.getString(ctx.getContentResolver(), setting);
        if (!TextUtils.isEmpty(flat)) {
            // For example "com.a/.X:com.b/com.b.Y" with package "com.b" finds a match on the
            // second entry.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // Entries that do not parse as a component give null and are skipped.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Not static, unlike the rest, so it needs an instance; it asks the support library for the
     * enabled listener packages.
     */
    public boolean isNotificationListenerEnabled(Context context) {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        return packageNames.contains(context.getPackageName());
    }

    public static void openNotificationAccessSetting(Context ctx) {
        ctx.startActivity(new Intent(
                ACTION_NOTIFICATION_LISTENER_SETTINGS));

    }
    
    /**
     * The activity gets requestCode back in onActivityResult when the settings screen returns.
     */
    public static void openNotificationAccessSetting(Activity ctx, int requestCode) {
        ctx.startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
    }
    
    public static void openAccessibilitySetting(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }
    
    public static void openAppDetailSetting (Context ctx) {
        Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The "package:<name>" URI points the details screen at this app.
            Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
            intent.setData(uri);
        ctx.startActivity(intent);
    }

    public static boolean isAccessibilitySettingsOn (Context ctx) {
        // Unlike the two-argument overload, this does not check the global ACCESSIBILITY_ENABLED
        // flag.
        return isSettingOn(ctx, "enabled_accessibility_services");
    }

    public static boolean isAccessibilitySettingsOn(Context mContext, Class<? extends AccessibilityService> servcieCls) {
        int accessibilityEnabled = 0;
        // The expected entry has the form "<package>/<canonical class name>", and it is compared
        // without regard to case.
        final String service = mContext.getPackageName() + "/" + servcieCls.getCanonicalName();

        try {
            // If the setting is missing, the exception is caught and the value stays 0, so the
            // method returns false.
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            if (L.isDebug)
                L.d("accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            if (L.isDebug)
                L.d("Error finding setting, default accessibility to not found: "
                        + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The enabled-services list is scanned only when the global flag is exactly 1.
        if (accessibilityEnabled == 1) {
            if (L.isDebug)
                L.v("***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (L.isDebug)
                        L.v("-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        if (L.isDebug)
                            L.v("We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            if (L.isDebug)
                L.v("***ACCESSIBILITY IS DISABLED***");
        }

        return false;
    }
}
