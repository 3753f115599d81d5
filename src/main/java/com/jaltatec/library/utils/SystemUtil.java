package com.jaltatec.library.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public class SystemUtil {

    private SystemUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The application label as shown in the launcher.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    /**
     * The height in pixels of the system status bar, from the framework dimension; 0 if the
     * platform has none.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
