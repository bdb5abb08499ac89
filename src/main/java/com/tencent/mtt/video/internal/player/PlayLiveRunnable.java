package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.export.H5VideoInfo;

/** Plays a live channel in place of what plays now. */
class PlayLiveRunnable implements Runnable {
    private final H5VideoPlayer player;
    private final H5VideoInfo info;

    PlayLiveRunnable(H5VideoPlayer player, H5VideoInfo info) {
        this.player = player;
        this.info = info;
    }

    @Override
    public void run() {
        player.resetState();
        player.play(info);
    }
}
