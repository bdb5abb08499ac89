/*
 * Wraps a native video decoder behind a lazily created shared instance. Open, attach, play, pause,
 * seek and close calls go to native methods, and native events come back as Handler messages for
 * IMediaPlayer listeners. setDataSource reads a content hash and file size from the path, checks
 * the P2P manager's state, opens the native player and attaches the Surface. setDisplay closes and
 * detaches when the surface goes away, and reopens when a new one arrives. The flags mVideoOpen,
 * mVideoClose and mSurfaceAttached keep the native open, close, attach and detach calls paired.
 * Once mPlayerState is RELEASE, events are dropped; the P2P fields are static and shared by every
 * instance.
 */
package com.solletia.player.core.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.solletia.player.core.p2p.IP2PErrorDiskNotEnough;
import com.solletia.player.core.p2p.IP2PManager;
import com.solletia.player.core.p2p.IP2PStateChangedListener;
import com.solletia.player.core.setting.UpgradeHelper;
import com.solletia.plugin.core.api.mapping.result.UpdateInfo;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.player.ICallBackForP2P;

import java.util.HashMap;
import java.util.Map;

public class NativePlayerN {
	static final String TAG = "NativePlayerN.java";
	// 放在msg 里返回的消息类型
	final static int ON_PREPARED = 1;
	final static int ON_CLOSED = 2;
	final static int ON_COMPLETION = 3;
	final static int ON_BEGIN_BUFFERING = 4;
	final static int ON_END_BUFFERING = 5;
	final static int ON_BUFFERING_UPDATE = 6;
	final static int ON_VIDEO_SIZE_CHANGED = 7;
	final static int ON_PREVIEW_STARTED = 8;
	final static int ON_PREVIEW_CAPTURED = 9;
	final static int ON_PREVIEW_STOPPED = 10;
	final static int ON_NOTIFY_SEEK_POSITION = 11;
	final static int ON_NOTIFY_READ_INDEX = 12;
	/**
	 * When msg.what is ON_ERROR, handleMessage subtracts 100000 from arg1 before reporting, so the
	 * negative codes below become, for example, -24 to -100024.
	 */
	public final static int ON_ERROR = 13;
	final static int ON_SEEK_COMPLETE = 14;
	final static int ON_HDTOQVOD = 15; // 高清转普清
	public final static int ON_HDTOQVOD_ERROR = -23; // 高清转普清出错
	public final static int ON_SURFACE_ERROR = -24; // Surface 无效
	final static int PAUSE_HIDE_LOADING = 16; // 暂停时隐藏加载
	/**
	 * Posted 200 ms after each ON_VIDEO_SIZE_CHANGED; handling it calls the native startDrawFrame
	 * once.
	 */
	final static int START_DRAWFRAME_MSG = 17; // 定时调用播放
	static {
		LogUtils.d(TAG, "QVOD so");
	}

	private static NativePlayerN sInstance = null;

	/**
	 * Returns null if the native library cannot be linked; the next call tries again because
	 * sInstance stays null.
	 */
	public static NativePlayerN getInstance() {
		if (sInstance == null) {
			LogUtils.d(TAG, "create NativePlayerN");
			try {
				sInstance = new NativePlayerN();
			} catch (UnsatisfiedLinkError e) {
				LogUtils.e(TAG, e);
				e.printStackTrace();
				sInstance = null;
			}
		}

		return sInstance;
	}

	/**
	 * The handler is bound to the calling thread's looper, or to the main looper if that thread
	 * has none, so every listener callback runs on that thread; an UnsatisfiedLinkError from the
	 * native setup calls propagates to getInstance.
	 */
	public NativePlayerN() throws UnsatisfiedLinkError {

		Looper looper = Looper.myLooper();
		if (looper != null) {
			mEventHandler = new EventHandler(looper);
		} else {
			looper = Looper.getMainLooper();
			if (looper != null) {
				mEventHandler = new EventHandler(looper);
			} else {
				mEventHandler = null;
			}
		}
		classInitNative();
		playernative_setup();
		int result = playercreate();
		LogUtils.d(TAG, "playercreate:" + result);
		mPlayerState = PLAYER_STATE_CREATE;
	}

