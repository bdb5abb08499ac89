package com.tencent.mtt.video.browser.export.player;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.export.H5VideoInfo;

// walks the local video files beside the one playing, as a playlist
public interface ILocalFileLister {
    void findEpisodeInfoForLocalFile(String videoUrl);

    boolean fetchNextLocalInfo();

    H5VideoInfo getNextVideoInfo();

    boolean isLocalFile();

    H5VideoEpisodeInfo getLocalFileToEpisodeInfo();

    void reset();
}
