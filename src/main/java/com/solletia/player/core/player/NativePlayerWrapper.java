/*
 * Adapts IMediaPlayer onto one NativePlayerN and ties it to a process-wide P2P manager. Control
 * calls become numbered messages queued to PlayerHandler on a dedicated HandlerThread, which runs
 * them against the native player in send order; getters read the native player directly. The
 * singleton, P2P manager, context, app key, listeners and retry counter are static state shared
 * with DiskFullListener, P2pStateListener and RetryRunnable. startP2pService must succeed before
 * setDataSource, since it loads the native player and obtains the manager; stopP2pService releases
 * the player and queues the exit that ends the thread and clears the singleton.
 */
package com.solletia.player.core.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solletia.player.core.p2p.IP2PErrorDiskNotEnough;
import com.solletia.player.core.p2p.IP2PManager;
import com.solletia.player.core.p2p.IP2PStateChangedListener;
import com.solletia.player.core.p2p.P2PManager;
import com.solletia.player.core.p2p.service.P2PService;
import com.solletia.plugin.utils.HashConvertUtil;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.player.ICallBackForP2P;

import java.io.IOException;
import java.util.Map;

public class NativePlayerWrapper implements IMediaPlayer {


	/**
	 * Cleared by exitPlayer(), so the next getInstance() builds a new wrapper with a new thread.
	 */
	private static NativePlayerWrapper instance = null;

	/**
	 * 返回单例对象，创建失败时为空，调用方需要检查
	 */
	public static NativePlayerWrapper getInstance() {
		// A failed construction leaves instance null, so each later call tries again; the plain
		// Handler field also throws here if the calling thread has no Looper.
		if (instance == null) {
			LogUtils.d("NativePlayerWrapper.java", "create NativePlayerWrapper");

			try {
				instance = new NativePlayerWrapper();
			} catch (Exception e) {
				LogUtils.e("NativePlayerWrapper.java", e);
				instance = null;
			}
		}
		return instance;
	}

	static IP2PManager p2pManager = null;
	static Context context = null;
	/**
	 * Makes registerP2pListeners add its listeners once; unregisterP2pListeners clears it.
	 */
	private static boolean p2pInitialized = false;
	static IP2PStateChangedListener stateListener = null;
	static IP2PErrorDiskNotEnough diskFullListener = null;
	/**
	 * Kept with context so RetryRunnable can restart the P2P service with the same arguments.
	 */
	static String appKey = "";
	/**
	 * Static so a callback set before the native player exists is reapplied by
	 * reattachP2pListener.
	 */
	private static ICallBackForP2P p2pCallback = null;

	private Map<String, String> dataSourceHeaders = null;
	
	/**
	 * Volatile because the handler thread nulls it in releasePlayer() while caller threads read
	 * it.
	 */
	volatile NativePlayerN nativePlayer = null;
	PlayerHandler messageHandler;
	
	/**
	 * Bound to the looper of the thread that builds the wrapper; used here only to post and cancel
	 * retryRunnable.
	 */
	final Handler handler = new Handler();
	
	// 0 idle, 1 playing, 2 paused, 4 released
	private int playState = 0;
	
	private SurfaceHolder surfaceHolder = null;

	private boolean screenOnWhilePlaying = true;

	// The flag set when screen is needed.
	private boolean keepScreenFlag = false;

	// Thread for handling player messages
	private HandlerThread handlerThread = null;

	/**
	 * Counts repostings of retryRunnable; RetryRunnable resets it to 0 when it succeeds or gives
	 * up after more than 10.
	 */
	static int retryCount = 0;
	
	@Override
	public void setPlayerListener(PlayerListener listener) {
		if (nativePlayer != null)
			nativePlayer.setPlayerListener(listener);
	}

	@Override
	public String getData(int id) {
		return (nativePlayer != null) ? nativePlayer.getData(id) : "";
	}

	@Override
	public byte[] getByteData(int id) {
		return null;
	}


	public void getMetadata(boolean updateOnly, boolean applyFilter) {
		
	}

	public void pause_player_and_download(){
		pause();    	      
    }

	
	public void set_pause_when_back() throws IllegalStateException {
		
	}

	
	public void prepareAsync() throws IllegalStateException {
		
	}

	public void prepareAsyncEx() throws IllegalStateException {
		
	}
	
