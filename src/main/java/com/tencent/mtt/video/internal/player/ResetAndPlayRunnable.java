package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.export.H5VideoInfo;

/** A new url for this player: the old play is reset (clearing pendingPlay), then the new one starts. */
class ResetAndPlayRunnable implements Runnable {
    private final H5VideoPlayer player;
    private final H5VideoInfo info;

    ResetAndPlayRunnable(H5VideoPlayer player, H5VideoInfo info) {
        this.player = player;
        this.info = info;
    }

    @Override
    public void run() {
        player.resetState();
        player.play(info);
    }
}
