/*
 * Tracks episodes for the page being played. Episodes are requested for a page URL, and the
 * current episode is set or read as an H5VideoEpisodeInfo. getNextEpisode gives what follows it.
 */
package com.tencent.mtt.video.browser.export.player;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;

public interface IH5VideoEpisoder {
    void saveLastPlayTimeIfNeed();

    void requestEpisodes(String pageUrl);

    void requestEpisodesIfNeed(String pageUrl);

    void requestEpisodeWhenPlayId(String videoId, int type, int sourceId);

    boolean retryReqEpisode();

    boolean hasMoreDataConfirmed();

    H5VideoEpisodeInfo getNextEpisode();

    H5VideoEpisodeInfo getEpisodeInfo();

    void setEpisode(H5VideoEpisodeInfo episode);

    void setIsLiving(boolean living);

    void updateLivingIfNeed(boolean living);

    void createCoverImage(String videoUrl);

    void reset();
}
