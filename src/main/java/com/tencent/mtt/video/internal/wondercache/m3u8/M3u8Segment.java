package com.tencent.mtt.video.internal.wondercache.m3u8;

/**
 * One playlist entry: a media segment (#EXTINF, streamInfo null) or a variant playlist
 * (#EXT-X-STREAM-INF, duration -1). uri is kept as written.
 */
public class M3u8Segment {
    public static class StreamInfo {
        public long bandwidth;
    }

    public String uri;
    /** Seconds. */
    public double duration = -1;
    /** The #EXTINF duration as written ("10.010"); the local playlist writes it back. */
    public String title;
    public StreamInfo streamInfo;
}
