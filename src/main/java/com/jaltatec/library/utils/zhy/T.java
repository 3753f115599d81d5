/*
 * Shows a short toast with the text of a string resource id.
 */
package com.jaltatec.library.utils.zhy;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper.
 */
public class T {

    private T() {
    }

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
