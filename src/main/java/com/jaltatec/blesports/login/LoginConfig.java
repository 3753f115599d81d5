package com.jaltatec.blesports.login;

import android.content.SharedPreferences;

import com.jaltatec.blesports.BleSportsApplication;

/**
 * The cloud account, kept in the application's "setting" preferences. Both values are null while
 * nobody is logged in.
 */
public class LoginConfig {
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_PWD = "userPwd";

    private static SharedPreferences config;

    private static SharedPreferences getConfig() {
        if (config == null) {
            config = BleSportsApplication.getConfig();
        }
        return config;
    }

    public static String getUserId() {
        return getConfig().getString(KEY_USER_ID, null);
    }

    public static String getUserPwd() {
        return getConfig().getString(KEY_USER_PWD, null);
    }

    public static void save(String userId, String userPwd) {
        getConfig().edit().putString(KEY_USER_ID, userId).putString(KEY_USER_PWD, userPwd).apply();
    }
}
