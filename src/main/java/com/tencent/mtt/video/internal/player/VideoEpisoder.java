package com.tencent.mtt.video.internal.player;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.Md5Utils;
import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.player.IH5VideoEpisoder;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.media.VideoFrameHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The episodes of the page playing (feature 8): the list comes from the host through the page's
 * misc callback "getEpisodeList" (Bundle "web_url"; a List of H5VideoEpisodeInfo, null when the
 * host has none). Tracks the current episode, so the next one can follow, and keeps where it was
 * left in its mPlayedTime.
 */
class VideoEpisoder implements IH5VideoEpisoder {
    private final H5VideoPlayer player;
    private final FeatureSupport features;
    private String pageUrl;
    private List<H5VideoEpisodeInfo> episodes;
    private H5VideoEpisodeInfo current;
    private boolean living;

    VideoEpisoder(H5VideoPlayer player, FeatureSupport features) {
        this.player = player;
        this.features = features;
    }

    // Only a prepared, non-live play has a place worth keeping; a completed one starts over.
    public void saveLastPlayTimeIfNeed() {
        if (current != null && !living && player.getDuration() > 0)
            current.mPlayedTime = player.isCompleted() ? 0 : player.getCurrentPosition();
    }

    @SuppressWarnings("unchecked")
    public void requestEpisodes(String pageUrl) {
        if (!features.support(8L) || TextUtils.isEmpty(pageUrl))
            return;
        this.pageUrl = pageUrl;
        Bundle args = new Bundle();
        args.putString("web_url", pageUrl);
        Object list = player.invokeWebViewMiscCallback("getEpisodeList", args);
        if (list instanceof List)
            episodes = (List<H5VideoEpisodeInfo>) list;
        if (current == null && episodes != null) {
            for (H5VideoEpisodeInfo e : episodes) {
                if (pageUrl.equals(e.mWebUrl))
                    current = e;
            }
        }
    }

    public void requestEpisodesIfNeed(String pageUrl) {
        if (!living && (episodes == null || !TextUtils.equals(pageUrl, this.pageUrl)))
            requestEpisodes(pageUrl);
    }

    // The video of that id from the list, or the bad-address error when there is none.
    public void requestEpisodeWhenPlayId(String videoId, int type, int sourceId) {
        H5VideoEpisodeInfo found = null;
        if (episodes != null) {
            for (H5VideoEpisodeInfo e : episodes) {
                if (String.valueOf(e.mVideoId).equals(videoId))
                    found = e;
            }
        }
        player.playEpisode(found);
    }

    // A list that failed to come is asked for again; the answer is at once, so nothing waits.
    public boolean retryReqEpisode() {
        if (episodes == null && pageUrl != null)
            requestEpisodes(pageUrl);
        return false;
    }

    public boolean hasMoreDataConfirmed() {
        return getNextEpisode() != null;
    }

    public H5VideoEpisodeInfo getNextEpisode() {
        if (episodes == null || current == null)
            return null;
        for (int i = 0; i + 1 < episodes.size(); i++) {
            H5VideoEpisodeInfo e = episodes.get(i);
            if (e == current || (e.mWebUrl != null && e.mWebUrl.equals(current.mWebUrl)))
                return episodes.get(i + 1);
        }
        return null;
    }

    public H5VideoEpisodeInfo getEpisodeInfo() {
        return current;
    }

    public void setEpisode(H5VideoEpisodeInfo episode) {
        current = episode;
    }

    public void setIsLiving(boolean living) {
        this.living = living;
    }

    public void updateLivingIfNeed(boolean living) {
        this.living = living;
    }

    /**
     * A frame at the current position, saved as a cover in the cache directory
     * (md5 of the url + ".jpg"). Needs the engine library; without it there is no frame.
     */
    public void createCoverImage(final String videoUrl) {
        final int position = player.getCurrentPosition();
        final String dir = VideoManager.getInstance().getVideoHost().getVideoCacheDir();
        if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(dir))
            return;
        new Thread("VideoEpisoder:cover") {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    Bitmap frame = VideoFrameHelper.getFrameBitmap(VideoManager.getInstance().getApplicationContext(), videoUrl, position, null);
                    // the helper's first call only readies the engine: ask again
                    if (frame == null)
                        frame = VideoFrameHelper.getFrameBitmap(VideoManager.getInstance().getApplicationContext(), videoUrl, position, null);
                    if (frame != null) {
                        out = new FileOutputStream(new File(dir, Md5Utils.getMD5(videoUrl) + ".jpg"));
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }
                } catch (Exception e) {
                    LogUtils.e("VideoEpisoder", e);
                } finally {
                    FileUtils.closeQuietly(out);
                }
            }
        }.start();
    }

    public void reset() {
        current = null;
    }
}
