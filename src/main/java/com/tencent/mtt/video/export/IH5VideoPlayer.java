/*
 * Declares what the host may ask of a page video player: playback control (play, pause, seek,
 * episode switch), queries on its video, state, window and screen mode, and notices of surface,
 * screen and error events. IMTTVideoPlayer, ITBSVideoPlayer and IX5VideoPlayer extend it without
 * adding methods.
 */
package com.tencent.mtt.video.export;

import android.app.Activity;
import android.view.ViewGroup;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;

/** A page video player as the host sees it. */
public interface IH5VideoPlayer {
    /**
     * info carries the urls, start position in ms, screen mode and extras of the video to start.
     */
    void play(H5VideoInfo info);

    void pause(boolean pausedByUser);

    void seek(int pos);

    H5VideoInfo getVideoInfo();

    String getWebUrl();

    String getVideoUrl();

    String getTitle();

    void updateTitle();

    int getDuration();

    int getCurrentPosition();

    boolean isLiveStreaming();

    boolean isCompleted();

    boolean isCrossed();

    boolean isCrossingPending();

    boolean isVideoStateTwo();

    boolean isHardwareAccelerated();

    boolean isPlayerDestroyed();

    boolean isMainStateForeground();

    boolean isLiteWindow();

    boolean isSystemFullScreen();

    int getProxyType();

    int getScreenMode();

    // holds the current clarity
    int getVideoCount();

    int getVideoCountOnPage();

    boolean hasMultiEpisodes();

    void switchEpisode(H5VideoEpisodeInfo episode, boolean seekTo);

    void onSurfaceEvent(int event, int code);

    void onSurfaceDestroyed();

    void onErrorMessage(String webUrl);

    void onScreenChanged(int from, int to);

    void onNeedReplay(int needReplay, int screenMode);

    /**
     * Asks whether a switch to the given screen mode is allowed now, before onScreenChanged
     * reports one.
     */
    boolean checkCanSwitch(int mode);

    boolean moveTaskToForeground();

    void enterLiteWindow();

    void pauseIfPlaying();

    void sendStateMessage();

    void setPlayerFlag(boolean playerFlag);

    ViewGroup getRootView();

    Activity getActivity();
}
