package com.tencent.mtt.video.example;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under the host's windows, which Robolectric lacks: a surface view gets its surface (a real
 * Surface in its holder) once it is attached to a window, in any window, and loses it once it is detached, as a
 * device gives them. robolectric.properties names the holder's shadow; the host calls giveSurfaces after each turn
 * of the main looper. Also a finger's tap, and the network the device is on.
 */
public class ExampleDevice {
    public static void giveSurfaces() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            give(root);
    }

    private static void give(View v) {
        Holder holder = v instanceof SurfaceView ? (Holder) shadowOf((SurfaceView) v).getFakeSurfaceHolder() : null;
        if (holder != null && holder.reader == null && v.isAttachedToWindow()) {
            // the surface's buffers go to a consumer, as the display's do on a device
            holder.reader = ImageReader.newInstance(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), PixelFormat.RGBA_8888, 2);
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, holder.getRequestedFormat(), v.getWidth(), v.getHeight());
            }
            // the surface goes as the view is detached, at once; attached again, it gets a new one
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View view) {}

                public void onViewDetachedFromWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
                        cb.surfaceDestroyed(holder);
                    holder.reader.close();
                    holder.reader = null;
                }
            });
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            give(((ViewGroup) v).getChildAt(i));
    }

    /** A finger's tap in the middle of the view as it is laid out, through its window: the view's own state decides. */
    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * A tap on the shown view of this id, in any window; a control hidden with the others comes after a first tap on
     * the player (view 53), as a user brings the controls. False when no such view shows.
     */
    public static boolean tap(int id) {
        View v = find(id), player = find(53);
        View hidden = player == null ? null : player.findViewById(id);
        if (v == null && hidden != null && hidden.getVisibility() == View.VISIBLE) {
            tap(player);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            v = find(id);
        }
        if (v != null)
            tap(v);
        return v != null;
    }

    static View find(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        return null;
    }

    /** The device's network from now on: wifi, 2g, 3g, 4g or none; the system says so to its receivers. */
    public static void setNetwork(String type) {
        Context app = RuntimeEnvironment.getApplication();
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_LTE};
        int mobile = Arrays.asList("2g", "3g", "4g").indexOf(type);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type.equals("none") ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, mobile < 0 ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, mobile < 0 ? 0 : subtypes[mobile], true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A surface view's holder, whose surface is there while the device gives it; it keeps the screen on through its view. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewShadow extends ShadowSurfaceView {
        private final Holder holder = new Holder(on -> realView.setKeepScreenOn(on));

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        ImageReader reader;
        final Consumer<Boolean> keepScreenOn;

        Holder(Consumer<Boolean> keepScreenOn) {
            this.keepScreenOn = keepScreenOn;
        }

        @Override
        public void setKeepScreenOn(boolean on) {
            keepScreenOn.accept(on);
        }

        @Override
        public Surface getSurface() {
            return reader == null ? null : reader.getSurface();
        }
    }
}
