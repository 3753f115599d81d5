package com.jaltatec.library.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jaltatec.library.utils.zhy.L;

import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {

    private ScreenShot() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Draws the activity's decor view and cuts off the status bar at the top (its height is
     * SystemUtil.getStatusBarHeight, so window y minus that height is a y in the result). Returns
     * null when the window has not been laid out yet.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(full));

        int statusBarHeight = SystemUtil.getStatusBarHeight(activity);
        if (statusBarHeight <= 0 || statusBarHeight >= height) {
            return full;
        }
        Bitmap b = Bitmap.createBitmap(full, 0, statusBarHeight, width, height - statusBarHeight);
        full.recycle();
        return b;
    }

    /**
     * Saves a screenshot of the activity as a PNG at filePath. Failures are logged only.
     */
    public static void shoot(Activity activity, String filePath) {
        Bitmap b = takeScreenShot(activity);
        if (b == null) {
            L.w("shoot: no screenshot, window not laid out");
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            L.e(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Measures and lays out a view that is not attached to a window at its wrapped size, and
     * draws it into a drawable (e.g. a map marker icon).
     */
    public static Drawable convertViewToDrawable(Context context, View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return new BitmapDrawable(context.getResources(), b);
    }
}
