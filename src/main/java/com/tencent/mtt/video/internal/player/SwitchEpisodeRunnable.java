package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;

/** Plays another episode in this player; the one playing (or completed) is reset first. */
class SwitchEpisodeRunnable implements Runnable {
    private final H5VideoPlayer player;
    private final H5VideoEpisodeInfo episode;

    SwitchEpisodeRunnable(H5VideoPlayer player, H5VideoEpisodeInfo episode) {
        this.player = player;
        this.episode = episode;
    }

    @Override
    public void run() {
        player.resetState();
        player.playEpisode(episode);
    }
}
