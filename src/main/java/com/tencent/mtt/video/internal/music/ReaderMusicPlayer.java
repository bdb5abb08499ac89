/*
 * Plays one music file through either the platform media player or a plugin-backed Wonder player
 * that uses software decoding. A caller sets the path and event sink, then calls preLoad: false
 * opens the system player at once, and true starts a plugin check whose outcome arrives through
 * the session callbacks (onPrepareStart, onNeedDownloadNotify, download progress,
 * onPrepareFinished). A prepare result of 0 opens the Wonder player. Whichever player exists then
 * reports completion, preparation, buffering, errors and seeks through the same IMusicEvent
 * listener. release tears down both the player and any plugin session.
 */
package com.tencent.mtt.video.internal.music;

import android.content.Context;
import android.net.Uri;

import com.tencent.common.http.Apn;
import com.tencent.common.plugin.IQBZipPluginSessionListener;
import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.player.IMusicEvent;
import com.tencent.mtt.video.browser.export.player.IMusicPlayer;
import com.tencent.mtt.video.internal.media.MediaCapabilityChecker;
import com.tencent.mtt.video.internal.media.SystemMediaPlayer;
import com.tencent.mtt.video.internal.media.WonderPlayer;

public class ReaderMusicPlayer implements IQBZipPluginSessionListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener, IMusicPlayer
{
    /**
     * The active player. It is null until an init method succeeds, and null again after a failed
     * init or release, so every playback method checks it first.
     */
    private IMediaPlayer player = null;
    /**
     * Receives all music and download events. Each callback skips it when null, so events that
     * arrive before setEvent or after release are dropped.
     */
    private IMusicEvent listener = null;
    private Context context = null;
    private String musicPath = null;
    private String fileExt = null;
    /**
     * Created lazily by preLoad(true) and cleared by release. downloadPlugin and
     * onNeedDownloadNotify dereference it without a check, so they rely on that preLoad call
     * having happened first.
     */
    private MediaCapabilityChecker pluginSession = null;
    /**
     * False until the listener has been asked once to confirm a plugin download on a mobile
     * network, then true for the rest of this object's life.
     */
    private boolean downloadNotified = false;

    ReaderMusicPlayer(Context context) throws Exception
    {
        this.context = context;
        fileExt = FileUtils.getFileExt(musicPath);
    }
    
    /**
     * Returns null instead of throwing when the constructor fails, so callers must check the
     * result.
     */
    public static ReaderMusicPlayer create(Context context)
    {
       ReaderMusicPlayer obj = null;
        try {
            obj = new ReaderMusicPlayer(context);
        } catch(Exception e) {
        }
        
        return obj;
    }
    
    
    @Override
    public void preLoad(boolean needcheck)
    {
        // With a check, the plugin session is created only once per object, and repeated calls
        // while it exists do nothing. The outcome comes back through onPrepareFinished.
        if(needcheck)
        {
            if(null == pluginSession)
            {
                pluginSession = MediaCapabilityChecker.create(context);
                pluginSession.prepareSoSessionIfNeed(1, this, false, true);
            }
        }
        else
        {
            // Without a check the system player is used directly. If it cannot be opened,
            // onPrepareFinished(-1, 0) reports the failure, and because -1 is not 0 no Wonder
            // player is tried.
            if(!initSystemPlayer())
            {
                onPrepareFinished(-1, 0);
            }
        }
    }
    
    @Override
    public void loadOrDownlad(int type)
    {
        // Type 1 goes through downloadPlugin, type 2 through loadPlugin, and any other value is
        // ignored.
        if(1 == type)
        {
            downloadPlugin();
        }
        else if(2 == type)
        {
            loadPlugin();
        }
    }
    
        
    public void downloadPlugin()
    {
        pluginSession.downloadPluginOrLoadLocal(1, true);
    }
    
    private boolean initWonderPlayer()
    {
        boolean result = false;
        try
        {
            // Both decode-type arguments are the software value.
            player = WonderPlayer.newInstance(QBZipPluginSessionManager.DecodeType.SOFTWARE.value(),
                    QBZipPluginSessionManager.DecodeType.SOFTWARE.value());
            // Listeners are registered before prepareAsync, so the asynchronous onPrepared or
            // onError cannot arrive unobserved.
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnBufferingUpdateListener(this);
            // musicPath must already be set through setMusicPath, since it is parsed here.
            player.setDataSource(context, Uri.parse(musicPath),null);
            player.prepareAsync();
            result = true;
        }
        catch(Exception e)
        {
            LogUtils.d("ReaderMusicPlayer", "initWonderPlayer:exception");
            // A partly built player is released and dropped, so later calls see null rather than a
            // half-initialised instance.
            if(null != player)
            {
                player.release();
                player = null;
            }
            result = false;
        }
        
        return result;
    }
    
    private boolean initSystemPlayer()
    {
        boolean result = false;
        try
        {
            // Follows the same sequence as initWonderPlayer, but with the platform player. preLoad
            // turns a false result into a -1 prepare result.
            player = new SystemMediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setDataSource(context, Uri.parse(musicPath),null);
            player.prepareAsync();
            result = true;
        }
        catch(Exception e)
        {
            LogUtils.d("ReaderMusicPlayer", "initSystemPlayer:exception");
            e.printStackTrace();
            if(null != player)
            {
                player.release();
                player = null;
            }
            result = false;
        }
        
        return result;
    }

    @Override
    public void start()
    {
        if(null != player)
        {
            player.start();
        }
    }

