/*
 * Wraps one concrete player, either the Wonder player or SystemMediaPlayer, behind IMediaPlayer,
 * and most methods simply delegate to mPlayer. Two static fields are shared by every instance: the
 * decode type the next player should default to, and the instance that last claimed hardware
 * decoding. The constructor chooses the backend and decode type, and reads a crash record file so
 * that a URL listed there is played with software decoding instead of hardware. Errors from the
 * wrapped player go through a PlayerErrorHandler proxy, which calls back into
 * switchToSoftwareDecode or switchToSystemPlayer. Those methods only notify listeners, so the
 * surrounding UI can rebuild with a different player. reset and release record bits in
 * mReleaseFlags, so repeated calls do not repeat the underlying reset or release.
 */
package com.tencent.mtt.video.internal.media;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.common.plugin.QBZipPluginSessionManager.DecodeType;
import com.tencent.common.utils.CpuInfoUtils;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.player.ICallBackForReleaseUI;
import com.tencent.mtt.video.internal.engine.PlayerEngineConfig;
import com.tencent.mtt.video.internal.engine.VideoManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

public class MediaPlayerImpl implements IMediaPlayer{
	
	/**
	 * Default used by a constructor that receives DecodeType.UNKNOW. It is updated by the
	 * constructor, setDisplay, reset, resolveDecodeType and switchToSoftwareDecode.
	 */
	private static DecodeType sNextDecodeType = DecodeType.SOFTWARE;
	/**
	 * The instance that last claimed hardware decoding. A new software system player asks this
	 * holder to release through its listener, and while it is set, resolveDecodeType stops
	 * re-querying the capability checker.
	 */
	private static MediaPlayerImpl sActiveHwPlayer = null;
	
	private String mPlayerName = "";
	IMediaPlayer mPlayer = null;
	private Context mContext = null;
	private SurfaceHolder mDisplay = null;
	private Uri mUri;
	private Map<String, String> mHeaders;
	DecodeType mDecodeType = DecodeType.SOFTWARE;
	/**
	 * Bit set of the *_RELEASED constants below; 0 means fully live. Because the bits are 1, 2 and
	 * 4, the check "< PLAYER_FLAGS_RELEASED" is true only for 0 or 1, and "<
	 * INSTANCE_FLAGS_RELEASED" is true only while bit 4 is clear.
	 */
	int mReleaseFlags = 0;
	private ICallBackForReleaseUI mReleaseListener = null;

	static final int SURFACE_FLAGS_RELEASED = 0x00000001;
	static final int PLAYER_FLAGS_RELEASED = 0x00000002;
	static final int INSTANCE_FLAGS_RELEASED = 0x00000004;
	/**
	 * mStartTime is -1 while not playing. mPlayedTime accumulates elapsed-realtime milliseconds
	 * between start and pause or release.
	 */
	private long mStartTime = -1;
	private long mPlayedTime = -1;
	
