package com.tencent.mtt.video.internal.wondercache.m3u8;

/** The text is not a usable M3U8 playlist. */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
