/*
 * Exposes the player's controls to the ability controllers: contexts, panel visibility, playback
 * state, clarity switching, episode playback and overlay views.
 */
package com.tencent.mtt.video.browser.export.player.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;

public interface IH5VideoMediaController {
    Context getActivityContext();

    Context getApplicationContext();

    void hidePanel();

    void showPanel();

    void makeText(String text);

    boolean isLiveStreaming();

    boolean isLocalVideo();

    boolean isFullscreen();

    /**
     * Returns a Boolean object rather than a primitive, so a caller that unboxes it has to allow
     * for null.
     */
    Boolean isPlaying();

    String getVideoUrl();

    String getWebUrl();

    String getVideoTitle();

    int getCurrentPosition();

    int getDuration();

    int getWidth();

    int getHeight();

    void dispatchPlay();

    void doExitPlay(boolean useCache);

    int getCurrentHDClarity();

    int getHDClarityCount();

    void doSwitchHDWithClarity(int clarity);

    // An episode picked in the host's episode panel.
    void playEpisode(H5VideoEpisodeInfo episode, boolean bExit);

    /**
     * Places a view using FrameLayout parameters; dismissAbsoluteView later takes the same view
     * away.
     */
    void showAbsoluteView(View view, FrameLayout.LayoutParams lp);

    void dismissAbsoluteView(View view);

    void setControllerBtnStatus(int prevVisible, int nextVisible);
}
