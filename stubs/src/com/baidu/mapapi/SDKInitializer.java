// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /** Nothing to set up: the plain map keeps no global state. */
    public static void initialize(Context context) {
    }
}
