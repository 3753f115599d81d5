package com.jaltatec.blesports.login;

import com.jaltatec.blesports.BleSportsApplication;

/**
 * The cloud account, kept in the application's "setting" preferences. Both values are null while
 * nobody is logged in.
 */
public class LoginConfig {
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_PWD = "userPwd";

    public static String getUserId() {
        return BleSportsApplication.getConfig().getString(KEY_USER_ID, null);
    }

    public static String getUserPwd() {
        return BleSportsApplication.getConfig().getString(KEY_USER_PWD, null);
    }

    public static void save(String userId, String userPwd) {
        BleSportsApplication.getConfig().edit().putString(KEY_USER_ID, userId).putString(KEY_USER_PWD, userPwd).apply();
    }
}
