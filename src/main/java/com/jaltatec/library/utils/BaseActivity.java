package com.jaltatec.library.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain base screen: installs the crash handler like the other screens do.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
    }
}
