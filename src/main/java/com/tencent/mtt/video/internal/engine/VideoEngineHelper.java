package com.tencent.mtt.video.internal.engine;

import android.os.Build;

import com.tencent.mtt.video.internal.media.WonderPlayer;

/**
 * Tells the native engine about the device once. Until its library is loaded the calls fail and
 * the next player tries again.
 */
public class VideoEngineHelper {
    private static boolean done;

    public static synchronized void init() {
        if (done)
            return;
        try {
            WonderPlayer.setAndroidSDKVersion(Build.VERSION.SDK_INT);
            WonderPlayer.setMachineModel(Build.MODEL);
            done = true;
        } catch (UnsatisfiedLinkError e) {
            // engine library not loaded yet
        }
    }
}