	public void setOnUpdateSurfaceListener(OnUpdateSurfaceListener l) {
		
	}

	
	
	public PlayerType getPlayerType() {
		return PlayerType.QVOD_PLAYER;
	}

	@Override
	public boolean isLiveStreaming() {
		return false;
	}
	
	// Constructors
	public NativePlayerWrapper() throws Exception {

		// Native control calls run on this thread, off the caller's thread, in the order the
		// messages were sent.
		handlerThread = new HandlerThread("NativePlayerWrapper");
		handlerThread.start();
		messageHandler = new PlayerHandler(handlerThread.getLooper());
	}

	/**
	 * 加载库失败抛出UnsatisfiedLinkError
	 * @throws UnsatisfiedLinkError
	 */
	public void loadNativeLibrary() throws UnsatisfiedLinkError{
		// Throws instead of returning so startP2pService can catch it and return false; on success
		// the native player gets a back reference to this wrapper.
		nativePlayer = NativePlayerN.getInstance();
		if (nativePlayer == null)
			throw new UnsatisfiedLinkError("failed to qvod load: ");
		nativePlayer.setMediaPlayer(this);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnCompletionListener(listener);
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnPreparedListener(listener);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnBufferingUpdateListener(listener);
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnVideoSizeChangedListener(listener);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnSeekCompleteListener(listener);
	}

	@Override
	public void setOnVideoStartShowingListener(OnVideoStartShowingListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnVideoStartShowingListener(listener);
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnInfoListener(listener);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		if (nativePlayer != null)
			nativePlayer.setOnErrorListener(listener);
	}

	@Override
	public int getVideoWidth() {
		return nativePlayer == null ? 0 : nativePlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return nativePlayer == null ? 0 : nativePlayer.getVideoHeight();
	}
	
	@Override
	public void setupDecode(int nVideoWidth, int nVideoHeight) {
		 
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		LogUtils.d("NativePlayerWrapper.java", "setDisplay,sh:" + sh);
		surfaceHolder = sh;
		// A black frame is drawn at once, before the queued message 7 hands the surface to the
		// native player; a null holder queues a null surface.
		if (sh != null) {
			drawBlackFrame(sh);
			sendMessage(7, 0, sh.getSurface());
		} else {
			sendMessage(7, 0, null);
		}
		updateKeepScreenOn();
	}
	