	public MediaPlayerImpl(Context context, DecodeType decodeType, PlayerType playerType, String webUrl, Object releaseListener) throws RuntimeException
	{
		// releaseListener must be null or an ICallBackForReleaseUI. Otherwise the cast throws
		// ClassCastException, which the factory turns into a null player.
		mReleaseListener = (ICallBackForReleaseUI) releaseListener;
		if(mContext != context)
		{
			mContext = context;
		}
		
		// UNKNOW defers to the shared default.
		if(decodeType != DecodeType.UNKNOW)
		{
			mDecodeType = decodeType;
		}
		else
		{
			mDecodeType = sNextDecodeType;
		}
		
		LogUtils.d("MediaPlayerImpl.java", "MediaPlayerImpl,PlayerType:" + playerType);
		// A Wonder request on an unsupported CPU falls through to the system-player branch below.
		if(playerType == PlayerType.WONDER_PLAYER&&CpuInfoUtils.isSupportedCPU()) 
		{
			
			// Without the native libraries the constructor throws instead of building a Wonder
			// player.
			if(!MediaCapabilityChecker.getInstance(mContext).isLibraryLoaded(1, 8))
			{
				LogUtils.d("MediaPlayerImpl.java", "MediaPlayerImpl,failed to loadlibs");
				throw new RuntimeException("failed to sw loadlibs: ");
			}
			
			PlayerEngineConfig.getInstance().setDecodeType(mDecodeType.value());
			
			// HARDWARE becomes HWNALU only when the checker reports hardware support; otherwise
			// the Wonder player is given HARDWARE unchanged.
			DecodeType realDecodeType = mDecodeType;
			if(mDecodeType == DecodeType.HARDWARE ) {			
				if(MediaCapabilityChecker.getInstance(mContext).isHardwareSupported(1)) {
					realDecodeType = DecodeType.HWNALU;
				}
			}

			boolean urlInCrashFile = false;
			String path = VideoManager.getInstance().getVideoHost().getVideoCacheDir();
			LogUtils.d("MediaPlayerImpl.java", "mediaCachePath = " + path);
			LogUtils.d("MediaPlayerImpl.java", "webUrl = " + webUrl);
			// The crash check runs only for hardware decoding, and only when both the cache
			// directory and the URL are known.
			if (mDecodeType == DecodeType.HARDWARE && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(webUrl))
			{
				path += "/nativeCrash.txt";
				LogUtils.d("MediaPlayerImpl.java", "nativeCrashPath = " + path);
				File infoFile = new File(path);
				// Only the first 512 characters of the URL are compared against stored entries.
				if (webUrl.length() > 512)
				{
					webUrl = webUrl.substring(0, 512);
					LogUtils.d("MediaPlayerImpl.java","webUrl.length() > 512, webUrl=" + webUrl);
				}
				if (infoFile.exists())
				{
					LogUtils.d("MediaPlayerImpl.java", "have crash infoFile");
					RandomAccessFile raFile = null;
					try {
						//读取崩溃文件
						raFile = new RandomAccessFile(infoFile, "rw");
						// The reader assumes this layout: the 7-byte literal "webURL:", then a
						// readUTF string (2-byte length plus modified UTF-8). Each later entry is
						// preceded by one newline byte.
						raFile.skipBytes("webURL:".length());
						String storedUrl = raFile.readUTF();
						LogUtils.d("MediaPlayerImpl.java", "webUrl:" + storedUrl);
						if (!TextUtils.isEmpty(storedUrl) && storedUrl.equalsIgnoreCase(webUrl))
						{
							urlInCrashFile = true;
							LogUtils.d("MediaPlayerImpl.java", "1 has same webUrl");
						}
						else {
							LogUtils.d("MediaPlayerImpl.java", "length=" + raFile.length() + ";pointer=" + raFile.getFilePointer());
							LogUtils.d("MediaPlayerImpl.java", "enter length=" + "\n".length());
							// Scanning stops at end of file or at the first match. A truncated
							// entry makes readUTF throw; the catch logs it, and hardware decoding
							// is kept.
							while (raFile.getFilePointer() < raFile.length() && !urlInCrashFile)
							{
								raFile.skipBytes("\n".length());
								raFile.skipBytes("webURL:".length());
								storedUrl = raFile.readUTF();
								LogUtils.d("MediaPlayerImpl.java", "webUrl:" + storedUrl);
								if (!TextUtils.isEmpty(storedUrl) && storedUrl.equalsIgnoreCase(webUrl))
								{
									urlInCrashFile = true;
									LogUtils.d("MediaPlayerImpl.java", "2 has same webUrl");
								}
							}
						}
						
						LogUtils.d("MediaPlayerImpl.java", "read crash info success");
						if (urlInCrashFile)
						{
							LogUtils.d("MediaPlayerImpl.java", "need to use software decode");
							// A match forces software decoding both for this player and for the
							// next one created with UNKNOW.
							mDecodeType = sNextDecodeType = DecodeType.SOFTWARE;
							realDecodeType = DecodeType.SOFTWARE;
						}
						else {
							LogUtils.d("MediaPlayerImpl.java", "url not same");
						}
					} catch (Exception e) {
						LogUtils.d("MediaPlayerImpl.java", "read crash info failed");
						LogUtils.e("MediaPlayerImpl.java", e);
					}finally {
						FileUtils.closeQuietly(raFile);
					}
				}
				else {
					LogUtils.d("MediaPlayerImpl.java", "not have crash infoFile");
				}
			}
			// By claiming the slot and setting the default to software, a second player created
			// with UNKNOW while this one holds hardware gets software decoding.
			if (mDecodeType == DecodeType.HARDWARE)
			{
				sActiveHwPlayer = this;
				sNextDecodeType = DecodeType.SOFTWARE;
			}
			
			mPlayer = WonderPlayer.newInstance(DecodeType.SOFTWARE.value(), realDecodeType.value());
		}
		else {
			// System-player branch. A software request first asks the current hardware holder to
			// release. A Wonder holder is asked only while its flags are 0, with isSwitchSys
			// false; any other holder is asked with true.
			if(mDecodeType == DecodeType.SOFTWARE)
			{
				if(sActiveHwPlayer != null)
				{
					LogUtils.d("MediaPlayerImpl.java","MediaPlayerImpl:into system mediaplayer SOFTWARE");
					if(sActiveHwPlayer.getPlayerType() == PlayerType.WONDER_PLAYER)
					{
						if(sActiveHwPlayer.mReleaseFlags == 0)
							sActiveHwPlayer.notifyRelease(IMediaPlayer.PlayerType.WONDER_PLAYER.value(),false);
					}
					else
					{
						sActiveHwPlayer.notifyRelease(IMediaPlayer.PlayerType.SYSTEM_PLAYER.value(),true);
					}
				}
			}
			// A system player is always recorded as HARDWARE and always claims the slot.
			sActiveHwPlayer = this;
			mDecodeType = DecodeType.HARDWARE;
			try {
				mPlayer = new SystemMediaPlayer();
				PlayerEngineConfig.getInstance().setDecodeType(DecodeType.UNKNOW.value());
			}catch(Error e) {
				LogUtils.d("MediaPlayerImpl.java", "MediaPlayerImpl: fail to create SystemMediaPlayer");
				mPlayer = null;
			}
		}
		
		// The slot claim is cleared before throwing, so resolveDecodeType can query the checker
		// again.
		if(mPlayer == null) {
			// A player that failed holds no hardware.
			if(sActiveHwPlayer == this)
				sActiveHwPlayer = null;
			throw new RuntimeException("failed to create player: type=" + playerType + ",DecodeTye=" + mDecodeType);
		}
		LogUtils.d("MediaPlayerImpl.java", "MediaPlayerImpl,mPlayerDecodeTye:" + mDecodeType);
	}
	
