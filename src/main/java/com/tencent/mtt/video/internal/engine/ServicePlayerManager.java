package com.tencent.mtt.video.internal.engine;

import com.tencent.mtt.video.export.H5VideoInfo;

/**
 * Continues a lite-window video once its page goes away: the info (position, cache, window
 * rectangle, mode 103) goes back to the host, which plays it in its own window.
 */
public class ServicePlayerManager {
    private static final ServicePlayerManager instance = new ServicePlayerManager();

    public static ServicePlayerManager getInstance() {
        return instance;
    }

    public void play(H5VideoInfo info) {
        VideoManager.getInstance().getVideoHost().play(info);
    }
}