	private int actionFromNative(int type, int var1, int var2) {
		return 0;
	}

	public int getAudioData(byte[] tempBuffer, int size) {
		return getNativeAudioData(tempBuffer, size);
	}

	/**
	 * The stored player is the object passed to every listener callback; the call does nothing
	 * when no handler exists.
	 */
	public void setMediaPlayer(IMediaPlayer mp) {
		if (mEventHandler != null) {
			mEventHandler.mediaPlayer = mp;
		}
	}

	/**
	 * A P2P manager must be set before setDataSource gets a qvod path or a path with a
	 * 40-character segment, because getState is called on it without a null check.
	 */
	static IP2PManager mP2pInstance = null;
	private static Context mContext = null;
	private static int mP2pState = 0;
	private static String mUrl = null;
	private static boolean mP2PListenerAdded = false;
	private static String mCachePath = "";

	public void setP2pService(IP2PManager p2pMag) {
		mP2pInstance = p2pMag;
	}

	/**
	 * A non-null surface resets the state to CREATE, re-arms the start-showing callback and
	 * reopens the source if one was set; null closes and detaches but leaves mVideoOpen true, so
	 * the next surface reopens the same mUrl.
	 */
	public void setDisplay(Surface sh) {
		mSurface = sh;
		if (sh != null) {
			mPlayerState = PLAYER_STATE_CREATE;
			mVideoShow = true;
			attachOpenPlayer();
		} else {
			mVideoShow = false;
			LogUtils.d(TAG, "SurfaceHolder is null, pause, stop");
			detachOpenPlayer();
		}
	}

	private Map<String, String> mHeaders = null;
	private String mHash = null;
	private IP2PStateChangedListener mP2pStateChangeListener = null;
	private IP2PErrorDiskNotEnough mP2pDiskNotEnoughListener = null;
	int mPlayerState = 0;
	private AudioTrackManager mAudioTrack = null;
	private Surface mSurface = null;

	public void setDataSource(String path, Map<String, String> headers)
			throws Exception {
		// A second call while a source is open is only logged; release clears mVideoOpen.
		if (mVideoOpen) {
			LogUtils.d(TAG, "setDataSource:video open");
		} else {
			// Each new source gets a fresh audio track manager, and the previous one is released
			// first.
			if (mAudioTrack != null) {
				mAudioTrack.release();
			}
			mAudioTrack = new AudioTrackManager(this);
			mFileSize = 0;
			mBufferStart = false;
			mVideoShow = true;
			mUrl = path;
			LogUtils.d(TAG, "path:" + path);
			mHeaders = headers;
			if (mHeaders != null) {
				LogUtils.d(TAG, "ua:" + mHeaders.get("user-agent"));
			}
			if (path != null) {
				if (!path.startsWith("qvod://")) {
					String[] arr = path.split("/");
					for (int loop = 0; loop < arr.length; loop++) {
						if (arr[loop].length() == 40) {
							mHash = arr[loop];
							if (loop > 0 && TextUtils.isDigitsOnly(arr[loop - 1])) {
								mFileSize = Long.parseLong(arr[loop - 1]);
							}
							// With a hash, opening continues only if the P2P state is 1 and a
							// handler exists; otherwise the method returns without opening.
							mP2pState = mP2pInstance.getState();
							LogUtils.d(TAG, "P2pState:" + mP2pState);
							if (mEventHandler != null && mP2pState == 1) {
								mP2pInstance.playStarted(mHash);
								break;
							}
							return;
						}
					}
				} else {
					int sizeEnd = path.indexOf('|');
					mHash = path.substring(sizeEnd + 1, sizeEnd + 1 + 40);
					LogUtils.d(TAG, "mHash:" + mHash);

					mFileSize = Long.parseLong(path.substring("qvod://".length(),
							sizeEnd));
					 
					mP2pState = mP2pInstance.getState();
					LogUtils.d(TAG, "P2pState:" + mP2pState);
					// Returns without opening unless a handler exists and P2P state is 1.
					if (mEventHandler == null || mP2pState != 1) {
						return;
					}
					mP2pInstance.playStarted(mHash);
				}
				LogUtils.d(TAG, "playeropen");
				// isNetwork is 1 for http, https and qvod paths and 0 otherwise, with start time
				// 0.0 and size 0.
				playeropen(path, 0.0, path.startsWith("http://")
						|| path.startsWith("https://")
						|| path.startsWith("qvod://") ? 1 : 0, 0);
				mVideoOpen = true;
				mVideoClose = false;
				// Attaches only when the surface is non-null and valid; otherwise it posts
				// ON_ERROR with ON_SURFACE_ERROR, and the native player stays open.
				if (mSurface != null
						&& (mSurface == null || mSurface.isValid())) {
					if (!mSurfaceAttached) {
						LogUtils.d(TAG, "playerattach");
						playerattach(mSurface);
						mSurfaceAttached = true;
					}

				} else {
					sendMessage(ON_ERROR, ON_SURFACE_ERROR);
				}

			}
		}
	}

