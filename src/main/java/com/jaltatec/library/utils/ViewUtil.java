/*
 * Static view helpers that put one string resource on many TextViews at once, or show a drawable
 * resource tinted with a colour as an ImageView's image or background.
 */
package com.jaltatec.library.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtil {
    /**
     * Puts the library's dash string into every given view; with no views it does nothing.
     */
    public static void setDash(TextView... textViews) {
        setText(R.string.libutils_dash, textViews);
    }

    public static void setText(int resId, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setText(resId);
        }
    }

    public static void setImageDrawable(Context context, ImageView imageView, int res, int color) {
        Drawable originalDrawable = ContextCompat.getDrawable(context, res);
        Drawable wrappedDrawable = DrawableCompat.wrap(originalDrawable);
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable drawable = wrappedDrawable.mutate();
        DrawableCompat.setTint(drawable, color);
        imageView.setImageDrawable(drawable);
    }
    
    /**
     * Same tinting as setImageDrawable, but applied as the view background.
     */
    public static void setBackground(Context context, ImageView imageView, int res, int color) {
        Drawable originalDrawable = ContextCompat.getDrawable(context, res);
        Drawable wrappedDrawable = DrawableCompat.wrap(originalDrawable);
        Drawable drawable = wrappedDrawable.mutate();
        DrawableCompat.setTint(drawable, color);
        imageView.setBackground(drawable);
    }
}
