package com.tencent.mtt.video.export;

/**
 * Features the host enables, one bit each: 1 offline, 8 episodes, 16 stats, 32 sniff id, 64 web-core play,
 * 128 back from lite window on resume, 256 soft decode, 512 local file list, 1024 full feature, 2048 system full screen.
 */
public class FeatureSupport {
    private final long mask;

    public FeatureSupport(long mask) {
        this.mask = mask;
    }

    public boolean support(long bit) {
        return (mask & bit) != 0;
    }
}
