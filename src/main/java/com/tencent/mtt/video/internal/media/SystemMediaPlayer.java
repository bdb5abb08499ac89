/*
 * Bridges platform player callbacks to IMediaPlayer listeners that can be swapped at any time. The
 * constructor registers one platform listener per event, and each reads a field at the moment the
 * event fires. The IMediaPlayer setters only overwrite those fields, so a listener can be set or
 * replaced before or after prepare, and a null field makes that event a no-op. The platform
 * setters of the same names take other listener types and would replace the bridge if called
 * directly.
 */
package com.tencent.mtt.video.internal.media;

import android.media.MediaPlayer;

import com.tencent.mtt.video.browser.export.media.IMediaPlayer;

/**
 * IMediaPlayer over the platform player. The platform's events reach the IMediaPlayer listeners
 * with this player as source: rendering start is onVideoStartShowing, buffering start/end also go to
 * the PlayerListener.
 */
public class SystemMediaPlayer extends MediaPlayer implements IMediaPlayer {
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnBufferingUpdateListener onBuffering;
    private IMediaPlayer.OnSeekCompleteListener onSeekComplete;
    private IMediaPlayer.OnVideoSizeChangedListener onSizeChanged;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;
    private IMediaPlayer.OnVideoStartShowingListener onStartShowing;
    private IMediaPlayer.PlayerListener playerListener;
    private boolean live;

    public SystemMediaPlayer() {
        // live is set before the listener runs, so an onPrepared listener already gets the right
        // isLiveStreaming; a duration of -1 makes it true.
        super.setOnPreparedListener(mp -> {
            // a source without a duration is a live stream
            live = getDuration() <= 0;
            if (onPrepared != null)
                onPrepared.onPrepared(this);
        });
        super.setOnCompletionListener(mp -> {
            if (onCompletion != null)
                onCompletion.onCompletion(this);
        });
        super.setOnBufferingUpdateListener((mp, percent) -> {
            if (onBuffering != null)
                onBuffering.onBufferingUpdate(this, percent);
        });
        super.setOnSeekCompleteListener(mp -> {
            if (onSeekComplete != null)
                onSeekComplete.onSeekComplete(this);
        });
        super.setOnVideoSizeChangedListener((mp, w, h) -> {
            if (onSizeChanged != null)
                onSizeChanged.onVideoSizeChanged(this, w, h);
        });
        // With no listener this returns false, which lets the platform go on to call the
        // completion callback after the error.
        super.setOnErrorListener((mp, what, extra) -> onError != null && onError.onError(this, what, extra));
        super.setOnInfoListener((mp, what, extra) -> {
            // The three checks are independent and none returns early, so the OnInfoListener still
            // sees rendering and buffering events too. Only its answer is returned to the
            // platform.
            if (what == MEDIA_INFO_VIDEO_RENDERING_START && onStartShowing != null)
                onStartShowing.onVideoStartShowing(this);
            if (what == MEDIA_INFO_BUFFERING_START && playerListener != null)
                playerListener.onNoVideoData(this);
            if (what == MEDIA_INFO_BUFFERING_END && playerListener != null)
                playerListener.onHaveVideoData(this);
            return onInfo != null && onInfo.onInfo(this, what, extra);
        });
    }

    public void setupDecode(int opt, int value) {
        // the platform chooses its decoder
    }

    /**
     * No extra engine step is needed before preparing, so this is a plain prepareAsync.
     */
    public void prepareAsyncEx() {
        prepareAsync();
    }

    public void pause_player_and_download() {
        pause();
    }

    public void set_pause_when_back() {
        // the platform player has no download of its own to keep
    }

    /**
     * Only onPrepared updates this, so it is false before the first prepare and keeps the last
     * prepared source's value until the next one.
     */
    public boolean isLiveStreaming() {
        return live;
    }

    // The platform tells none of bit rate, container, codec or audio track.
    public String getData(int key) {
        // Every key gives an empty string, never null, while getByteData gives null for every key.
        return "";
    }

    public byte[] getByteData(int key) {
        return null;
    }

    public PlayerType getPlayerType() {
        return PlayerType.SYSTEM_PLAYER;
    }

    /**
     * Each IMediaPlayer setter just replaces its field, and passing null silences that event.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        onBuffering = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        onSizeChanged = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfo = l;
    }

    public void setOnVideoStartShowingListener(IMediaPlayer.OnVideoStartShowingListener l) {
        onStartShowing = l;
    }

    public void setPlayerListener(IMediaPlayer.PlayerListener l) {
        playerListener = l;
    }

    public void setOnUpdateSurfaceListener(IMediaPlayer.OnUpdateSurfaceListener l) {
        // the platform player never asks for another surface, player or decoder
    }
}
