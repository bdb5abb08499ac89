package com.tencent.mtt.video.internal.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receivers on the application context for connectivity (always; also tells VideoManager), screen
 * off and on (handed to VideoManager's players) and battery (while not idle) broadcasts, fanned out
 * to every listener. The last battery extras are kept.
 */
public class BroadcastReceiverManager extends BroadcastReceiver {
    final Context context;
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
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(this, filter);
    }

    /** Drops the receivers: a later init registers its own. */
    void release() {
        context.unregisterReceiver(this);
        listeners.clear();
        setIdle(true);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            VideoManager.getInstance().onScreenChanged(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
        } else if (!isInitialStickyBroadcast()) {
            // the sticky connectivity intent delivered on registration is no change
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
