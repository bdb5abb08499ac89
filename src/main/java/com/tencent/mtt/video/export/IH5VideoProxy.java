/*
 * Declares the host's side of a page video element. The player calls the dispatch methods to make
 * the page element play, pause, seek or take a touch, and the on-methods to report prepared size
 * and duration, errors, time, buffering, network state and frames, and to hand over the texture or
 * view it renders to. setVideoPlayer links a player back to this proxy;
 * VideoManager.createVideoPlayer calls it on creation.
 */
package com.tencent.mtt.video.export;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;

import java.util.Map;

/**
 * The page's video element, supplied by the host. Proxy types: 1 page-driven, 2 sniffing, 3 destroyed on unmount.
 */
public interface IH5VideoProxy {
    /**
     * States reported through onNetworkStateChanged.
     */
    enum NetworkState { Loading, Loaded, Idle }

    int getProxyType();

    Object getActualQProxy();

    boolean isRenderRelease();

    boolean isInPrefetchPage();

    boolean canPagePlay();

    Context getContext();

    void dispatchPlay();

    void dispatchPause(boolean byUser);

    /**
     * Target and duration are both in ms, so the page can place the target within the whole.
     */
    void dispatchSeek(int ms, int duration);

    void dispatchTouchEvent(MotionEvent event);

    void onPrepared(int duration, int width, int height);

    void onError();

    void onSeekComplete(int position);

    void onCompletion();

    void onPlayed();

    void onPaused();

    void onBufferingUpdate(int percent);

    void onTimeUpdated(int ms);

    void onNetworkStateChanged(NetworkState state);

    void onFrameAvailable();

    void onAttachSurfaceTexture(SurfaceTexture texture, int textureName, View displayView);

    void onAttachVideoView(View view, int toMode, int fromMode);

    int getSniffVideoID();

    String getSniffVideoRefer();

    // both get the player id (H5VideoPlayer.getPlayerId())
    void exitFullScreen(String playerId);

    void requestFullScreen(String playerId);

    void setScreenMode(int screenMode);

    void setVideoInfo(H5VideoInfo info);

    void setVideoPlayer(IH5VideoPlayer player);

    int videoCountOnThePage();

    IVideoWebViewProxy getH5VideoWebViewProxy();

    void loadUrl(String url, Map<String, String> headers);

    Object invokeWebViewClientMiscCallBackMethod(String key, Bundle args);
}
