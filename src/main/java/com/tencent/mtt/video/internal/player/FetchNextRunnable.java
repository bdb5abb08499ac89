package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;

/**
 * Checks every second while playing; near the end it preloads the next episode's url, so the
 * next play starts from the cache.
 */
class FetchNextRunnable implements Runnable {
    static final int INTERVAL = 1000;
    static final int PRELOAD_BEFORE_END = 30000;
    private final H5VideoPlayer player;

    FetchNextRunnable(H5VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (!player.isPlayingNow())
            return;
        if (player.getDuration() - player.getCurrentPosition() > PRELOAD_BEFORE_END) {
            player.messageHandler.postDelayed(this, INTERVAL);
            return;
        }
        H5VideoEpisodeInfo next = player.episodeController.getNextEpisode();
        if (next != null)
            player.preload(next.mVideoUrl, 0, false);
    }
}
