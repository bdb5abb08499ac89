package com.tencent.mtt.video.browser.export.db;

/** Ids of the video records. */
public class VideoDbUtils {
    /** The numeric video id that a drama id stands for, 0 if it has none. */
    public static long getVideoId(String dramaId) {
        try {
            return dramaId == null ? 0 : Long.parseLong(dramaId.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
