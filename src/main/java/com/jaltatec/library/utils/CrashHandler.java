package com.jaltatec.library.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before
 * init, so the system still reports the crash and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default. Calling it again (every screen does) only keeps the
     * newest context; the previous handler is remembered once.
     */
    public synchronized void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Log.e(TAG, "uncaught exception in thread " + thread.getName()
                    + ", app=" + (mContext != null ? mContext.getPackageName() : null)
                    + ", model=" + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT, ex);
        } catch (Throwable ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
