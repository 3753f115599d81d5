/*
 * Keeps the running Application in a static field; getInstance returns null until onCreate has
 * run.
 */
package com.jaltatec.library.ble.protocol;

import android.app.Application;

public class BleApplication extends Application {
    private static BleApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static BleApplication getInstance() {
        return app;
    }

}
