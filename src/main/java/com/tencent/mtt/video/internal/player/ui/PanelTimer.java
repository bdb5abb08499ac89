package com.tencent.mtt.video.internal.player.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;

import java.util.ArrayList;

/**
 * Hides the controls, and cancels the registered pop-ups, HIDE_DELAY ms after the last start while
 * the video plays. A touch that ends on the shown controls starts the count again.
 */
public class PanelTimer implements Runnable, View.OnTouchListener {
    static final int HIDE_DELAY = 5000;
    private final H5VideoMediaController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<VideoMediaAbilityControllerBase> controllers = new ArrayList<VideoMediaAbilityControllerBase>();
    private boolean playing;

    public PanelTimer(H5VideoMediaController controller) {
        this.controller = controller;
    }

    // Paused video keeps its controls, so nothing is counted then.
    public void start() {
        cancel();
        if (playing) {
            handler.postDelayed(this, HIDE_DELAY);
        }
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }

    public void stop() {
        cancel();
        controllers.clear();
    }

    public void reset() {
        start();
    }

    public void onPlayStarted() {
        playing = true;
        start();
    }

    public void onPlayPaused() {
        playing = false;
        cancel();
    }

    public void register(VideoMediaAbilityControllerBase c) {
        if (c != null && !controllers.contains(c)) {
            controllers.add(c);
        }
    }

    // A pop-up that opens keeps the controls for another full delay.
    public void onControllerShown(VideoMediaAbilityControllerBase c) {
        register(c);
        start();
    }

    public void removeController(VideoMediaAbilityControllerBase c) {
        controllers.remove(c);
    }

    @Override
    public void run() {
        controller.hidePanel();
        for (VideoMediaAbilityControllerBase c : new ArrayList<VideoMediaAbilityControllerBase>(controllers)) {
            c.cancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && controller.controlBar.isControlsVisible()) {
            start();
        }
        return false;
    }
}
