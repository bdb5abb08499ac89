package com.tencent.mtt.video.internal.live;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of live channels, keyed by live category (classify id) and channel (live id). Filled from
 * what the host and the played live videos tell.
 */
public class LiveChannelManager {
    private static final LiveChannelManager instance = new LiveChannelManager();
    private final ConcurrentHashMap<String, String> titles = new ConcurrentHashMap<String, String>();

    public static LiveChannelManager getInstance() {
        return instance;
    }

    public void putChannelTitle(int classifyId, long liveId, String title) {
        if (title != null && title.length() > 0)
            titles.put(classifyId + "/" + liveId, title);
    }

    /** null when the channel is unknown. */
    public String getChannelTitle(int classifyId, Long liveId) {
        return titles.get(classifyId + "/" + liveId);
    }
}
