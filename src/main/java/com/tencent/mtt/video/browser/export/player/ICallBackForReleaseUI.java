package com.tencent.mtt.video.browser.export.player;

public interface ICallBackForReleaseUI {
    // playerType is an IMediaPlayer.PlayerType value, or -1
    void releaseVideo(int playerType, boolean flag);
}
