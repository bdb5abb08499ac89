package com.tencent.mtt.video.internal.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskOwner;
import com.tencent.mtt.video.internal.device.DeviceFeatures;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.wondercache.WonderCacheManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class WonderPlayer implements IMediaPlayer, IWonderCacheTaskOwner {
    private static final String TAG = "WonderPlayer";
    private static int sVersion = -1;

    static final int MEDIA_NOP = 0; // interface test message
    static final int MEDIA_PREPARED = 1;
    static final int MEDIA_PLAYBACK_COMPLETE = 2;
    static final int MEDIA_BUFFERING_UPDATE = 3;
    static final int MEDIA_SEEK_COMPLETE = 4;
    static final int MEDIA_SET_VIDEO_SIZE = 5;
    static final int MEDIA_VIDEO_START_SHOWING = 6;
    static final int MEDIA_SEEK_START = 7;
    static final int MEDIA_SEEK_COMPLETE_SHOWING = 8;
    static final int MEDIA_NO_VIDEO_DATA = 9;
    static final int MEDIA_HAVE_VIDEO_DATA = 10;
    static final int MEDIA_NETWORK_DISCONNECTION = 11;
    static final int MEDIA_TIMED_TEXT = 99;
    static final int MEDIA_ERROR = 100;
    static final int MEDIA_INFO = 200;
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";

    /**
     * Create a new WonderPlayer to play audio or video.
     * <p>
     * When done with the WonderPlayer, you should call {@link #release()}, to
     * free the resources.
     */

    public WonderPlayer() throws Exception, Error {
        // Callbacks are delivered on the looper of the constructing thread, or on the main looper
        // if that thread has none.
        Looper looper;
        if ((looper = Looper.myLooper()) != null)
            mEventHandler = new EventHandler(this, looper);
        else if ((looper = Looper.getMainLooper()) != null)
            mEventHandler = new EventHandler(this, looper);
        else
            mEventHandler = null;
        mIsLiveStreaming = false;
        mIsUseFileCache = true;
        WonderCacheManager.init();
        mAudioTrackCallBack = new AudioTrackCallBack();
        // The version is static and shared, so each new instance overwrites it. It stays -1 until
        // the first native_init succeeds.
        sVersion = native_init();
        LogUtils.d(TAG, "wp version is " + sVersion);
    }

    public static int getVersion() {
        return sVersion;
    }

    /**
     * Returns null on any failure, including a missing native library, so callers must check the
     * result.
     */
    public static WonderPlayer newInstance(int playerType, int decodeType) {
        WonderPlayer wp = null;
        try {
            wp = new WonderPlayer();
            wp.setupDecode(playerType, decodeType);
        } catch (Throwable e) {
            LogUtils.e(TAG, e);
            e.printStackTrace();
            wp = null;
        }
        return wp;
    }

    /**
     * Sets the {@link SurfaceHolder} to use for displaying the video portion of
     * the media.
     * <p>
     * Either a surface holder or surface must be set if a display or video sink
     * is needed. Not calling this method or {@link #setSurface(Surface)} when
     * playing back a video will result in only the audio track being played. A
     * null surface holder or surface will result in only the audio track being
     * played.
     *
     * @param sh the SurfaceHolder to use for video display
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        // A null holder while preparing stops the whole cache task. Otherwise only feeding stops,
        // so the download keeps running and a later non-null holder resumes feeding through
        // resumeFillBuffer.
        mSurfaceHolder = sh;
        Surface surface;

        if (sh != null) {
            surface = sh.getSurface();
            resumeFillBuffer();
        } else {
            surface = null;
            if (mPreparing) {
                stopCacheTask();
                mPreparing = false;
            } else {
                stopFillBuffer();
            }
        }

        _setVideoSurface(surface);
        updateSurfaceScreenOn();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        return;
    }

    /**
     * Sets the {@link Surface} to be used as the sink for the video portion of
     * the media. This is similar to {@link #setDisplay(SurfaceHolder)}, but
     * does not support {@link #setScreenOnWhilePlaying(boolean)}. Setting a
     * Surface will un-set any Surface or SurfaceHolder that was previously set.
     * A null surface will result in only the audio track being played.
     *
     * @param surface The {@link Surface} to be used for the video portion of the
     *                media.
     */
    @Override
    public void setSurface(Surface surface) {
        if (mScreenOnWhilePlaying && surface != null) {
            LogUtils.d(TAG, "setScreenOnWhilePlaying(true) is ineffective for Surface");
        }
        // Dropping the holder means screen-on is no longer applied. Unlike setDisplay, this leaves
        // the fill flag and the cache task untouched.
        mSurfaceHolder = null;
        _setVideoSurface(surface);
        updateSurfaceScreenOn();
    }

    /**
     * Prepares the player for playback, asynchronously. After setting the
     * datasource and the display surface, you need to either call prepare() or
     * prepareAsync(). prepareAsync() will return immediately, thus allowing
     * calling app to do something else while the buffering occurs in the
     * background. Once the buffering is done, the player will notify the
     * calling application through the OnPreparedListener callback. On the other
     * hand, if the buffering fails, OnErrorListener callback will be invoked.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        // mPreparing is set only after the native call returns, so it stays false if _prepareAsync
        // throws. It is cleared on prepared, on a reported error, or by setDisplay(null).
        _prepareAsync();
        mPreparing = true;
    }

    @Override
    public void prepareAsyncEx() throws IllegalStateException {
        prepareAsync();
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused. If playback had been
     * stopped, or never started before, playback will start at the beginning.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    @Override
    public void start() throws IllegalStateException {
        LogUtils.d(TAG, "start() " + "url = " + mVideoURL);

        // The download resumes before native playback starts. pause() leaves the download running;
        // only pause_player_and_download pauses both.
        if (mCacheTask != null) {
            mCacheTask.resume(false);
        }
        _start();
        stayAwake(true);
    }

    /**
     * Stops playback after playback has been started or paused.
     *
     * @throws IllegalStateException if the internal player engine has not been
     *                               initialized.
     */
    @Override
    public void stop() throws IllegalStateException {

        _stop();
        stayAwake(false);
    }

    /**
     * Pauses playback. Call start() to resume.
     *
     * @throws IllegalStateException if the internal player engine has not been
     *                               initialized.
     */
    @Override
    public void pause() throws IllegalStateException {
        LogUtils.d(TAG, "pause()");
        _pause();
        stayAwake(false);
    }

    @Override
    public void pause_player_and_download() throws IllegalStateException {
        LogUtils.d(TAG, "pause_player_and_download()");
        if (mCacheTask != null) {
            mCacheTask.pause(false);
        }
        _pause_player_and_download();
        stayAwake(false);
    }

    @Override
    public void set_pause_when_back() throws IllegalStateException {
        _set_pause_when_back();
    }

    /**
     * Sets whether the screen should stay on while the video is playing.
     *
     * @param screenOn Supply true to keep the screen on, false to allow it to
     *                 turn off.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                LogUtils.d(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    @Override
    public boolean isLiveStreaming() {
        return mIsLiveStreaming;
    }

    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        // The screen is kept on only when both flags are true, and only through a SurfaceHolder.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Releases resources associated with this WonderPlayer object.
     * It's considered good practice to call this method when you're done using
     * the player.
     */
    @Override
    public void release() {

        LogUtils.d(TAG, "release()");

        // Set first, so errors posted during teardown are suppressed and startDownload refuses to
        // start a new task.
        mDestroying = true;

        stopCacheTask();

        // This clears the shared cache manager from VideoManager, not just this player's task.
        VideoManager.getInstance().getWonderCacheMgr().clear();

        stayAwake(false);
        // Listeners are dropped before _release, so events still queued in the handler find no
        // listener.
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        mOnTimedTextListener = null;

        _release();
        LogUtils.d(TAG, "WDP:WonderPlayer exited!!!!!!");
    }

    public boolean isDestroying() {
        return mDestroying;
    }

    /**
     * Resets the player to its uninitialized state. After calling this
     * method, you will have to initialize it again by setting the data source
     * and calling prepare().
     */
    @Override
    public void reset() {
        LogUtils.d(TAG, "reset()");

        // mDestroying stays set until the next setDataSource, so startDownload returns -1 and error
        // events stay suppressed until then.
        mDestroying = true;

        stopCacheTask();
        _reset();
        stayAwake(false);
        LogUtils.d(TAG, "WDP:WonderPlayer reseted!!!!!!");

        // make sure none of the listeners get called anymore
        mEventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public String getData(int type) {

        // Returns "" when the native side has no data. The bytes are decoded with the platform
        // default charset.
        String ret = "";

        byte b[] = getQualityData(type);
        if (b != null) {
            ret = new String(b);
        }

        LogUtils.d("bitrate", ret);

        return ret;
    }

    @Override
    public byte[] getByteData(int type) {
        return getQualityData(type);
    }

    public void setVideoCacheDir(String cacheDir) {
        // A null directory is ignored, so a previously set directory is kept.
        if (cacheDir != null && !cacheDir.equals(mVideoCacheDir)) {
            mVideoCacheDir = cacheDir;
        }
    }

    public String getWebTitle() {
        return mWebTitle;
    }

    public void setWebTitle(String webtitle) {
        mWebTitle = webtitle;
    }

    /**
     * Unspecified media player error.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * Media server died.
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;

    /**
     * The video is streamed and its container is not valid for progressive
     * playback i.e the video's index (e.g moov atom) is not at the start of the
     * file.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * Unspecified media player info.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /**
     * The video is too complex for the decoder: it can't decode frames fast
     * enough.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /**
     * The player is temporarily pausing playback internally in order to
     * buffer more data.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /**
     * The player is resuming playback after filling buffers.
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * Bad interleaving means that a media has been improperly interleaved or
     * not interleaved at all, e.g has all the video samples first then all the
     * audio ones.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * The media cannot be seeked (e.g live stream)
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * A new set of metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * Timed text error.
     */
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    /**
     * Playback was started as the next file.
     */
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    public interface OnTimedTextListener {

    }

    /**
     * Registers a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    private static final int INVOKE_ID_GET_TRACK_INFO = 1;
    private static final int INVOKE_ID_ADD_EXTERNAL_SOURCE = 2;
    private static final int INVOKE_ID_ADD_EXTERNAL_SOURCE_FD = 3;
    private static final int INVOKE_ID_SELECT_TRACK = 4;
    private static final int INVOKE_ID_DESELECT_TRACK = 5;
    private static final int INVOKE_ID_SET_VIDEO_SCALE_MODE = 6;


    /**
     * Scaling mode. The video frames will be scaled such that the video will
     * be fitted to the given window on the screen.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    /**
     * Scaling mode. The video frames will be scaled such that the video will
     * fill the given window on the screen, potentially cropping the video.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    private boolean isVideoScalingModeSupported(int mode) {
        return (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT ||
                mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    }

    private static native final int native_init();

    private final native void native_setup(Object weakPlayer, Object audioTrack, int playerType, int decodeType);

    private final native void native_finalize();

    public static native void nativeSetCPUType(int type);

    public static native void setAndroidSDKVersion(int version);

    private static native void nativeSetMachineModel(String model);

    public static void setCPUType(int type) {
        nativeSetCPUType(type);
    }

    public static void setMachineModel(String model) {
        nativeSetMachineModel(model);
    }

    @Override
    public void setupDecode(int playerType, int decode_type) {
        native_setup(new WeakReference<WonderPlayer>(this), mAudioTrackCallBack, playerType, decode_type);
    }

    @Override
    public PlayerType getPlayerType() {
        return PlayerType.WONDER_PLAYER;
    }

    public void getMetadata(boolean updateOnly, boolean applyFilter) {
    }


    @Override
    protected void finalize() {
    }


    /**
     * Entry point for native events. Native code holds only the WeakReference passed in
     * setupDecode, so it does not keep the player alive. Events for a collected player are
     * dropped. Others are re-posted so that listeners run on the event handler's looper.
     */
    @SuppressWarnings({"unchecked", "unused"})
    private static void postEventFromNative(Object weakRef, int what,
                                            int arg1, int arg2, Object obj) {
    	LogUtils.d(TAG, "postEventFromNative, what="+what+",arg1="+arg1+",arg2="+arg2+",obj="+obj);
        WonderPlayer mp = (WonderPlayer) ((WeakReference) weakRef).get();
        if (mp == null) {
            return;
        }

        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }
    }

    private class EventHandler extends Handler {
        private WonderPlayer player;

        public EventHandler(WonderPlayer mp, Looper looper) {
            super(looper);
            player = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // Events that arrive after mNativeContext has dropped to 0 are discarded without
            // reaching any listener.
            if (player.mNativeContext == 0) {
                LogUtils.d(TAG, "mediaplayer went away with unhandled events");
                return;
            }

            // Buffering updates are not logged because every cache progress step and
            // setBufferPercent call produces one.
            if (msg.what != MEDIA_BUFFERING_UPDATE) {
                LogUtils.d(TAG, "wonderplayer receive msg:[" + msg + "]");
            }
            switch (msg.what) {

                case MEDIA_PREPARED:
                	// A non-zero arg1 marks the source as a live stream. This flag is set before
                	// the prepared listener runs, so the listener already sees it.
                	mIsLiveStreaming = msg.arg1 != 0;
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(player);
                    }
                    // Cleared after the listener runs, so a setDisplay(null) made inside
                    // onPrepared still takes the preparing branch and stops the cache task.
                    mPreparing = false;
                    // An empty or non-numeric quality string, or no cache task, throws here. The
                    // exception is swallowed and the rate is simply not set.
                    try {
                        int rate = Integer.parseInt(getData(0));
                        mCacheTask.setVideoRate(rate);
                    } catch (Throwable th) {
                    	th.printStackTrace();
                    }
                    return;

                case MEDIA_PLAYBACK_COMPLETE:
                    stayAwake(false);
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(player);
                    }
                    return;

                case MEDIA_BUFFERING_UPDATE:
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
                    }
                    return;

                case MEDIA_SEEK_COMPLETE:
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(player);
                    }
                    return;


                case MEDIA_SET_VIDEO_SIZE:
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                    }
                    return;

                case MEDIA_VIDEO_START_SHOWING:
                    LogUtils.d(TAG, "MEDIA_VIDEO_START_SHOWING message!!!!!!!!");
                    if (mOnVideoStartShowingListener != null) {
                        mOnVideoStartShowingListener.onVideoStartShowing(player);
                    }
                    return;

                case MEDIA_NO_VIDEO_DATA:
                    LogUtils.d(TAG, "MEDIA_NO_VIDEO_DATA message!!!!!!!!");
                    if (mPlayerListener != null) {
                        mPlayerListener.onNoVideoData(player);
                    }
                    return;

                case MEDIA_HAVE_VIDEO_DATA:
                    LogUtils.d(TAG, "MEDIA_HAVE_VIDEO_DATA message!!!!!!!!");
                    if (mPlayerListener != null) {
                        mPlayerListener.onHaveVideoData(player);
                    }
                    return;

                case MEDIA_TIMED_TEXT:
                    break;

                case MEDIA_ERROR:
                    LogUtils.d(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ");mErrorCode=" + mErrorCode);

                    // Errors are dropped while mDestroying is set (after release or reset) and
                    // when arg1 is -10600. In that case mPreparing is left as it was.
                    if (mDestroying || msg.arg1 == -10600) {
                        LogUtils.d(TAG, "do not show ErrorCode, return");
                        return;
                    }
                    stayAwake(false);

                    boolean errorWasHandled = false;
                    // An error recorded on the cache side (onCacheError, seek, fillBuffer) takes
                    // precedence over the native code, while the native arg2 is still passed
                    // through.
                    if (mErrorCode != 0) {
                        LogUtils.d(TAG, "Error from cache model; errorCode=" + mErrorCode);
                        if (mOnErrorListener != null) {
                            errorWasHandled = mOnErrorListener.onError(player, mErrorCode, msg.arg2);
                        }
                    } else {
                        if (mOnErrorListener != null) {
                            errorWasHandled = mOnErrorListener.onError(player, msg.arg1, msg.arg2);
                        }
                    }

                    /* Notify the user via the OnCompletionListener
                     * if the user hasn't registered an OnErrorListener or
                     * if the OnErrorListener returns false.
                     */
                    if (mOnCompletionListener != null && !errorWasHandled) {
                        mOnCompletionListener.onCompletion(player);
                    }
                    mPreparing = false;
                    return;

                case MEDIA_INFO:
                    if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING) {
                        LogUtils.d(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    }
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(player, msg.arg1, msg.arg2);
                    }
                    // No real default action so far.
                    return;

                case MEDIA_NOP: // interface test message - ignore
                    break;
                case MEDIA_SEEK_START:
                    break;
                case MEDIA_SEEK_COMPLETE_SHOWING:
                    break;
                default:
                    LogUtils.d(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Register a callback to be invoked when a timed text is available
     * for display.
     *
     * @param listener the callback that will be run
     */
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnVideoStartShowingListener(OnVideoStartShowingListener listener) {
        mOnVideoStartShowingListener = listener;
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        mPlayerListener = listener;
    }

    @Override
    public void setOnUpdateSurfaceListener(OnUpdateSurfaceListener listener) {
    }

    private static boolean availableMimeTypeForExternalSource(String mimeType) {
        if (mimeType == MEDIA_MIMETYPE_TEXT_SUBRIP) {
            return true;
        }
        return false;
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param path the path of the file, or the http URL
     * @throws IllegalStateException if it is called in an invalid state
     */
    public native void _setDataSource(String path, int type)
            throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * Prepares the player for playback, synchronously. After setting the datasource and the display
     * surface, you need to either call prepare() or prepareAsync().
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public native void prepare() throws IOException, IllegalStateException;

    public native void nativeSetCachePlay(boolean isCachePlay);

    /**
     * Returns the width of the video.
     *
     * @return the width of the video, or 0 if there is no video, no display surface was set, or the
     * width has not been determined yet. The OnVideoSizeChangedListener can be registered via
     * {@link #setOnVideoSizeChangedListener(OnVideoSizeChangedListener)} to provide a notification
     * when the width is available.
     */
    @Override
    public native int getVideoWidth();

    /**
     * Returns the height of the video.
     *
     * @return the height of the video, or 0 if there is no video, no display surface was set, or
     * the height has not been determined yet. The OnVideoSizeChangedListener can be registered via
     * {@link #setOnVideoSizeChangedListener(OnVideoSizeChangedListener)} to provide a notification
     * when the height is available.
     */
    @Override
    public native int getVideoHeight();

    /**
     * Checks whether the WonderPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    @Override
    public native boolean isPlaying();

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException if the internal player engine has not been initialized
     */
    @Override
    public native void seekTo(int msec) throws IllegalStateException;

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    @Override
    public native int getCurrentPosition();

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds
     */
    @Override
    public native int getDuration();

    /**
     * Releases the native resources associated with this WonderPlayer object.
     */
    private native void _release();

    public native void setVolume(float leftVolume, float rightVolume);

    public native void setLooping(boolean looping);

    public native boolean isLooping();

    /**
     * Stops playback after playback has been started or paused.
     *
     * @throws IllegalStateException if the internal player engine has not been
     *                               initialized.
     */
    private native void _stop() throws IllegalStateException;

    private native void _reset();

    /**
     * Invokes a generic method on the native player.
     *
     * @param request Parcel with the data for the extension.
     * @param reply   Parcel receiving the data returned from the extension;
     *                its data position is reset to 0.
     * @throws RuntimeException if the native call returns a failure code.
     */
    public void invoke(Parcel request, Parcel reply) {
        // The reply is rewound to position 0 before the return code is checked, so it is readable
        // even when the call throws.
        int retcode = native_invoke(request, reply);
        reply.setDataPosition(0);
        if (retcode != 0) {
            throw new RuntimeException("failure code: " + retcode);
        }
    }

    private final native int native_invoke(Parcel request, Parcel reply);

    private final native int native_setRetransmitEndpoint(String rtspEndpoint, int port);

    public static native byte[] getFrameAtTime(Object surface, String url, int timeMs,
                                               int[] result) throws IOException, IllegalArgumentException, IllegalStateException;

    private native byte[] getQualityData(int type);

    public native void setAudioStreamType(int streamtype);

    private AudioTrackCallBack mAudioTrackCallBack;

    /**
     * Progress goes through the handler so the listener runs on the handler's looper. Without a
     * handler the update is dropped.
     */
    public void setBufferPercent(int percent) {
        if (mEventHandler != null) {
            Message msg = mEventHandler.obtainMessage(MEDIA_BUFFERING_UPDATE, percent, 0, null);
            mEventHandler.sendMessage(msg);
        }
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public String getJumpUrl() {
        return mJumpUrl;
    }

    public void setHttpStatus(int status) {
        mHttpStatus = status;
    }

    public void setJumpUrl(String jumpUrl) {
        mJumpUrl = jumpUrl;
    }

    public long getConnTime() {
        IWonderCacheTask task = mCacheTask;
        return task != null ? task.getLastestConnectTime() : -1;
    }

    public String getConnException() {
        return mExepStack;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public long getDownloadCostTime() {
        return mDownloadCostTime;
    }

    public void setSupportResume(boolean support) {
        mIsSupportResume = support;
    }

    public boolean getSupportResume() {
        return mIsSupportResume;
    }

    public void setFileSize(long size) {
        mFileSize = size;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public int getCurrentSpeed() {
        return mCacheTask != null ? mCacheTask.updateCurrentSpeed() : -1;
    }

    public long getRemainingSize() {
        return mCacheTask != null ? mCacheTask.getRemainingSize() : -1;
    }

    public long getCacheReadPosition() {
        return mCacheTask != null ? mCacheTask.getReadPos() : -1;
    }

    /**
     * With no task this falls back to the value saved at the last stopCacheTask, or true before
     * any task.
     */
    public boolean isUseFileCache() {
        return mCacheTask != null ? mCacheTask.isUseFileCache() : mIsUseFileCache;
    }

    @Override
    public void onCacheInfo(IWonderCacheTask task) {
        long size = task.getContentLength();
        boolean isSupportResume = task.isSupportResume();
        int httpStatus = task.getHttpStatus();
        setHttpStatus(httpStatus);
        setSupportResume(isSupportResume);
        setFileSize(size);
    }

    @Override
    public void onCacheError(IWonderCacheTask task, int errorCode, String exepStack) {
        // Translates cache error codes into player error codes. Codes 5 and 9 keep the default
        // -10112. Any unlisted code is only logged and leaves mErrorCode and mExepStack unchanged.
        int error = -10112;
        switch (errorCode) {
            case 3:
                error = -10110;
                break;
            case 5:
            case 9:
                break;
            case 6:
                error = -10122;
                break;
            case 10:
                error = -10130;
                break;
            case 11:
                error = -10116;
                break;
            case 14:
                error = -10123;
                break;
            default:
                LogUtils.d(TAG, "Show errorCode= " + errorCode);
                return;
        }
        mExepStack = exepStack;
        // The stored code is not reported here. It replaces the native arg1 at the next
        // MEDIA_ERROR, and it is cleared only by setDataSource.
        mErrorCode = error;
    }

    @Override
    public void onCacheCompletion(IWonderCacheTask task, long length, long contentlenth, boolean iscomplete) {
        LogUtils.d(TAG, "onCacheCompletion:" + length + "/" + contentlenth);
        // Completion always reports 100%, whatever the last progress value was.
        setBufferPercent(100);
    }

    @Override
    public void onCacheProgress(IWonderCacheTask task, int segNum, long cacheSize, int cachedPercent) {
        setBufferPercent(cachedPercent);
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public boolean supportParallelDownload() {
        return false;
    }

    @Override
    public boolean canMemoryCache() {
        return true;
    }

    /**
     * Returns 0 once a task is attached, or -1 while destroying. Any previous task is stopped
     * first, and an empty saveDir falls back to mVideoCacheDir.
     */
    public int startDownload(String url, String refer, String saveDir, int isUseFileCache) {
        int ret = -1;

        if (!mDestroying) {
            LogUtils.d(TAG, "startDownload:" + url + ", isM3u8:" + isUseFileCache);

            // If already has cache task, stop it.
            if (mCacheTask != null) {
                mCacheTask.stop(this);
            }

            mStopFillBuffer = false;

            String filePath = (saveDir == null || saveDir.length() == 0) ? mVideoCacheDir : saveDir;
            IWonderCacheTaskMgr cacheMgr = VideoManager.getInstance().getWonderCacheMgr();
            // Lookup and insert run under the manager's lock, so two players opening the same URL
            // share one task instead of creating two.
            synchronized (cacheMgr) {
                IWonderCacheTask cacheTask = cacheMgr.findWonderCacheTask(url);
                if (cacheTask == null) {
                    cacheTask = cacheMgr.createCacheTask(url, refer, filePath, isUseFileCache);
                    cacheMgr.putCacheTask(url, cacheTask);
                    cacheTask.setAsMaster(this);
                    cacheTask.start();
                } else {
                    // A reused task is rewound instead of restarted. Its already known info is
                    // replayed through onCacheInfo, because no fresh info callback will come.
                    cacheTask.setAsMaster(this);
                    if (isUseFileCache == -1) {
                        cacheTask.seek(-1, 0, 0);
                    } else {
                        cacheTask.seek(0, 0, 0);
                    }
                    onCacheInfo(cacheTask);
                }
                mCacheTask = cacheTask;
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Feeding stops first so a blocked fillBuffer exits. The task's stats and file-cache flag are
     * copied before the reference is dropped, so the getters still answer after a stop.
     */
    public synchronized void stopCacheTask() {
        LogUtils.d(TAG, "stopCacheTask");
        stopFillBuffer();
        if (mCacheTask != null) {
            mIsUseFileCache = mCacheTask.isUseFileCache();
            mCacheTask.stop(this);
            mDownloadCostTime = mCacheTask.getCostTime();
            mDownloadedSize = mCacheTask.getDownloadedSize();
            mCacheTask = null;
        }
    }


    public void pauseCacheTask(boolean waitUntilStop) {
        if (mCacheTask != null) {
            mCacheTask.pause(waitUntilStop);
        }
    }

    public void resumeCacheTask(boolean waitUntilStop) {
        mStopFillBuffer = false;

        if (mCacheTask != null) {
            mCacheTask.resume(waitUntilStop);
        }
    }

    public void stopFillBuffer() {
        LogUtils.d(TAG, "stopFillBuffer");
        mStopFillBuffer = true;
    }

    public void resumeFillBuffer() {
        LogUtils.d(TAG, "resumeFillBuffer");
        mStopFillBuffer = false;
    }

    // whence 65536 asks for the content length of the segment
    public long seek(int segNum, long pos, int whence) {
        LogUtils.d(TAG, "seek  segNum=" + segNum + ",segPos=" + pos + ",whence=" + whence);

        mStopFillBuffer = false;

        long ret = -1;

        IWonderCacheTask task = mCacheTask;
        if (task != null) {
            if (65536 == whence) {
                ret = task.getSegContentLength(segNum);
                LogUtils.d(TAG, "contentLength:" + ret);
                if (ret == -1) {
                    mErrorCode = -10128;
                }
            } else {
                ret = task.seek(segNum, pos, whence);
            }
        } else {
            if (65536 == whence) {
                mErrorCode = -10129;
            }
        }

        return ret;
    }

    // return ~ >0    ret = need
    // return ~ 0     ret = end
    // return ~ -1    ret = error
    // return ~ -2    ret = pause
    // return ~ -3    ret =  network changed
    public int fillBuffer(byte[] buf, int need) {
        // Reads from the cache task until need bytes are in buf. It returns need, or fewer bytes
        // when the cache ends or fails after some data has arrived. It returns 0 at end of cache,
        // -1 on failure or a 60 s stall, -2 when stopped and -3 on a network change.
        int ret = -2;
        int readTotal = 0;

        // This clock is reset on every successful read, so the 60 s timeout counts time since the
        // last progress, not the total time spent in the call.
        long startLoopTime = System.currentTimeMillis();
        while (readTotal < need) {
            // Read once a pass: stopCacheTask may clear the field from another thread meanwhile.
            IWonderCacheTask task = mCacheTask;
            if (task == null) {
                ret = -2;
                LogUtils.d(TAG, "fillbuffer can't found task, the cachetask has stopped");
                return ret;
            }

            // Checked on every pass, so a stopFillBuffer or stopCacheTask call made while this
            // loop is polling makes it return -2 within about one 100 ms sleep.
            if (mStopFillBuffer || task.getState() == IWonderCacheTask.TaskState.State_Stop) {
                ret = -2;
                LogUtils.d(TAG, "mStopFillBuffer");
                return ret;
            }
            // Appends at offset readTotal and asks only for what is still missing. For example,
            // with need 4096 and a first read of 1000, the next call asks for 3096 bytes at offset
            // 1000.
            int fillRet = task.fillBuffer(buf, readTotal, need - readTotal);
            if (fillRet > 0) {
                startLoopTime = System.currentTimeMillis();
                readTotal += fillRet;
                mBufferFilledSize += fillRet;
                notifyFilledProgress();
            } else if (fillRet == 0) {
                // pause, failed
                if (task.getState() == IWonderCacheTask.TaskState.State_Pause_NETWORKCHANGED) {
                    ret = -3;
                    return ret;
                }

                if (task.getState() == IWonderCacheTask.TaskState.State_Failed) {
                    ret = -1;
                    return ret;
                }

                if (System.currentTimeMillis() - startLoopTime > 60 * 1000) {
                    ret = -1;
                    mErrorCode = -10125;
                    LogUtils.d(TAG, "fillbuffer timeout");
                    return ret;
                }
                // While the task reports -2 as its connect time, an info 790 with arg2 -1 is
                // posted on every empty poll, which is up to about ten a second.
                if (getConnTime() == -2) {
                    Message msg = mEventHandler.obtainMessage(MEDIA_INFO, 790, -1, this);
                    mEventHandler.sendMessage(msg);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            } else {
                // end of cache or error
                if (readTotal > 0) {
                    ret = readTotal;
                    return ret;
                }

                // Maps task results to this method's codes: task -2 becomes -1, task -1 becomes 0,
                // and any other negative value becomes -1 with mErrorCode -10127.
                switch (fillRet) {
                    case -2:
                        // Is stop
                        ret = -1;
                        break;
                    case -1:
                        // Cache end
                        LogUtils.d(TAG, "Cache end");
                        ret = 0;
                        break;
                    default:
                        LogUtils.e(TAG, new Exception("Can't reach the code"));
                        mErrorCode = -10127;
                        ret = -1;
                }

                return ret;
            }
        }

        return readTotal;
    }

    /**
     * Posts fill progress as MEDIA_INFO 790 with the value in arg2. It runs only while no more
     * than 2 MB have been filled in total and at least 4 KB are new since the last post. It stops
     * once the last posted size passes the threshold.
     */
    private void notifyFilledProgress() {
        if (mBufferFilledSize > (1024 * 1024 * 2)
                || (mBufferFilledSize - mNotifiedFilledSize < 1024 * 4)) {
            return;
        }

        // The threshold is 512 KB for video type 0 and 256 KB otherwise.
        IWonderCacheTask task = mCacheTask;
        if (task != null && task.getVideoType() == 0) {
            mCacheEnoughSize = 1 * 512 * 1024;
        } else {
            mCacheEnoughSize = 1 * 256 * 1024;
        }

        if (mNotifiedFilledSize > mCacheEnoughSize) {
            return;
        }

        int progress = -1;
        // Scales to 0..89 of the threshold, and -2 once it is reached. For example, 256 KB filled
        // against 512 KB gives 90 * 262144 / 524288 = 45. The product is computed in long, so it
        // cannot overflow.
        if (mBufferFilledSize >= 0 && mBufferFilledSize < mCacheEnoughSize) {
            progress = (int) (90 * mBufferFilledSize / mCacheEnoughSize);
        } else if (mBufferFilledSize >= mCacheEnoughSize) {
            progress = -2;
        }

        LogUtils.d(TAG, "notifyFilledProgress" + " MEDIA_BUFFERING_UPDATE " + "percent = " + progress + " mCacheEnough =" + mCacheEnoughSize);
        Message msg = mEventHandler.obtainMessage(MEDIA_INFO, 790, progress, this);
        mEventHandler.sendMessage(msg);
        // The int cast is safe here because this point is only reached when mBufferFilledSize is
        // at most 2 MB.
        mNotifiedFilledSize = (int) mBufferFilledSize;
    }

    public int fillBufferForPic(byte[] buf, int need) {
        return 0;
    }

    public long seekForPic(int segNum, long pos, int whence) {
        return 0;
    }

    /**
     * Only flag 1, the jump URL, is answered. Any other flag, or no task, yields "". The request
     * argument is only logged.
     */
    public String getInfo(String request, int flag) {
        LogUtils.d(TAG, "getInfo() url=" + request + ",type=" + flag);
        String ret = "";
        IWonderCacheTask task = mCacheTask;
        if (task != null) {
            switch (flag) {
                case 1:
                    ret = task.getJumpUrl();
                    LogUtils.d(TAG, "getInfo() jumpurl=" + ret);
                    break;
            }
        }
        return ret;
    }

    int mNativeContext; // accessed by native methods
    private int mListenerContext; // accessed by native methods
    private int mNativeSurfaceTexture;
    private SurfaceHolder mSurfaceHolder;

    private volatile IWonderCacheTask mCacheTask;

    OnBufferingUpdateListener mOnBufferingUpdateListener;
    OnCompletionListener mOnCompletionListener;
    OnErrorListener mOnErrorListener;
    OnInfoListener mOnInfoListener;
    OnPreparedListener mOnPreparedListener;
    OnSeekCompleteListener mOnSeekCompleteListener;
    private OnTimedTextListener mOnTimedTextListener;
    OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    OnVideoStartShowingListener mOnVideoStartShowingListener;
    PlayerListener mPlayerListener;

    private String mVideoCacheDir = null;

    private String mUA = "";
    private boolean mPrivateBrowsing = false;

    private String mWebTitle = "";

    boolean mPreparing = false;

    /**
     * Reads user-agent, private-browsing-enabled and varIndex from the headers. A non-numeric
     * varIndex throws NumberFormatException out of this method. Without varIndex the index is -1,
     * or -1024 on MT6577 devices.
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        LogUtils.d(TAG, "setDataSource()");
        LogUtils.d(TAG, "ua:" + (headers != null ? headers.get("user-agent") : "null"));
        mErrorCode = 0;
        mDestroying = false;
        int index = -1;
        if (headers != null) {
            mUA = headers.get("user-agent");
            mPrivateBrowsing = Boolean.parseBoolean(headers.get("private-browsing-enabled"));
            String varIndex = headers.get("varIndex");
            LogUtils.d(TAG, "varIndex:" + varIndex);
            if (!TextUtils.isEmpty(varIndex)) {
                index = Integer.parseInt(varIndex);
                LogUtils.d(TAG, "Integer varIndex:" + index);
            }
        }
        if (index == -1 && DeviceFeatures.isMt6577()) {
            index = -1024;
        }
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            mVideoURL = uri.toString();
            String url = uri.toString();
            if (url.startsWith("yunbo://")) {
                url = url.replace("yunbo://", "http://video.example/");
            }
            _setDataSource(url, index);
            return;
        }

        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            fd = resolver.openAssetFileDescriptor(uri, "r");
            // If the resolver gives no descriptor, this returns without setting any data source.
            if (fd == null) {
                return;
            }
            // A negative declared length means the whole file, so the two-argument overload is
            // used.
            if (fd.getDeclaredLength() < 0) {
                setDataSource(fd.getFileDescriptor(), index);
            } else {
                setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength(), index);
            }
            return;
        } catch (SecurityException ignored) {
        } catch (IOException ignored) {
        } finally {
            // The descriptor is closed once _setDataSource has returned.
            if (fd != null) {
                fd.close();
            }
        }

        // mVideoURL is recorded only on the URL paths, not when a descriptor was used.
        mVideoURL = uri.toString();

        String url = uri.toString();

        if (url.startsWith("yunbo://")) {
            url = url.replace("yunbo://", "http://video.example/");
        }
        _setDataSource(url, index);
    }

    private boolean mDestroying = false;

    private String mVideoURL = "";

    public String getVideoURL() {
        return mVideoURL;
    }

    @Override
    public String getUA() {
        return mUA;
    }

    @Override
    public boolean getPrivateBrowsing(String referer) {
        return mPrivateBrowsing;
    }

    // Whether the http server supports resume from break-point.
    private boolean mIsSupportResume = true;

    // 0 means no error; otherwise a negative error code
    int mErrorCode = 0;

    private boolean mStopFillBuffer = false;

    EventHandler mEventHandler;

    private long mDownloadedSize = 0;
    private long mDownloadCostTime = 0;

    public void setDataSource(FileDescriptor fd, int flag)
            throws IOException, IllegalArgumentException, IllegalStateException {
        // intentionally less than LONG_MAX
        setDataSource(fd, 0, 0x7ffffffffffffffL, flag);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length, int flag)
            throws IOException, IllegalArgumentException, IllegalStateException {
        _setDataSource(fd, offset, length, flag);
    }

    private native void _setDataSource(FileDescriptor fd, long offset, long length, int flag)
            throws IOException, IllegalArgumentException, IllegalStateException;

    private native void _setVideoSurface(Surface surface);

    private native void _prepareAsync() throws IllegalStateException;

    private native void _start() throws IllegalStateException;

    private native void _pause() throws IllegalStateException;

    private native void _pause_player_and_download() throws IllegalStateException;

    private native void _set_pause_when_back() throws IllegalStateException;

    private long mBufferFilledSize = 0;

    private int mNotifiedFilledSize = 0;

    private int mCacheEnoughSize = 512 * 1024;

    boolean mIsLiveStreaming = false;

    // The status code of the http connection.
    private int mHttpStatus = -1;

    private boolean mIsUseFileCache = true;

    private long mFileSize = -1;

    private String mJumpUrl = null;

    private String mExepStack = "";

    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

}
