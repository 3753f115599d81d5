package com.jaltatec.blesports.antilost;

import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.jaltatec.blesports.BleSportsApplication;

/**
 * Anti-lost settings and the last place where the watch was lost, kept in the application's
 * "setting" preferences.
 */
public class AntiLostConfig {
    public static final String KEY_ANTI_LOST_ALARM = "antiLostAlarm";
    /**
     * true: alarm when the watch is far (RSSI below -89); false: already when it is near (below
     * -79).
     */
    public static final String KEY_ALARM_DISTANCE_FAR = "alarmDistanceFar";

    public static final String KEY_DISCONNECTED_TIME = "disconnectedTime";
    public static final String KEY_DISCONNECTED_LATITUDE = "disconnectedLatitude";
    public static final String KEY_DISCONNECTED_LONGITUDE = "disconnectedLongitude";
    public static final String KEY_DISCONNECTED_ADDRESS = "disconnectedAddress";

    private static SharedPreferences getConfig() {
        return BleSportsApplication.getConfig();
    }

    public static boolean isAntiLostAlarmOn() {
        return getConfig().getBoolean(KEY_ANTI_LOST_ALARM, false);
    }

    public static void saveAntiLostAlarm(boolean isAlarmOn) {
        getConfig().edit().putBoolean(KEY_ANTI_LOST_ALARM, isAlarmOn).apply();
    }

    public static boolean isAlarmDistanceFar() {
        return getConfig().getBoolean(KEY_ALARM_DISTANCE_FAR, false);
    }

    public static void saveAlarmDistance(boolean isFar) {
        getConfig().edit().putBoolean(KEY_ALARM_DISTANCE_FAR, isFar).apply();
    }

    /**
     * Replaces the stored disconnected location with this fix. The coordinates are those of the
     * fix (bd09ll, as LocationProvider requests), stored as the bits of the double.
     */
    public static void saveDisconnectedLocation(BDLocation location) {
        getConfig().edit()
                .putString(KEY_DISCONNECTED_TIME, location.getTime())
                .putLong(KEY_DISCONNECTED_LATITUDE, Double.doubleToLongBits(location.getLatitude()))
                .putLong(KEY_DISCONNECTED_LONGITUDE, Double.doubleToLongBits(location.getLongitude()))
                .putString(KEY_DISCONNECTED_ADDRESS, location.getAddrStr())
                .apply();
    }

    /**
     * Time of the stored disconnected location as the location SDK gives it, or "" when none has
     * been stored.
     */
    public static String getTime() {
        return getConfig().getString(KEY_DISCONNECTED_TIME, "");
    }

    public static double getLatitude() {
        return Double.longBitsToDouble(getConfig().getLong(KEY_DISCONNECTED_LATITUDE, 0));
    }

    public static double getLongitude() {
        return Double.longBitsToDouble(getConfig().getLong(KEY_DISCONNECTED_LONGITUDE, 0));
    }

    public static String getAddrStr() {
        return getConfig().getString(KEY_DISCONNECTED_ADDRESS, "");
    }
}
