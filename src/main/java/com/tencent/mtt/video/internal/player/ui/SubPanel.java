package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;

/**
 * The control panel over an in-page (texture) video: a tap pauses the playing video, and a centre
 * play button (id 34, handled by the listener) shows whenever it isn't playing or preparing.
 */
public class SubPanel extends FrameLayout implements View.OnClickListener {
    private View.OnClickListener listener;
    private H5VideoPlayer player;
    private ImageView playButton;

    public SubPanel(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setPlayer(H5VideoPlayer player) {
        this.player = player;
    }

    // Player states: 2 preparing, 3 playing.
    public void onStateChanged(int state) {
        if (playButton == null) {
            playButton = new ImageView(getContext());
            playButton.setImageDrawable(TESResources.getDrawable("video_mid_play_fullscreen"));
            playButton.setId(34);
            playButton.setOnClickListener(listener);
            addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        playButton.setVisibility(state == 2 || state == 3 ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (player != null && player.isPlayingNow()) {
            player.dispatchPause(true);
        }
    }
}
