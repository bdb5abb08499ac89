package com.tencent.mtt.video.internal.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receivers on the application context for connectivity (always; also tells VideoManager) and
 * battery (while not idle) broadcasts, fanned out to every listener. The last battery extras are kept.
 */
public class BroadcastReceiverManager extends BroadcastReceiver {
    private final Context context;
    private final CopyOnWriteArrayList<BroadcastListener> listeners = new CopyOnWriteArrayList<BroadcastListener>();
    private Bundle batteryExtras;
    private boolean batteryRegistered;
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            batteryExtras = intent.getExtras();
            dispatch(intent);
        }
    };

    BroadcastReceiverManager(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // the sticky connectivity intent delivered on registration is no change
        if (!isInitialStickyBroadcast()) {
            VideoManager.getInstance().onNetworkChanged();
            dispatch(intent);
        }
    }

    private void dispatch(Intent intent) {
        for (BroadcastListener l : listeners)
            l.onBroadcastReceived(intent);
    }

    public void addListener(BroadcastListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeListener(BroadcastListener l) {
        listeners.remove(l);
    }

    /** Last battery extras; read from the sticky broadcast while none were received. */
    public Bundle getBatteryExtras() {
        if (batteryExtras == null) {
            Intent sticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (sticky != null)
                batteryExtras = sticky.getExtras();
        }
        return batteryExtras;
    }

    /** Battery broadcasts are received only while some listener shows them (not idle). */
    public synchronized void setIdle(boolean idle) {
        if (!idle && !batteryRegistered) {
            Intent sticky = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (sticky != null)
                batteryExtras = sticky.getExtras();
            batteryRegistered = true;
        } else if (idle && batteryRegistered && listeners.isEmpty()) {
            context.unregisterReceiver(batteryReceiver);
            batteryRegistered = false;
        }
    }
}
