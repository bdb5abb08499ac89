/*
 * Stores per video id two SharedPreferences entries, "<id>_hd" for the clarity and "<id>_time" for
 * when it was set; getVideoVisitInfo reads them back into one object.
 */
package com.tencent.mtt.video.internal.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mtt.video.browser.export.data.H5VideoVisitInfo;

/**
 * Remembers per video id the clarity last chosen and when, in SharedPreferences.
 */
public class H5VideoDataManager {
    private final SharedPreferences prefs;

    H5VideoDataManager(Context context) {
        prefs = context.getSharedPreferences("video_visit", Context.MODE_PRIVATE);
    }

    /** null when the video was never visited. */
    public H5VideoVisitInfo getVideoVisitInfo(int videoId) {
        String key = String.valueOf(videoId);
        // setVideoClarity writes both keys together, so a missing time key means no clarity was
        // ever stored.
        if (!prefs.contains(key + "_time"))
            return null;
        H5VideoVisitInfo info = new H5VideoVisitInfo();
        info.mDramaHD = prefs.getInt(key + "_hd", 0);
        info.mVisitTime = prefs.getLong(key + "_time", 0);
        return info;
    }

    public void setVideoClarity(int videoId, int clarity) {
        String key = String.valueOf(videoId);
        // E.g. id 42 gets keys 42_hd and 42_time; apply commits in memory at once and writes to
        // disk in the background.
        prefs.edit().putInt(key + "_hd", clarity).putLong(key + "_time", System.currentTimeMillis()).apply();
    }
}
