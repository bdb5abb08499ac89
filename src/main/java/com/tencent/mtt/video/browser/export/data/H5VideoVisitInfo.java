package com.tencent.mtt.video.browser.export.data;

/** What is remembered about the last visit to a video. */
public class H5VideoVisitInfo {
    public int mDramaHD; // clarity last played
    public long mVisitTime; // ms since epoch
    public boolean mFavorite;

    public boolean isFavorite() {
        return mFavorite;
    }
}
