/*
 * A music player with MediaPlayer-like controls whose times are in milliseconds; it reports events
 * through the IMusicEvent set by setEvent.
 */
package com.tencent.mtt.video.browser.export.player;

public interface IMusicPlayer {
    void preLoad(boolean needCheck);

    // 1 download, 2 load
    void loadOrDownlad(int type);

    void start();

    void pause();

    void stop();

    boolean isPlaying();

    void release();

    void seekTo(int msec);

    int getCurrentPosition();

    int getDuration();

    void setEvent(IMusicEvent event);
}
