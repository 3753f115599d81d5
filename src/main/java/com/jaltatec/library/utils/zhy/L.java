package com.jaltatec.library.utils.zhy;

import android.util.Log;

/**
 * Log helper. Nothing is logged unless isDebug is true. The tag is the simple name of the calling
 * class. With arguments, the message is built with String.format; a message without any '%' gets
 * the arguments appended instead, so L.e(TAG, "text") keeps the text.
 */
public class L {

    public static boolean isDebug = false;

    private L() {
    }

    public static void setUp(boolean debug) {
        isDebug = debug;
    }

    /**
     * Logs the name of the calling method.
     */
    public static void c() {
        if (isDebug) {
            StackTraceElement caller = getCaller();
            Log.d(getTag(caller), caller.getMethodName() + "()");
        }
    }

    public static void v(String fmt, Object... args) {
        if (isDebug) Log.v(getTag(getCaller()), format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        if (isDebug) Log.d(getTag(getCaller()), format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        if (isDebug) Log.i(getTag(getCaller()), format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        if (isDebug) Log.w(getTag(getCaller()), format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        if (isDebug) Log.e(getTag(getCaller()), format(fmt, args));
    }

    public static void e(Exception e) {
        if (isDebug) Log.e(getTag(getCaller()), String.valueOf(e), e);
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        if (fmt != null && fmt.indexOf('%') >= 0) {
            try {
                return String.format(fmt, args);
            } catch (RuntimeException ignored) {
                // falls through to plain concatenation
            }
        }
        StringBuilder sb = new StringBuilder(String.valueOf(fmt));
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    private static StackTraceElement getCaller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (StackTraceElement element : trace) {
            if (!element.getClassName().equals(L.class.getName())) {
                return element;
            }
        }
        return trace[trace.length - 1];
    }

    private static String getTag(StackTraceElement caller) {
        String name = caller.getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return inner > 0 ? name.substring(0, inner) : name;
    }
}