    @Override
    public void pause()
    {
        if(null != player)
        {
            player.pause();
        }
    }

    @Override
    public void stop()
    {
        if(null != player)
        {
            player.stop();
        }
    }

    @Override
    public boolean isPlaying()
    {
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public void release()
    {
        LogUtils.d("ReaderMusicPlayer", "release");
        
        // The listener is cleared before teardown, so callbacks fired during reset or release
        // reach no one.
        listener = null;
        if(null != player)
        {
            player.reset();
            player.release();
            player = null;
        }
        
        if(null != pluginSession)
        {
            // Stops any plugin work still running for this session before the reference is
            // dropped, so a later preLoad(true) creates a fresh checker.
            pluginSession.stopDownloadPlugin(1, true);
            pluginSession = null;
        }        
    }

    @Override
    public void seekTo(int msec)
    {
        if(null != player)
        {
            player.seekTo(msec);
        }
        
    }

    @Override
    public int getCurrentPosition()
    {
        // Yields 0 when there is no player or when the position query throws.
        int position = 0;
        if(null != player)
        {
            try {
                position = player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        
        return position;
    }

    @Override
    public int getDuration()
    {
        return player != null ? player.getDuration() : 0;
    }

    public void loadPlugin()
    {
        if(null != pluginSession)
        {
            pluginSession.downloadPluginOrLoadLocal(1, false);
        }        
    }

    @Override
    public void onCompletion(IMediaPlayer player)
    {
        if(null != listener)
        {
            listener.onMusicCompletion();
        }
    }

    @Override
    public void onPrepared(IMediaPlayer player)
    {
        if(null != listener)
        {
            listener.onMusicPrepare();
        }
    }
    
    @Override
    public void onBufferingUpdate(IMediaPlayer player, int percent)
    {
        if(null != listener)
        {
            listener.onMusicBufferingUpdate(percent);
        }
    }   

    @Override
    public boolean onError(IMediaPlayer player, int what, int extra)
    {
        LogUtils.d("ReaderMusicPlayer", "onError,open result:", what);
        
        if(null != listener)
        {
            listener.onMusicError(what, extra);
        }

        // Always returns false after forwarding what and extra to the listener.
        return false;
    }

    @Override
    public void onSeekComplete(IMediaPlayer player)
    {
        LogUtils.d("ReaderMusicPlayer", "onSeekComplete");
        
        if(null != listener)
        {
            try {
                // Reads the position from the player passed to the callback, which shadows the
                // field of the same name.
                listener.onMusicSeekCompletion(player.getCurrentPosition());
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }
    
    public int getVersion()
    {
        return 0;
    }
    
    @Override
    public void onPrepareFinished(int result, int version)
    {
        LogUtils.d("ReaderMusicPlayer", "onPrepareFinished");
        
        // errCode starts as the session result. A nonzero result passes through unchanged, and a 0
        // result becomes -1 only if initWonderPlayer fails. For example, onPrepareFinished(0, 3)
        // with an unparseable path reaches the listener as (-1, 3).
        int errCode = result;
        if(0 == result)
        {
            // plugin is ready: switch to the Wonder player
            if(!initWonderPlayer())
            {
                errCode = -1;
            }
        }
        
        if(null != listener)
        {
            listener.onPrepareFinished(errCode, version);
        }        
    }

    @Override
    public void onPrepareStart()
    {
        LogUtils.d("ReaderMusicPlayer", "onPrepareStart");
        
        if(null != listener)
        {
            listener.onDownloadWillStart();
        }        
    }

    @Override
    public void onDownloadStart(int length)
    {
        LogUtils.d("ReaderMusicPlayer", "onDownloadStart");
        
        if(null != listener)
        {
            listener.onDownloadStart(length);
        } 
    }

    @Override
    public void onDownloadProgress(int percent)
    {
        LogUtils.d("ReaderMusicPlayer", "onDownloadProgress:"+percent);
        
        if(null != listener)
        {
            listener.onDownloadProgress(percent);
        }        
    }

    @Override
    public void onDownloadSuccessed(String filepath)
    {
        // Only logged, so the listener gets no event for a finished download.
        LogUtils.d("ReaderMusicPlayer", "onDownloadSuccessed");
    }

    @Override
    public void onNeedDownloadNotify(boolean downloadAddOn)
    {
        LogUtils.d("ReaderMusicPlayer", "onNeedDownloadNotify");
        
        // On a 2G or 3G connection with a listener set, the listener decides whether to download.
        // Otherwise, including on a mobile network with no listener, the plugin is fetched or
        // loaded straight away.
        if(Apn.is3GOr2GMode() && null != listener)
        {
            int size = pluginSession.getPluginSize(1);
            // A non-positive plugin size is shown as an empty string.
            String sizestr = size > 0 ? StringUtils.getSizeString(size) : "";
            // downloadNotified is passed as false on the first prompt and true on every later one.
            listener.onNeedDownloadWonderPlayer(fileExt, sizestr,  downloadNotified);
            downloadNotified = true;
            
        }
        else
        {
            pluginSession.downloadPluginOrLoadLocal(1, false);
        }
    }

    @Override
    public void setEvent(IMusicEvent event)
    {
        listener = event;
    }
    
    public void setMusicPath(String path)
    {
        musicPath = path;
        // The extension is kept in step with the path because onNeedDownloadNotify hands it to the
        // listener.
        fileExt = FileUtils.getFileExt(path);
    }
}
