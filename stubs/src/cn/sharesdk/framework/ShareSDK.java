// Plain stand-in for ShareSDK (not served); see README.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private ShareSDK() {
    }

    /**
     * Nothing to set up: OnekeyShare hands its content to the system share sheet.
     */
    public static void initSDK(Context context) {
    }
}
