/*
 * Tracks holders by token, each mapped to the activity whose window it keeps on, or to null for
 * the wake lock. acquire ignores a token already held. release undoes a holder's effect only when
 * no other holder shares it: the window flag clears once no token maps to that activity, and the
 * wake lock goes once no token maps to null.
 */
package com.tencent.mtt.video.internal.engine;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * Keeps the screen on while a player plays: the activity window's keep-screen-on flag, or a screen
 * wake lock when the player has no activity. Each token is one holder.
 */
public class WakeLockManager {
    private final Context context;
    private final HashMap<Object, Activity> holders = new HashMap<Object, Activity>();
    private PowerManager.WakeLock wakeLock;

    WakeLockManager(Context context) {
        this.context = context;
    }

    public synchronized void acquire(Object token, Activity activity) {
        if (holders.containsKey(token))
            return;
        holders.put(token, activity);
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "video:player");
                // Not reference-counted: one release frees it however many acquires ran, which is
                // why release first checks for other null holders.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        }
    }

    public synchronized void release(Object token, Activity activity) {
        if (!holders.containsKey(token))
            return;
        Activity held = holders.remove(token);
        if (held != null) {
            if (!holders.containsValue(held))
                held.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!holders.containsValue(null) && wakeLock != null) {
            wakeLock.release();
        }
    }
}