	/**
	 * Reopens mUrl only when a source was set but no surface is attached, as after
	 * setDisplay(null); mVideoClose is cleared only when the attach succeeds.
	 */
	private void attachOpenPlayer() {
		if (mVideoOpen && !mSurfaceAttached) {
			String path = mUrl;
			playeropen(path, 0.0, path.startsWith("http://")
					|| path.startsWith("https://")
					|| path.startsWith("qvod://") ? 1 : 0, 0);
			if (mSurface != null && (mSurface == null || mSurface.isValid())) {
				LogUtils.d(TAG, "playerattach");
				playerattach(mSurface);
				mSurfaceAttached = true;
				mVideoClose = false;
			} else {
				sendMessage(ON_ERROR, ON_SURFACE_ERROR);
			}

		}
	}

	/**
	 * mVideoClose stops playerclose from running twice, and clearing mBufferStart keeps pause from
	 * posting PAUSE_HIDE_LOADING.
	 */
	private void detachOpenPlayer() {
		LogUtils.d(TAG, "detachOpenPlayer");
		mBufferStart = false;
		if (!mVideoClose) {
			int result = playerclose();
			LogUtils.d(TAG, "playerclose:" + result);
			mVideoClose = true;
		}
		if (mSurfaceAttached) {
			playerdetach();
			mSurfaceAttached = false;
		}
		mSurface = null;
	}

	public void start() throws IllegalStateException {
		LogUtils.d(TAG, "playerplay");
		// ON_COMPLETION leaves the state at PAUSE with mCompletion set, so playback restarts from
		// 0 instead of the end.
		if (mCompletion && mPlayerState == PLAYER_STATE_PAUSE) {
			LogUtils.d(TAG, "playerseek 0");
			playerseek(0.0);
		}

		// isPlaying reads only mPlayerState, so the audio track and native play start only when
		// the state is not already PLAYING.
		if (!isPlaying()) {
			if (mAudioTrack != null) {
				mAudioTrack.start();
			}
			playerplay();
		}
		mCompletion = false;
		mPlayerState = PLAYER_STATE_PLAYING;
	}

	public void pause() throws IllegalStateException {
		LogUtils.d(TAG, "playerpause");
		// While buffering, posts PAUSE_HIDE_LOADING so the listener gets onHaveVideoData and the
		// loading indicator is hidden.
		if (mBufferStart) {
			sendMessage(PAUSE_HIDE_LOADING, PAUSE_HIDE_LOADING);
		}
		if (isPlaying()) {

			if (mAudioTrack != null) {
				mAudioTrack.pause();
			}
			playerpause();
		}
		mPlayerState = PLAYER_STATE_PAUSE;
	}

	/**
	 * Only logs; playback is halted through pause or release.
	 */
	public void stop() throws IllegalStateException {
		LogUtils.d(TAG, "stop");
	}

