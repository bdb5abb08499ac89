// Stand-in for the host application's common library: the client identification string (QUA2).
package com.tencent.common.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

public class TesQBInfoUtils {
    public static String getQUA2() {
        Context c = ActivityThread.currentApplication();
        String version = "";
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return "PR=" + c.getPackageName() + "&VE=" + version + "&MO=" + Build.MODEL
                + "&RL=" + dm.widthPixels + "*" + dm.heightPixels
                + "&OS=" + Build.VERSION.RELEASE + "&API=" + Build.VERSION.SDK_INT;
    }
}
