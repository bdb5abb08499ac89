package com.tencent.mtt.video.internal.player;

import android.media.MediaPlayer;

/** The source could not be set: reported like an error of the player. */
class PrepareErrorRunnable implements Runnable {
    private final H5VideoPlayer player;

    PrepareErrorRunnable(H5VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.onError(player.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
}