	/**
	 * Tells the P2P service that playback of the current hash has stopped.
	 */
	public void playStoped() {
		// Clearing mHash keeps a later call or release from notifying the P2P service twice.
		if (mP2pInstance != null && mHash != null) {
			mP2pInstance.playStoped(mHash);
			mHash=null;
		}
	}

	/**
	 * Releases the audio track, closes the native player, stops the P2P task
	 * and detaches the surface.
	 */
	public void release() throws IllegalStateException {
		// Setting RELEASE first makes postEventFromNative and handleMessage drop events that
		// arrive during teardown.
		mVideoPrepare = false;
		mVideoOpen = false;
		mPlayerState = PLAYER_STATE_RELEASE;

		LogUtils.d(TAG, "release");
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		// Skipped when detachOpenPlayer already closed the native player.
		if (!mVideoClose) {
			int result = playerclose();
			LogUtils.d(TAG, "playerclose:" + result);
		}
		if (mP2pInstance != null && mHash != null) {
			mP2pInstance.playStoped(mHash);
			mHash=null;
		}
		if (mSurfaceAttached) {
			playerdetach();
			mSurfaceAttached = false;
		}
		// Reset so that the next source's close is not skipped.
		mVideoClose = false;
		mSurface = null;
	}

	/**
	 * Resets the native player.
	 */
	public void reset() throws IllegalStateException {
		LogUtils.d(TAG, "_reset");
		_reset();
	}

	/**
	 * Checks whether the player is playing.
	 * 
	 * @return true if the player state is playing, false otherwise
	 */
	public boolean isPlaying() throws IllegalStateException {
		// The native result is ignored; the answer comes only from mPlayerState, which start,
		// pause and ON_COMPLETION set.
		playerIsPlaying();
		return mPlayerState == PLAYER_STATE_PLAYING;
	}

	/**
	 * Seeks to specified time position.
	 * 
	 * @param msec
	 *            the offset in milliseconds from the start to seek to
	 */
	public void seekTo(int msec) throws IllegalStateException {
		LogUtils.d(TAG, "seekTo:" + msec);
		// Integer division drops the sub-second part, e.g. 2500 ms seeks to 2.0 s, and
		// ON_SEEK_COMPLETE is posted right after the native call returns.
		playerseek(msec / 1000);
		sendMessage(ON_SEEK_COMPLETE, ON_SEEK_COMPLETE);
	}

	/**
	 * Gets the current playback position.
	 * 
	 * @return the current position in milliseconds
	 */
	public int getCurrentPosition() throws IllegalStateException {

		// The native value is whole seconds, e.g. 75 becomes 75000 ms.
		return playergetCurrentTime() * 1000;
	}

	/**
	 * Gets the duration of the file.
	 * 
	 * @return the duration in milliseconds
	 */
	public int getDuration() throws IllegalStateException {
		LogUtils.d(TAG, "playergetDuration");
		return playergetDuration() * 1000;
	}
	
	private long  mFileSize = 0;

	/**
	 * Type 0 gives the native video rate as a decimal string; any other type gives the fixed
	 * "QVOD".
	 */
	public String getData(int type) {
		if (type == 0) {
			return Integer.toString(getVideoRate());
		}
		return "QVOD";
	}

