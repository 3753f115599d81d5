package com.jaltatec.blesports.dfu.auto;

import android.content.SharedPreferences;

import com.jaltatec.blesports.BleSportsApplication;

/**
 * Remembers the one firmware version the user chose to ignore, so the automatic check stops
 * offering it. A newer version is offered again.
 */
public class DfuConfig {
    public static final String KEY_IGNORE_VERSION = "dfuIgnoreVersion";

    private static SharedPreferences getConfig() {
        return BleSportsApplication.getConfig();
    }

    public static boolean isIgnoreVersion(String version) {
        return version != null && version.equals(getConfig().getString(KEY_IGNORE_VERSION, null));
    }

    public static void saveIgnoreVersion(String version) {
        getConfig().edit().putString(KEY_IGNORE_VERSION, version).apply();
    }
}
