/*
 * Defines the contract the video code uses to drive a player. A caller sets a data source and a
 * surface or display, prepares, then starts, pauses, seeks and stops, and finally releases. Events
 * come back through the listeners given to the setOn... methods rather than through return values.
 * The enums give player and stream kinds integer codes through value().
 */
package com.tencent.mtt.video.browser.export.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.common.plugin.QBZipPluginSessionManager.DecodeType;

import java.io.IOException;
import java.util.Map;

/** A media player in the manner of android.media.MediaPlayer, plus cache-aware pauses and data queries. */
public interface IMediaPlayer {
    /**
     * value() is the ordinal, so SYSTEM_PLAYER is 0, WONDER_PLAYER 1, QVOD_PLAYER 2 and UNKNOW 3.
     * Adding or reordering constants changes the integers handed elsewhere, such as the playerType
     * given to ICallBackForReleaseUI.releaseVideo.
     */
    enum PlayerType {
        SYSTEM_PLAYER, WONDER_PLAYER, QVOD_PLAYER, UNKNOW;

        public int value() {
            return ordinal();
        }
    }

    /**
     * The same ordinal coding applies here: MP4 is 0, M3U8 is 1 and M3U8LIVE is 2, so the order of
     * the constants fixes the integers callers see.
     */
    enum VideoType {
        MP4, M3U8, M3U8LIVE;

        public int value() {
            return ordinal();
        }
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    /** Returns true if handled; otherwise completion follows. */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /** what: 701/702 buffering start/end, 790 fill progress. */
    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoStartShowingListener {
        void onVideoStartShowing(IMediaPlayer mp);
    }

    interface PlayerListener {
        void onNoVideoData(IMediaPlayer mp);

        void onHaveVideoData(IMediaPlayer mp);
    }

    /** The player asks to be set up again on another surface, player or decoder. */
    interface OnUpdateSurfaceListener {
        void onUpdateSurface(PlayerType type, DecodeType decodeType, int errorCode);
    }

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setWakeMode(Context context, int mode);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setupDecode(int opt, int value);

    /**
     * In MediaPlayer's manner this returns at once. Readiness arrives later through
     * OnPreparedListener.onPrepared, which should come before start.
     */
    void prepareAsync();

    void prepareAsyncEx();

    void start();

    void pause();

    /** Pauses the player and its download. */
    void pause_player_and_download();

    void set_pause_when_back();

    void stop();

    void release();

    void reset();

    /**
     * Takes milliseconds, the same unit as getCurrentPosition and getDuration; the end of the seek
     * is reported through OnSeekCompleteListener.
     */
    void seekTo(int msec);

    boolean isPlaying();

    boolean isLiveStreaming();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    /** key: 0 bitrate, 1 container, 2 codec, 4 audio track. */
    String getData(int key);

    byte[] getByteData(int key);

    PlayerType getPlayerType();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoStartShowingListener(OnVideoStartShowingListener listener);

    void setPlayerListener(PlayerListener listener);

    void setOnUpdateSurfaceListener(OnUpdateSurfaceListener listener);
}
