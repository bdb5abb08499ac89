/*
 * Describes one video to play as public fields shared among page, host and player; copy gives a
 * duplicate whose extras can change apart from the original's.
 */
package com.tencent.mtt.video.export;

import android.os.Bundle;

/** A video to play, as the page or the host describes it. */
public class H5VideoInfo implements Cloneable {
    public String mVideoUrl;
    public String mWebUrl;
    public String mUA;
    public String mMimeType;
    public String mWebTitle;
    public String mVideoCachePath;
    public int mScreenMode;
    public int mFromWhere; // 1 page, 2 video url
    public int mCurrentClassifyId = -1;
    public long mCurrentLiveID = -1;
    public int mPostion; // ms
    public long mCacheFilePos = -1; // -1 = nothing cached
    public int mLiteWndPosX;
    public int mLiteWndPosY;
    public int mLiteWndWidth;
    public int mLiteWndHeight;
    public boolean mIsForceSniff;
    public boolean mLivePlay;
    public boolean mPrivateBrowsingEnabled;
    public boolean mHasClicked;
    public boolean mAutoPlayVideo;
    public Bundle mExtraData = new Bundle();

    public static H5VideoInfo copy(H5VideoInfo src) {
        try {
            H5VideoInfo info = (H5VideoInfo) src.clone();
            // clone is shallow and would share one Bundle; a new Bundle holding src's mappings
            // lets the copy's extras change on their own.
            info.mExtraData = new Bundle(src.mExtraData);
            return info;
        } catch (CloneNotSupportedException e) {
            // Unreachable: the class implements Cloneable, so Object.clone does not throw here.
            throw new AssertionError(e);
        }
    }
}