	private void notifyRelease(int flag,boolean isSwitchSys){
		if(mReleaseListener != null)
		{
			mReleaseListener.releaseVideo(flag, isSwitchSys);
		}
	}
	/**
	 * Queries the capability checker only when no instance holds the slot. Otherwise it returns
	 * whatever the last claim, reset or switch stored; for example, after a hardware Wonder player
	 * is constructed it returns SOFTWARE.
	 */
	public static DecodeType resolveDecodeType(Context c) {
		if(sActiveHwPlayer == null) {
			sNextDecodeType = MediaCapabilityChecker.getInstance(c).getPreferredDecodeType(1);
		}
		
		return sNextDecodeType;
	}

	/**
	 * Attaching a surface to a hardware player re-claims the slot and clears every release bit, so
	 * a later reset or release acts on the player again. A null surface only sets the surface bit.
	 */
	public void setDisplay(SurfaceHolder h) {
		if(h != null &&
			mDecodeType == DecodeType.HARDWARE)
		{
			sActiveHwPlayer = this;
			sNextDecodeType = DecodeType.SOFTWARE;
			mReleaseFlags = 0;
		}
		LogUtils.d("MediaPlayerImpl.java", "setDisplay,gNextPlayerDecodeTye:"+sNextDecodeType+",gActiveHWPlayer:"+sActiveHwPlayer);
		if(h == null) {
			mReleaseFlags |= SURFACE_FLAGS_RELEASED;
		}
		mDisplay = h;
		mPlayer.setDisplay(h);
	}

	public void setWakeMode(Context context, int mode) {
		mPlayer.setWakeMode(context, mode);
	}
	
	public void getMetadata(boolean updateOnly, boolean applyFilter) {
	}
	