	IMediaPlayer.OnPreparedListener mOnPreparedListener;
	IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	IMediaPlayer.OnErrorListener mOnErrorListener;
	IMediaPlayer.OnInfoListener mOnInfoListener;
	IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	IMediaPlayer.OnVideoStartShowingListener mOnVideoStartShowingListener;
	IMediaPlayer.PlayerListener playerListener;

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(
			IMediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(
			IMediaPlayer.OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnVideoSizeChangedListener(
			IMediaPlayer.OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnSeekCompleteListener(
			IMediaPlayer.OnSeekCompleteListener seekListener) {
		mOnSeekCompleteListener = seekListener;
	}

	public void setOnVideoStartShowingListener(
			IMediaPlayer.OnVideoStartShowingListener listener) {
		mOnVideoStartShowingListener = listener;
	}

	public void setPlayerListener(IMediaPlayer.PlayerListener listener) {
		playerListener = listener;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public int getVideoWidth() {
		// The native result is discarded; the width comes from the last ON_VIDEO_SIZE_CHANGED and
		// is 0 before one.
		playergetVideoWidth();

		return mVideoWidth;
	}

	public int getVideoHeight() {
		playergetVideoHeight();

		return mVideoHeight;
	}

	int mVideoWidth = 0;
	int mVideoHeight = 0;
	/**
	 * mBufferStart spans begin to end of buffering, mVideoShow lets onVideoStartShowing fire once
	 * per source or surface, mCompletion lasts from completion to the next start, and
	 * mVideoPrepare is set by ON_PREPARED and consumed by the next size change.
	 */
	boolean mBufferStart = false;
	boolean mVideoShow = true;
	boolean mCompletion = false;
	private boolean mScreenOnWhilePlaying = true;
	private boolean mStayAwake = false;
	private boolean mSurfaceAttached = false;
	private boolean mVideoOpen = false;
	private boolean mVideoClose = false;
	boolean mVideoPrepare = false;

	// 播放器的状态
	private final static int PLAYER_STATE_CREATE = 0;
	public final static int PLAYER_STATE_PLAYING = 1;
	public final static int PLAYER_STATE_PAUSE = 2;
	private final static int PLAYER_STATE_CLOSE = 3;
	public final static int PLAYER_STATE_RELEASE = 4;
	private final static int PLAYER_STATE_STOP = 5;

	/**
	 * Native events are queued on the handler instead of being handled directly, so listeners run
	 * on the handler's thread; they are dropped once released.
	 */
	void postEventFromNative(int what, int arg1, int arg2) {
		LogUtils.d(TAG, "postEventFromNative, what=" + what + ",arg1=" + arg1
				+ ",arg2=" + arg2);
		if (mEventHandler != null && mPlayerState != PLAYER_STATE_RELEASE) {
			Message m = mEventHandler.obtainMessage(what, arg1, arg2);
			mEventHandler.sendMessage(m);
		}
	}

	private EventHandler mEventHandler;

	private class EventHandler extends Handler {
		public IMediaPlayer mediaPlayer = null;

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtils.d(TAG, "qvodplayer receive msg:[" + msg + "]");
			// Checked again here because messages queued before release may be delivered after it.
			if (mPlayerState == PLAYER_STATE_RELEASE) {
				LogUtils.d(TAG, "qvod  handleMessage error ");
				return;
			}
			switch (msg.what) {
				case ON_PREPARED:
					// onPrepared is deferred until the next size change, when the video dimensions
					// are known.
					mVideoPrepare = true;

					break;
				case ON_CLOSED:
					LogUtils.d(TAG, "qvod player closed");
					break;
				case ON_BEGIN_BUFFERING:
				    
					LogUtils.d(TAG, "ON_BEGIN_BUFFERING");
					if (playerListener != null) {
						playerListener.onNoVideoData(mediaPlayer);
					}
					mBufferStart = true;
					break;
				case PAUSE_HIDE_LOADING:
					LogUtils.d(TAG, "PAUSE_HIDE_LOADING");
					if (playerListener != null) {
						playerListener.onHaveVideoData(mediaPlayer);
					}
					mBufferStart = false;
					break;
				case ON_END_BUFFERING:
					LogUtils.d(TAG, "ON_END_BUFFERING");
					if (playerListener != null) {
						playerListener.onHaveVideoData(mediaPlayer);
					}
					mBufferStart = false;
					break;
				case ON_VIDEO_SIZE_CHANGED:
					LogUtils.d(TAG, "ON_VIDEO_SIZE_CHANGED");
					mVideoWidth = msg.arg1;
					mVideoHeight = msg.arg2;
					if (mOnVideoSizeChangedListener != null) {
						mOnVideoSizeChangedListener.onVideoSizeChanged(
								mediaPlayer, msg.arg1, msg.arg2);
					}
					// Fires onPrepared at most once per ON_PREPARED, since the flag is cleared
					// after the call.
					if (mOnPreparedListener != null && mVideoPrepare) {
						mOnPreparedListener.onPrepared(mediaPlayer);
						mVideoPrepare = false;
					}

					if (mOnVideoStartShowingListener != null && mVideoShow) {

						LogUtils.d(TAG, "ON_VIDEO_SIZE_CHANGED:onVideoStartShowing");
						mVideoShow = false;
						mOnVideoStartShowingListener
								.onVideoStartShowing(mediaPlayer);
					}
					// If buffering began before this size change, the listener is told there is no
					// video data again and the flag is cleared.
					if (mBufferStart && (playerListener != null)) {
						LogUtils.d(TAG, "ON_VIDEO_SIZE_CHANGED:onNoVideoData");
						mBufferStart = false;
						playerListener.onNoVideoData(mediaPlayer);
					}
					if (mEventHandler != null) {
						mEventHandler.sendEmptyMessageDelayed(
								START_DRAWFRAME_MSG, 200);// 模拟画面定时刷新
					}

					break;
				case ON_BUFFERING_UPDATE:
					if (mOnInfoListener != null) {
						// Passes arg1 as the extra value of an info event with code 790.
						mOnInfoListener
								.onInfo(mediaPlayer, 790, msg.arg1);
					}
					break;
				case ON_COMPLETION:
					// Completion is recorded only when a completion listener is set; the PAUSE
					// state lets start() seek back to 0.
					if (mOnCompletionListener != null) {
						mCompletion = true;
						mPlayerState = PLAYER_STATE_PAUSE;
						mOnCompletionListener.onCompletion(mediaPlayer);
					}
					break;
				case ON_ERROR:
				// These negative codes are handled like ON_ERROR, but only ON_ERROR has 100000
				// subtracted from arg1.
				case -100020:
				case -100021:
				case -100022:
					LogUtils.d(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
					boolean errorHandled = false;
					if (mOnVideoStartShowingListener != null) {
						mOnVideoStartShowingListener
								.onVideoStartShowing(mediaPlayer);
					}

					if (mOnErrorListener != null) {
						if (msg.what == ON_ERROR) {
							msg.arg1 = msg.arg1 - 100000;
						}
						// 空间不足时报告磁盘已满
						if (msg.arg1==-100004&&mFileSize>FileUtils
								.getSdcardFreeSpace()) {
							msg.arg1 = -100020;
						}

						errorHandled = mOnErrorListener.onError(mediaPlayer,
								msg.arg1, msg.arg2);
					}
					// If there is no error listener, or it returns false, the error also ends
					// playback through the completion listener.
					if (mOnCompletionListener != null && !errorHandled) {
						mOnCompletionListener.onCompletion(mediaPlayer);
					}
					break;
				case ON_SEEK_COMPLETE:
					if (mOnSeekCompleteListener != null) {
						mOnSeekCompleteListener.onSeekComplete(mediaPlayer);
					}
					break;
				case START_DRAWFRAME_MSG:
					startDrawFrame();// 模拟画面定时刷新
					break;
				// Lets the P2P manager use 3G and forwards the code to the P2P callback with
				// status 0.
				case E_P2P_STATE_INITED:
					if (mP2pInstance != null) {
						LogUtils.d(TAG, "E_P2P_STATE_INITED ");
						mP2pInstance.setCanUse3G(true);
						sendP2PEvent(E_P2P_STATE_INITED, 0);
					}
					break;
				default:
					LogUtils.d(TAG, "Unknown message type " + msg.what);
			}
		}
	}

	public int notifySeekPosition(long pos) {
		LogUtils.d(TAG, "notifySeekPosition:" + pos);
		return -1;
	}

	public int notifyIndexPosition(long pos) {
		LogUtils.d(TAG, "notifyIndexPosition:" + pos);
		int result = 0;
		if (mP2pInstance != null) {
			// Passes the current hash and index position to the P2P manager; the result is 0 when
			// there is no manager.
			result = mP2pInstance.setFileIndexPosition(mHash, pos);
		}

		return result;
	}

	public int getDownloadSpeed() {
		int speed = 0;
		if (mP2pInstance != null) {
			LogUtils.d(TAG, "getDownloadSpeed, mHash:" + mHash);
			// Returns 0 when no P2P manager is set.
			speed = mP2pInstance.queryDownloadRateByHash(mHash);
		}
		LogUtils.d(TAG, "getDownloadSpeed:" + speed);
		return speed;
	}

	@Override
	protected void finalize() {
		// Native player resources are freed here, when the object is garbage collected.
		playernative_release();
	}

	public void pause_player_and_download() {
		pause();
	}

	public static void setCachePath(String path) {
		mCachePath = path;
	}

	/**
	 * arg goes into arg1 and arg2 is always 0.
	 */
	public void sendMessage(int what, int arg) {
		// The message is dropped when there is no handler.
		if (mEventHandler != null) {
			Message m = mEventHandler.obtainMessage(what, arg, 0);
			mEventHandler.sendMessage(m);
		}
	}

	public static final String UPDATEINFO_KEY_MD5 = "MD5";
	public static final String UPDATEINFO_KEY_URL = "URL";

	/**
	 * Returns an empty map when there is no upgrade info; otherwise it holds the URL and MD5
	 * entries.
	 */
	public static Map<String, String> getUpdateInfo() {
		Map<String, String> updateInfo = new HashMap<String, String>();
		UpdateInfo upgradeFullInfo = UpgradeHelper.getUpgradeFullVerInfo();
		if (upgradeFullInfo != null) {
			updateInfo.put(UPDATEINFO_KEY_URL, upgradeFullInfo.url);
			updateInfo.put(UPDATEINFO_KEY_MD5, upgradeFullInfo.md5);
		}
		return updateInfo;
	}

	private ICallBackForP2P mP2PCallback = null;

	public void setP2PListener(ICallBackForP2P listener) {
		mP2PCallback = listener;
		if (listener != null) {
			// A non-null listener sets the state back to CREATE, which re-enables message delivery
			// after a release.
			mPlayerState = PLAYER_STATE_CREATE;
		}
	}

	void sendP2PEvent(int code, int status) {
		if (mP2PCallback != null) {
			mP2PCallback.onP2PEvent(code, status);
		}
	}

	public void fillPreviewField(int Size, int bSize, int nsWidth,
			int nsHeight, int fSize, int fps, double duration,
			String format_name, String format_long_name, String dll_version) {

	}

	private void onPictureSize(int origWidth, int origHeight, int type) {

	}

	public boolean isCompletion() {
		return mCompletion;
	}

	public native int playercreate();

	private native int getNativeAudioData(byte[] databuf, int buflen);

	private native int getNativePreviewData(byte[] databuf, int buflen);

	private native int getPictureData(byte[] databuf, int buflen);

	private native int playeropen(String path, double initTime, int isNetwork, int size);

	private native int playerclose();

	private native int playerattach(Surface sh);

	private native int playerdetach();

	private native boolean playerIsPlaying();

	private native boolean playerIsPaused();

	private native boolean playerIsOpened();

	private native void _reset();

	private native boolean playerIsClosed();

	public native int startpreview(String path);

	private native int stoppreview();

	private native int startScreenshot();

	private native int playerplay();

	private native int playerpause();

	private native int playerseek(double time);

	private native int playergetCurrentTime();

	private native int playergetDuration();

	private native boolean playerIsPreviewing();

	private native void playernative_setup();

	private native void playernative_release();

	private static native void classInitNative();

	private static native int getVideoRate();

	private static native int getAudioRate();

	private native int playergetVideoWidth();

	private native int playergetVideoHeight();

	public static native int getSamplingRate();

	public static native int getBytePerSample();

	public static native int getChannelCount();

	public native void startDrawFrame();

	public native int passActionToNative(String action);

	public static native String getVersion();

	private static native int playerSetMute(boolean mute);

	private static native String getStat();

	public void resetPlayer() {
		// Only clears the shared reference, so the next getInstance creates a new player; this
		// object is left as it is.
		sInstance = null;
	}

	/**
	 * Uses the same numbering as the message codes and is dispatched in handleMessage.
	 */
	public final static int E_P2P_STATE_INITED = (28);
}
