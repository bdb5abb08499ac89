package com.tencent.mtt.video.internal.player;

import com.tencent.mtt.video.export.H5VideoInfo;

/** Plays a live channel in place of what plays now: the same reset and play as for a new url. */
class PlayLiveRunnable extends ResetAndPlayRunnable {
    PlayLiveRunnable(H5VideoPlayer player, H5VideoInfo info) {
        super(player, info);
    }
}