	public void setDataSource(Context context, Uri uri, Map<String, String> headers)
			throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		// headers must not be null, because it is read before anything else.
		LogUtils.d("MediaPlayerImpl.java","ua:"+headers.get("user-agent"));
		mContext = context;
		mUri = uri;
		mHeaders = headers;
		mPlayer.setDataSource(context, uri, headers);
	}

	public void setSurface(Surface surface) {
		mPlayer.setSurface(surface);
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public int getVideoHeight() {
		return  mPlayer.getVideoHeight();
	}

	public int getVideoWidth() {
		return  mPlayer.getVideoWidth();
	}

	public boolean isPlaying() {
		return  mPlayer.isPlaying();
	}

	public void prepareAsync()  throws IllegalStateException {
		mPlayer.prepareAsync();
	}

	public void prepareAsyncEx() throws IllegalStateException  {
		mPlayer.prepareAsyncEx();
	}

	public void seekTo(int msec) {
		LogUtils.d("MediaPlayerImpl.java", "seekTo time ="+msec);
		mPlayer.seekTo(msec);
	}

	public void start() throws IllegalStateException {
		// Marks the start of a played-time interval that pause or release closes.
		mStartTime = SystemClock.elapsedRealtime();
		mPlayer.start();
	}

	public void stop() throws IllegalStateException {
		mPlayer.stop();
	}

	public void pause() throws IllegalStateException {
        long nowTime = SystemClock.elapsedRealtime();
        // Example: start at 10,000 ms and pause at 13,500 ms adds 3,500. mStartTime then becomes
        // -1, so a second pause adds nothing.
        if (mStartTime > 0)
        {
            mPlayedTime += (nowTime - mStartTime);
        }
        mStartTime = -1;
		mPlayer.pause();
	}
	
	public void pause_player_and_download() throws IllegalStateException {
		mPlayer.pause_player_and_download();
	}
	
	public void set_pause_when_back() throws IllegalStateException {
		mPlayer.set_pause_when_back();
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		mPlayer.setScreenOnWhilePlaying(screenOn);
	}
	
	public boolean isLiveStreaming() {
		return mPlayer.isLiveStreaming();
	}

	public void release() {
        
        // The underlying release runs only while the instance bit is clear. An open play interval
        // is counted first.
        if (mReleaseFlags < INSTANCE_FLAGS_RELEASED) {
            
            if (mStartTime > 0)
            {
                mPlayedTime += (SystemClock.elapsedRealtime() - mStartTime);
                mStartTime = -1;
            }
            
            mPlayer.release();
        }
        
		mReleaseFlags |= INSTANCE_FLAGS_RELEASED;
		LogUtils.d("MediaPlayerImpl.java", "exited!!!!!!");
	}

    /**
     * Milliseconds summed by pause and release; the value stays -1 if no interval has been
     * counted.
     */
    public long getPlayedTime() {
        return mPlayedTime;
    }
	
	/**
	 * Gives up the hardware slot and sets the next default. A hardware Wonder player restores
	 * HARDWARE only if the checker still prefers it; a system player always restores HARDWARE. The
	 * underlying reset runs only while neither the player bit nor the instance bit is set.
	 */
	public void reset() {
		if(sActiveHwPlayer == this)
		{
			sActiveHwPlayer = null;
		}
		if(mPlayer.getPlayerType() == PlayerType.WONDER_PLAYER)
		{
			if(mDecodeType == DecodeType.HARDWARE &&
					MediaCapabilityChecker.getInstance(mContext).getPreferredDecodeType(1) == DecodeType.HARDWARE)
			{
				sNextDecodeType = DecodeType.HARDWARE;
			}
		}
		else if(mPlayer.getPlayerType() == PlayerType.SYSTEM_PLAYER)
		{
			sNextDecodeType = DecodeType.HARDWARE;
		}
		LogUtils.d("MediaPlayerImpl.java", "reset,gNextPlayerDecodeTye:"+sNextDecodeType);
		if (mReleaseFlags < PLAYER_FLAGS_RELEASED)
		{
			mPlayer.reset();
            
		}
        mReleaseFlags |= PLAYER_FLAGS_RELEASED;
	}

	public String getData(int key) {
		return mPlayer.getData(key);
	}

	public byte[] getByteData(int key)
	{
		return mPlayer.getByteData(key);
	}

	protected void finalize() {
	}

	private OnPreparedListener mOnPreparedListener;
	public void setOnPreparedListener(OnPreparedListener listener) {
		mPlayer.setOnPreparedListener(listener);
		mOnPreparedListener = listener;
		
	}

	private OnCompletionListener mOnCompletionListener;
	
	public void setOnCompletionListener(OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener);
		mOnCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mPlayer.setOnBufferingUpdateListener(listener);
	}

	private OnSeekCompleteListener mOnSeekCompleteListener;
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mPlayer.setOnSeekCompleteListener(listener);
		mOnSeekCompleteListener = listener;
	}

	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
		mPlayer.setOnVideoSizeChangedListener(listener);
		mOnVideoSizeChangedListener = listener;
	}
	
	/**
	 * Package-visible so PlayerErrorHandler can forward to it. The wrapped player is given the
	 * proxy, never this listener.
	 */
	OnErrorListener mOnErrorListener = null;
	private OnErrorListener mErrorListenerProxy = new PlayerErrorHandler(this);
	
	/**
	 * A null listener removes the proxy as well, so errors then reach no handler here.
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
		if(listener != null)
		{
			mPlayer.setOnErrorListener(mErrorListenerProxy);
		}
		else
		{
			mPlayer.setOnErrorListener(null);
		}
	}
	
	/**
	 * Acts only for a Wonder player on a supported CPU, and does not replace mPlayer itself. It
	 * tells the release listener, resets the engine decode type, and asks the update-surface
	 * listener to rebuild as a hardware system player. It returns true so the error is not
	 * forwarded.
	 */
	boolean switchToSystemPlayer(int what) {
		boolean isSwitched = false;
		if(mPlayer.getPlayerType() == PlayerType.WONDER_PLAYER &&
				CpuInfoUtils.isSupportedCPU())
		{
			if(mReleaseListener != null)
			{
				mReleaseListener.releaseVideo(PlayerType.WONDER_PLAYER.value(), true);
			}
			LogUtils.d("MediaPlayerImpl.java", "MediaPlayerImpl: switch SystemMediaPlayer");
			PlayerEngineConfig.getInstance().setDecodeType(DecodeType.UNKNOW.value());
			notifyUpdateSurface(PlayerType.SYSTEM_PLAYER, DecodeType.HARDWARE, what);
			isSwitched = true;
		}
		return isSwitched;
	}
	
	private void notifyUpdateSurface(PlayerType playerType, DecodeType decodeType, int errorCode)
	{
		if (mOnUpdateSurfaceListener != null) {
			mOnUpdateSurfaceListener.onUpdateSurface(playerType, decodeType, errorCode);
		}
	}
	
	/**
	 * Returns false when the decode type is neither SOFTWARE nor HARDWARE, when the libraries are
	 * missing, when already on the system player, or when the CPU is unsupported. Otherwise it
	 * asks listeners to rebuild as a software Wonder player.
	 */
	boolean switchToSoftwareDecode(IMediaPlayer player, int what, int extra)
	{
		boolean isSwitched = false;
		LogUtils.d("MediaPlayerImpl.java", "switchWonderPlayerSw: what="+what+";varIndex="+extra);
		if(mDecodeType != DecodeType.SOFTWARE &&
				mDecodeType != DecodeType.HARDWARE)
		{
			LogUtils.d("MediaPlayerImpl.java", "not switch");
		}
		else if(!MediaCapabilityChecker.getInstance(mContext).isLibraryLoaded(1, 8))
		{
			LogUtils.d("MediaPlayerImpl.java", "so not exist!");
		}
		else if(mPlayer.getPlayerType() == PlayerType.SYSTEM_PLAYER
				&&CpuInfoUtils.isSupportedCPU())
		{
			// already on the system player: nothing to switch
		}
		else if(CpuInfoUtils.isSupportedCPU())
		{
			if(mReleaseListener != null)
			{
				mReleaseListener.releaseVideo(PlayerType.WONDER_PLAYER.value(), true);
			}
			LogUtils.d("MediaPlayerImpl.java", "TTTT MediaPlayerImpl: switch SW");
			PlayerEngineConfig.getInstance().setDecodeType(DecodeType.SOFTWARE.value());
 
			// Refreshes the shared default from the checker for the rebuilt player.
			sNextDecodeType = MediaCapabilityChecker.getInstance(mContext).getPreferredDecodeType(1);
			LogUtils.d("MediaPlayerImpl.java", "switchWonderPlayerSw,gNextPlayerDecodeTye:"+sNextDecodeType);
			
			notifyUpdateSurface(PlayerType.WONDER_PLAYER, DecodeType.SOFTWARE, what);
			isSwitched = true;
		}
		return isSwitched;
	}

	public void setOnVideoStartShowingListener(
			OnVideoStartShowingListener listener) {
		mPlayer.setOnVideoStartShowingListener(listener);
	}

	private IMediaPlayer.PlayerListener mPlayerListener;
	public void setPlayerListener(PlayerListener listener) {
		mPlayer.setPlayerListener(listener);
		mPlayerListener = listener;
	}

	private IMediaPlayer.OnInfoListener mOnInfoListener;
	public void setOnInfoListener(OnInfoListener listener) {
		mPlayer.setOnInfoListener(listener);
		mOnInfoListener = listener;
	}

	private OnUpdateSurfaceListener mOnUpdateSurfaceListener;
	/**
	 * Kept here rather than passed to mPlayer, because only the switch methods fire it.
	 */
	public void setOnUpdateSurfaceListener(OnUpdateSurfaceListener listener) {
        mOnUpdateSurfaceListener = listener;
	}

	public void setupDecode(int opt, int value) {
		mPlayer.setupDecode(opt, value);
	}

	@Override
	public PlayerType getPlayerType() {
		return mPlayer.getPlayerType();
	}

	public IMediaPlayer getPlayer() {
		return mPlayer;
	}

	public DecodeType getDecodeType() {
		return mDecodeType;
	}

}
