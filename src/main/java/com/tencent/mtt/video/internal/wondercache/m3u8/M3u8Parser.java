package com.tencent.mtt.video.internal.wondercache.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/** Entry points of the playlist parser (parser.M3u8Parser), which holds the parsed data. */
public class M3u8Parser extends com.tencent.mtt.video.internal.wondercache.parser.M3u8Parser {

    public static M3u8Parser parse(InputStream is) throws IOException, ParseException {
        return parse(new InputStreamReader(is, "UTF-8"));
    }

    public static M3u8Parser parse(Reader reader) throws IOException, ParseException {
        M3u8Parser parser = new M3u8Parser();
        parser.read(new BufferedReader(reader));
        return parser;
    }

    public List<M3u8Segment> getSegments() {
        return segments;
    }

    /**
     * The index-th variant entry in playlist order (clamped), or null when there is none.
     */
    public static M3u8Segment selectSubPlaylist(List<M3u8Segment> segments, int index) {
        M3u8Segment last = null;
        for (M3u8Segment s : segments) {
            if (s.streamInfo != null) {
                last = s;
                if (index-- <= 0) {
                    break;
                }
            }
        }
        return last;
    }
}
