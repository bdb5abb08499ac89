// Stand-in for the host application's common library: log helpers over android.util.Log.
package com.tencent.common.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, int value) {
        Log.d(tag, msg + value);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, "", t);
    }
}