	private void drawBlackFrame(SurfaceHolder sh) {
		if (sh != null) {
			Canvas canvas = sh.lockCanvas();
			if (canvas == null) {
				LogUtils.d("NativePlayerWrapper.java", "drawBlack: fail to lock canvas");
			} else {
				LogUtils.d("NativePlayerWrapper.java", "drawBlack");
				canvas.drawColor(0xff000000);
				sh.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	@Override
	public void setSurface(Surface surface) {

	}

	/**
	 * Checks run in order: native player, external storage, P2P manager; only when all pass is the
	 * URI string queued as message 1, without the headers.
	 */
	@Override
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		
		checkNativePlayer();
	
		String state = Environment.getExternalStorageState();
		// 外部存储未挂载时，通知播放器
		if (state.equals(Environment.MEDIA_MOUNTED) == false) {
			sendPlayerMessage(-100022, -100022);
			return;
		}
		
		if (p2pManager == null) {		
			throw new IllegalStateException("P2pInstance is null: ");
		}
		
		sendMessage(1, 0, uri.toString());
	}
		
	@Override
	public void start() throws IllegalStateException {
		LogUtils.d("NativePlayerWrapper.java", "start");

		checkNativePlayer();
		
		// playState is set right after queuing, so isPlaying() can report true before the handler
		// thread has started the native player.
		sendMessage(3, 0, null);
		
		playState = 1;
		stayAwake(true);
		
		
	}


	@Override
	public void pause() throws IllegalStateException {
		LogUtils.d("NativePlayerWrapper.java", "pause");
		// Unlike start(), this does nothing and keeps the old playState when there is no native
		// player, instead of throwing.
		if (nativePlayer != null)
		{
			sendMessage(4, 0, null);
			playState = 2;
			stayAwake(false);
		}
	}

	@Override
	public void stop() throws IllegalStateException {
		LogUtils.d("NativePlayerWrapper.java", "stop");
		// do nothing
	}

	
	
	@Override
	public void release() throws IllegalStateException {
		LogUtils.d("NativePlayerWrapper.java", "release");
		// Drops queued requests first so none runs against a player that is being released.
		removeQueuedMessages();
		NativePlayerN player = nativePlayer;
		if (player != null)
        {
            // Pause and stop run synchronously on the caller's thread before message 5 releases
            // the player on the handler thread; the local copy stays valid if the handler thread
            // nulls the field meanwhile.
            player.pause();
            player.playStoped();
        }
		
		sendMessage(5, 0, null);
		playState = 4;
		stayAwake(false);
	}

	public void requestPlayerExit() {
        sendMessage(9, 0, null);
	}
	
	@Override
	public void reset() throws IllegalStateException {
		LogUtils.d("NativePlayerWrapper.java", "_reset");

		// do nothing
	}

	@Override
	public boolean isPlaying() throws IllegalStateException {
		// A playState of 1 counts only while the player exists and has not completed; after
		// completion this returns false though playState is still 1.
		return (nativePlayer != null && !nativePlayer.isCompletion()) ? playState == 1 : false;
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		LogUtils.d("NativePlayerWrapper.java", "seekTo:" + msec);
		
		checkNativePlayer();

		// The target time travels in arg1 of message 6.
		sendMessage(6, msec, null);
	}

	@Override
	public int getCurrentPosition() throws IllegalStateException {
		NativePlayerN player = nativePlayer;
		return player == null ? 0 : player.getCurrentPosition();
	}

	@Override
	public int getDuration() throws IllegalStateException {
		return nativePlayer == null ? 0 : nativePlayer.getDuration();
	}
	
	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
        // The screen stays on only when this setting and keepScreenFlag (set by start, cleared by
        // pause and release) are both true; without a holder the value is just stored until
        // setDisplay.
        if (screenOnWhilePlaying != screenOn) {
            if (screenOn && surfaceHolder == null) {
                LogUtils.d("NativePlayerWrapper.java",
                        "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            screenOnWhilePlaying = screenOn;
            updateKeepScreenOn();
        }
    }

	private void stayAwake(boolean awake) {
		keepScreenFlag = awake;
		updateKeepScreenOn();
	}

	private void updateKeepScreenOn() {
		if (surfaceHolder != null) {
			surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && keepScreenFlag);
		}
	}

	/**
	 * arg2 is always 0; obj carries the URI string for message 1 or the Surface for message 7.
	 */
	public void sendMessage(int what, int arg1, Object obj) {
		if (messageHandler != null) {
			Message message = messageHandler.obtainMessage(what, arg1, 0);
			message.obj = obj;
			messageHandler.sendMessage(message);
		}
	}

	// drops pending url, start, seek, pause and surface requests
	private void removeQueuedMessages() {
		// Release (5) and exit (9) are left queued, so a pending shutdown still happens.
		if (messageHandler != null) {
			messageHandler.removeMessages(1);
			messageHandler.removeMessages(3);
			messageHandler.removeMessages(6);
			messageHandler.removeMessages(4);
			messageHandler.removeMessages(7);
		}
	}
	
	@Override
	public void setWakeMode(Context context, int mode) {
		
	}



	private class PlayerHandler extends Handler {

		public PlayerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			LogUtils.d("NativePlayerWrapper.java", "qvodplayer receive msg:[" + msg + "]");
			
			// After releasePlayer() nulls the player, every message but exit is dropped, so exit
			// can still quit the thread.
			if(nativePlayer == null && msg.what != 9) {
				LogUtils.d("NativePlayerWrapper.java", "qvodplayer receive error ");
				return;
			}
			
			switch (msg.what) {

			case 3:
				startNative();
				break;

			case 4:
				pauseNative();
				break;

			case 6:
				seekNative(msg.arg1);
				break;

			case 5:
				releasePlayer();
				break;

			case 9:
				exitPlayer();
				break;

			case 7:
				setDisplaySurface((Surface) msg.obj);
				break;

				
			case 1:
				setSource((String) msg.obj);
				break;
			
			default:
				break;
			}

		}
	}
	
	/**
	 * Throws IllegalStateException when the native player was never loaded or has been released.
	 */
	private void checkNativePlayer() {
		if (nativePlayer == null) {
			throw new IllegalStateException("NativePlayer is released: ");
		}
	}
	
	void setDisplaySurface(Surface s) {
		checkNativePlayer();
		nativePlayer.setDisplay(s);
		
	}
	
	void releasePlayer() {	
		LogUtils.d("NativePlayerWrapper.java", "release_imp");

		// Detaches the P2P service and listener after release, then nulls the field so
		// PlayerHandler ignores later messages except exit.
		if (nativePlayer != null)
		{
			nativePlayer.release();
			nativePlayer.setP2pService(null);
			nativePlayer.setP2PListener(null);
			nativePlayer = null;
		}
		
		LogUtils.d("NativePlayerWrapper.java", "release_imp end");
	}

	void exitPlayer() {
		LogUtils.d("NativePlayerWrapper.java", "playerExit_imp");

		// Pending messages are cleared before the looper quits, so nothing more runs on this
		// thread; clearing instance lets getInstance() build a fresh wrapper.
		messageHandler.removeCallbacksAndMessages(null);
		handlerThread.quit();
		instance = null;
	}

	void seekNative(int msec) {
		checkNativePlayer();
		nativePlayer.seekTo(msec);
	}
	
	void startNative() {
		checkNativePlayer();
		nativePlayer.start();
	}
	
	void pauseNative() {
		checkNativePlayer();
		nativePlayer.pause();
	}
	

	void setSource(String path) {
		checkNativePlayer();
		
		if (path.toLowerCase().startsWith("bdhd://")) {
			convertBdhdAndSetSource(path);
			return;
		}
		
		// A failure is reported to the player as an error, as on the converted-link path.
		try {
           nativePlayer.setDataSource(path, null);
        } catch (Exception e) {
           LogUtils.e("NativePlayerWrapper.java", e);
           e.printStackTrace();
           nativePlayer.sendMessage(NativePlayerN.ON_ERROR, -1);
        }
	}
	
	private void convertBdhdAndSetSource(String path) {
		
		LogUtils.d("NativePlayerWrapper.java", "bdhdToQvod");
		
		try {
			String url = HashConvertUtil.bdhdToQvod(path);
			
			LogUtils.d("NativePlayerWrapper.java", "bdhdToQvod,url:" + url);
			
			if (url != null && url.toLowerCase().startsWith("qvod://")) {

				
		        nativePlayer.setDataSource(url, null);

			} else {
				nativePlayer.sendMessage(NativePlayerN.ON_ERROR, NativePlayerN.ON_HDTOQVOD_ERROR);
			}
			
		} catch (Exception e) {
			LogUtils.e("NativePlayerWrapper.java", e);
			nativePlayer.sendMessage(NativePlayerN.ON_ERROR, NativePlayerN.ON_HDTOQVOD_ERROR);
		}
	}
	
	void sendPlayerMessage(int msgId, int errorCode) {
		// Silently dropped when there is no native player, for example for P2P events arriving
		// after release.
		if (nativePlayer != null) {
			nativePlayer.sendMessage(msgId, errorCode);
		}
	}
	
	private void attachP2pService() {
		// startP2pService calls this only after loadNativeLibrary succeeded, so nativePlayer is
		// set.
		nativePlayer.setP2pService(p2pManager);
	}

	/**
	 * true when no exit request is pending
	 * @return
	 */
	boolean isExitIdle() {
		// RetryRunnable polls this to wait until a queued exit (message 9) has been handled;
		// without a handler it is always idle.
		return messageHandler == null
				|| !messageHandler.hasMessages(9);
	}

	void resetNativePlayer() {
		if (nativePlayer != null)
		{
			nativePlayer.resetPlayer();
		}
	}

    private void cancelRetry() {
    	handler.removeCallbacks(retryRunnable);
    }
    
    /**
     * RetryRunnable reposts this same object on handler every 400 ms while an exit is pending.
     */
    Runnable retryRunnable = new RetryRunnable(this);

	/**
	 * Stores the context and key first so RetryRunnable and quitP2pService can reuse them, then
	 * returns true only when the player is loaded and a P2P manager is attached to it.
	 */
	public static boolean startP2pService(Context c, String appkey) {
		LogUtils.d("NativePlayerWrapper.java", "startP2pService");
		appKey = appkey;
		boolean result = false;

		context = c;   
        
        // With an exit still queued the current wrapper is going away, so the P2P service is
        // stopped instead and false is returned.
        if(instance != null && !instance.isExitIdle()) {
        	quitP2pService();
        } else {

			// getInstance() may create a new wrapper here; the native library is then loaded into
			// it.
			NativePlayerWrapper wrapper = NativePlayerWrapper.getInstance();
			if(wrapper == null) {
				LogUtils.d("NativePlayerWrapper.java", "failed to create NativePlayerWrapper");
				return false;
			}
			else {
				try{
				 wrapper.loadNativeLibrary();
				}catch (UnsatisfiedLinkError e) {
					LogUtils.e("NativePlayerWrapper.java", e);
					e.printStackTrace();
					return false;
				}
			}

			if (p2pManager == null || c != context) {
				LogUtils.d("NativePlayerWrapper.java", "Get P2PManager");
				context = c;
				try {
					p2pManager = P2PManager.getP2PManagerByUnOfficalApp(c, appkey);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.e("NativePlayerWrapper.java", e);
					p2pManager = null;
				}
				// A manager that failed to load stays null, registration is skipped and the method
				// returns false.
				registerP2pListeners();
			}

			// attach p2p interface to player
			if (p2pManager != null) {
				// Reapplies the saved P2P callback, tells the player at once if the manager
				// already reports state 1, then hands the manager to the native player.
				getInstance().reattachP2pListener();
				if (p2pManager != null && p2pManager.getState() == 1) {
					getInstance().sendPlayerMessage(NativePlayerN.E_P2P_STATE_INITED, 0);
				}
				getInstance().attachP2pService();
				result = true;
			}
        }
		
		return result;
	}
	
	
	/**
	 * Releases the player before removing listeners and releasing the manager; in both branches an
	 * existing wrapper then cancels any pending retry and queues the exit that ends its thread and
	 * clears the singleton.
	 */
	public static void stopP2pService() {
		LogUtils.d("NativePlayerWrapper.java", "stopP2pService");
		
		if(p2pManager != null) {
			if(instance != null) {
				instance.release();
			}
			unregisterP2pListeners();
			try {
				p2pManager.release();
			} catch (Exception e) {
				// A failing manager release is only logged; the manager is dropped anyway.
				LogUtils.e("NativePlayerWrapper.java", e);
			}
			
			p2pManager = null;
		} else if(instance != null) {
			instance.release();
		}

		if(instance != null) {
			instance.cancelRetry();
			instance.requestPlayerExit();
		}
	}
		
	public static void quitP2pService() {
		LogUtils.d("NativePlayerWrapper.java", "quitP2PService");
		// Uses the context stored by startP2pService; with none stored nothing is stopped.
		if(NativePlayerWrapper.context != null) {
			Intent intent = new Intent(NativePlayerWrapper.context, P2PService.class);
	        NativePlayerWrapper.context.stopService(intent);
		}
	}
	
	public void setP2pListener(ICallBackForP2P callback) {
		// attach callback function to nativeplayerN
		p2pCallback = callback;
		if(nativePlayer != null)
			nativePlayer.setP2PListener(callback);
	}
	
	public void reattachP2pListener() {
		if(nativePlayer != null)
			nativePlayer.setP2PListener(p2pCallback);
	}
	
	private static void registerStateListener() {
		NativePlayerWrapper.stateListener = new P2pStateListener();
		p2pManager.addP2PStateChangedListener(stateListener);
	}
    
    
	private static void registerDiskFullListener() {
		NativePlayerWrapper.diskFullListener = new DiskFullListener();
		p2pManager.addP2PErrorWithDiskFullListener(diskFullListener);
	}

	private static void registerP2pListeners() {
		if(!p2pInitialized && p2pManager != null) {
			registerStateListener();
			registerDiskFullListener();
			p2pInitialized = true;
		}
	}
	
	private static void unregisterP2pListeners() {
		if(p2pManager != null) {
			p2pManager.removeP2PStateChangedListener(NativePlayerWrapper.stateListener);
			p2pManager.removeP2PErrorWithDiskFullListener(NativePlayerWrapper.diskFullListener);
		}

		// Flags and references are cleared even without a manager, so the next registration starts
		// fresh.
		p2pInitialized = false;
		stateListener = null;
		diskFullListener = null;
	}
	
}
