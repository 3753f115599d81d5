package com.jaltatec.blesports.util;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Replaces each {i} in pattern with String.valueOf(args[i]), e.g.
     * format("code={0}, result={1}", 1, -1) gives "code=1, result=-1". Unlike MessageFormat,
     * numbers get no grouping separators.
     */
    public static String format(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
