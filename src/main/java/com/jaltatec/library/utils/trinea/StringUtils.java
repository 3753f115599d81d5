package com.jaltatec.library.utils.trinea;

import java.util.List;
import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * e.g. "heartRate" gives "HeartRate"; null and "" are returned as they are.
     */
    public static String capitalizeFirstLetter(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * e.g. "HeartRate" gives "heartRate"; null and "" are returned as they are.
     */
    public static String deCapitalizeFirstLetter(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Splits before each upper-case letter that follows a lower-case letter or digit, e.g.
     * "PedometerDetail" gives {"Pedometer", "Detail"}.
     */
    public static String[] splitByCamelCase(String str) {
        return str.split("(?<=[a-z0-9])(?=[A-Z])");
    }

    /**
     * String.format with Locale.US, so digits and separators do not depend on the phone's
     * language.
     */
    public static String formatUS(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * @return the elements as "[a, b, c]", or "null"
     */
    public static <T> String toString(List<T> list) {
        return String.valueOf(list);
    }
}
