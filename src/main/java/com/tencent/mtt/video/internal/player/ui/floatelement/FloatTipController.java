package com.tencent.mtt.video.internal.player.ui.floatelement;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.H5VideoMediaController;
import com.tencent.mtt.video.internal.player.ui.base.GestureHintView;

/**
 * The tips floating in the middle of the player (messages, the volume, brightness and seek hints of
 * the gestures) and the seek gesture guide shown on the first seek-bar drag in full screen.
 */
public class FloatTipController implements Runnable {
    static final int TIP_TIME = 2000;
    static final int MESSAGE_TIME = 1500;
    private final H5VideoMediaController controller;
    private final Context context;
    private final FloatElement tip;
    private final FloatElement guide;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView text;

    public FloatTipController(H5VideoMediaController controller, Context context) {
        this.controller = controller;
        this.context = context;
        tip = new FloatElement(controller);
        guide = new FloatElement(controller);
    }

    public void showTip(String msg) {
        show(msg, TIP_TIME);
    }

    // type 1 volume, 2 brightness, 3 seek position; forward: up or ahead. None while the guide shows.
    public void showMessage(int type, String msg, boolean forward) {
        if (!guide.isShowing()) {
            show(type == 3 ? (forward ? ">> " : "<< ") + msg : msg, MESSAGE_TIME);
        }
    }

    // Volume (1) or brightness (2) in percent.
    public void showLevel(int type, int percent, boolean up) {
        showMessage(type, TESResources.getText(type == 1 ? "video_gestrue_volumn_hint" : "video_gestrue_bright_hint") + " " + percent + "%", up);
    }

    // The tip shown now stays ms more.
    public void showTipDelayed(int ms) {
        if (tip.isShowing()) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, ms);
        }
    }

    // Tips give way to the seek guide until it has played.
    public void showSeekGuide() {
        dismissTip();
        guide.show(new GestureHintView(context, 1, guide, TESResources.getDimensionPixelSize("video_dp_67")),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // Volume keys in full screen: one step, with the volume tip.
    public void adjustVolume(boolean up) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        showLevel(1, 100 * am.getStreamVolume(AudioManager.STREAM_MUSIC) / Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), up);
    }

    public void dismiss() {
        dismissTip();
        guide.dismiss();
    }

    public void reset() {
        dismiss();
        text = null;
    }

    // Tips belong to full screen.
    public void refresh() {
        if (!controller.isFullscreen()) {
            dismiss();
        }
    }

    @Override
    public void run() {
        tip.dismiss();
    }

    private void dismissTip() {
        handler.removeCallbacks(this);
        tip.dismiss();
    }

    private void show(String msg, int time) {
        if (text == null) {
            text = new TextView(context);
            int pad = TESResources.getDimensionPixelSize("video_dp_12");
            text.setPadding(pad, pad, pad, pad);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setBackgroundDrawable(TESResources.getDrawable("video_hint_bkg"));
        }
        text.setText(msg);
        if (!tip.isShowing()) {
            tip.show(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        handler.removeCallbacks(this);
        handler.postDelayed(this, time);
    }
}
