// Stand-in for the host application's common library: the component's resources looked up by name.
package com.tencent.common.resources;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class TESResources {
    private static final String DP = "video_dp_";

    public static Resources getResources() {
        return ActivityThread.currentApplication().getResources();
    }

    private static int id(String name, String type) {
        Context c = ActivityThread.currentApplication();
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    public static String getString(String name) {
        return getResources().getString(id(name, "string"));
    }

    public static CharSequence getText(String name) {
        return getResources().getText(id(name, "string"));
    }

    public static Drawable getDrawable(String name) {
        return getResources().getDrawable(id(name, "drawable"));
    }

    public static Bitmap getBitmap(String name) {
        return BitmapFactory.decodeResource(getResources(), id(name, "drawable"));
    }

    public static int getColor(String name) {
        return getResources().getColor(id(name, "color"));
    }

    // "video_dp_N" (N may be fractional, e.g. "video_dp_1.5") is N dp in pixels, from the display density.
    public static int getDimensionPixelSize(String name) {
        if (name.startsWith(DP)) {
            return (int) (Float.parseFloat(name.substring(DP.length())) * getResources().getDisplayMetrics().density + 0.5f);
        }
        return getResources().getDimensionPixelSize(id(name, "dimen"));
    }
}
