package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.internal.media.WonderPlayer;

/** Enough was preloaded: the engine reads the file cache without waiting for the network. */
class CachedPlayRunnable implements Runnable {
    private final H5VideoPlayer player;

    CachedPlayRunnable(H5VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        WonderPlayer wonder = H5VideoPlayerBase.getWonderPlayer(player.player);
        if (wonder != null)
            wonder.nativeSetCachePlay(true);
    }
}
