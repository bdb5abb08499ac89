/*
 * Parses M3U8 text line by line into one list of entries, plus the target duration and the
 * end-list flag. Both parse methods build a fresh parser and run read on it once; the InputStream
 * form decodes UTF-8 first. An #EXTINF or #EXT-X-STREAM-INF line opens a pending entry, and the
 * next line not starting with '#' gives it its URI and adds it to segments. selectSubPlaylist then
 * picks one variant from such a list. A missing header or a bad number raises ParseException.
 */
package com.tencent.mtt.video.internal.wondercache.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An M3U8 playlist: media segments (#EXTINF + URI), variant playlists (#EXT-X-STREAM-INF + URI),
 * #EXT-X-TARGETDURATION and #EXT-X-ENDLIST. Other tags are skipped.
 */
public class M3u8Parser {
    /**
     * BANDWIDTH must start the attribute list or follow a comma, so in
     * "AVERAGE-BANDWIDTH=500,BANDWIDTH=800" only 800 is taken.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)\\s*BANDWIDTH=(\\d+)");

    /** Seconds; when the tag is missing, the longest segment rounded up. */
    public double targetDuration = -1;
    /**
     * Media segments and variants share this list in playlist order, and only entries that
     * received a URI are in it.
     */
    public List<M3u8Segment> segments = new ArrayList<M3u8Segment>();
    /**
     * Set by #EXT-X-ENDLIST wherever it appears.
     */
    public boolean endList;

    public static M3u8Parser parse(InputStream is) throws IOException, ParseException {
        return parse(new InputStreamReader(is, "UTF-8"));
    }

    public static M3u8Parser parse(Reader reader) throws IOException, ParseException {
        M3u8Parser parser = new M3u8Parser();
        // Every call gets a new instance, so fields start at their defaults: -1, empty list and
        // false.
        parser.read(new BufferedReader(reader));
        return parser;
    }

    public List<M3u8Segment> getSegments() {
        // Hands out the field itself, so a caller's changes show in the parser.
        return segments;
    }

    /**
     * The index-th variant entry in playlist order (clamped), or null when there is none.
     */
    public static M3u8Segment selectSubPlaylist(List<M3u8Segment> segments, int index) {
        // Entries without streamInfo are skipped. For index 1 over variants A, B, C: A sets last
        // and index drops to 0, then B sets last and breaks, giving B. With index 5 and two
        // variants the loop ends on the last one, and with no variants last stays null.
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

    private void read(BufferedReader reader) throws IOException, ParseException {
        String line = reader.readLine();
        // Leading blank lines are skipped before the header check.
        while (line != null && line.trim().length() == 0) {
            line = reader.readLine();
        }
        // A byte-order mark in front of the header is removed so that "#EXTM3U" can still match.
        if (line == null || !line.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
            throw new ParseException("no #EXTM3U header");
        }
        M3u8Segment entry = null;
        double longest = 0;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            // "#EXTINF:10.010,Intro" gives value "10.010,Intro", comma 6, title "10.010" and
            // duration 10.01; with no comma the whole value is the number.
            if (line.startsWith("#EXTINF:")) {
                entry = new M3u8Segment();
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                entry.title = (comma >= 0 ? value.substring(0, comma) : value).trim();
                // A non-numeric duration fails the whole parse, not just this entry.
                entry.duration = parseNumber(entry.title);
                longest = Math.max(longest, entry.duration);
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // A new tag replaces any pending entry, so an #EXTINF that never got a URI is
                // dropped.
                entry = new M3u8Segment();
                entry.streamInfo = new M3u8Segment.StreamInfo();
                Matcher m = BANDWIDTH.matcher(line.substring("#EXT-X-STREAM-INF:".length()));
                // a variant without a bandwidth still marks a master playlist
                entry.streamInfo.bandwidth = m.find() ? Math.max(1, Long.parseLong(m.group(1))) : 1;
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDuration = parseNumber(line.substring("#EXT-X-TARGETDURATION:".length()).trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                endList = true;
            } else if (!line.startsWith("#") && entry != null) {
                entry.uri = line;
                segments.add(entry);
                // Cleared so that each tag takes only one URI.
                entry = null;
            }
        }
        // Covers a missing, zero or negative tag: segments of 9.5 and 10.2 seconds give 11, and a
        // playlist with no #EXTINF gives 0.
        if (targetDuration <= 0) {
            targetDuration = Math.ceil(longest);
        }
    }

    private static double parseNumber(String s) throws ParseException {
        // NumberFormatException becomes ParseException, so callers only handle the parser's own
        // checked type.
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ParseException("bad number: " + s);
        }
    }
}
