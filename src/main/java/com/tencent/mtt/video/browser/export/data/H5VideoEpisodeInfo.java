package com.tencent.mtt.video.browser.export.data;

import android.os.Bundle;

/** One episode of a drama (or a single video) that the episode list offers. */
public class H5VideoEpisodeInfo {
    public String mWebUrl;
    public String mVideoUrl; // may start with "clarityN"
    public String mTitle;
    public String mVideoFrom;
    public String mDramaName;
    public String mDramaId;
    public int mVideoId;
    public int mTaskId; // download task, 0 = none
    public int mSubId; // episode number, 0 = not numbered
    public int mPlayedTime; // ms
    public int mDramaType; // 1, 2: url must be sniffed
    public Bundle mExtraData;

    public boolean hasEpisodes() {
        return mSubId > 0;
    }
}
