package com.tencent.mtt.video.internal.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoPlayer;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.export.VideoHost;
import com.tencent.mtt.video.internal.device.DeviceFeatures;
import com.tencent.mtt.video.internal.wondercache.WonderCacheManager;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.PlayerHost;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The component's engine: holds what the host registered (application context, VideoHost, host
 * type), the shared managers, the players it created and the one active player.
 */
public class VideoManager implements AudioManager.OnAudioFocusChangeListener {
    private static final VideoManager instance = new VideoManager();
    // how long a "remember" answer to the 2G/3G dialog holds
    private static final long CONFIRM_2G3G_PERIOD = 30 * 60 * 1000L;

    private Context appContext;
    private VideoHost videoHost;
    private int videoHostType;
    private WonderCacheManager cacheManager;
    private BroadcastReceiverManager broadcastManager;
    private WakeLockManager wakeLockManager;
    private H5VideoDataManager dataManager;
    private final CopyOnWriteArrayList<PlayerHost> players = new CopyOnWriteArrayList<PlayerHost>();
    private PlayerHost activePlayer;
    private boolean activityActive = true;
    private long confirm2g3gTime;

    public static VideoManager getInstance() {
        return instance;
    }

    /**
     * Called once by the host before any player exists. hostType 3 is a special host (no DLNA,
     * other offer handling).
     */
    public void init(Context context, VideoHost host, int hostType) {
        appContext = context.getApplicationContext();
        videoHost = host;
        videoHostType = hostType;
        // what an earlier host registered is its own: its cache folder, its players
        synchronized (this) {
            cacheManager = null;
        }
        players.clear();
        activePlayer = null;
        // the receiver an earlier init registered on this context goes
        if (broadcastManager != null && broadcastManager.context == appContext)
            broadcastManager.release();
        broadcastManager = new BroadcastReceiverManager(appContext);
        wakeLockManager = new WakeLockManager(appContext);
        dataManager = new H5VideoDataManager(appContext);
        if (appContext instanceof Application)
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity a) { activityActive = true; }
                public void onActivityPaused(Activity a) { activityActive = false; }
                public void onActivityCreated(Activity a, Bundle b) {}
                public void onActivityStarted(Activity a) {}
                public void onActivityStopped(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                public void onActivityDestroyed(Activity a) {}
            });
    }

    public Context getApplicationContext() {
        return appContext;
    }

    public VideoHost getVideoHost() {
        return videoHost;
    }

    public int getVideoHostType() {
        return videoHostType;
    }

    public synchronized WonderCacheManager getWonderCacheMgr() {
        if (cacheManager == null) {
            cacheManager = new WonderCacheManager();
            cacheManager.setMediaDirPath(videoHost.getVideoCacheDir());
        }
        return cacheManager;
    }

    public BroadcastReceiverManager getBroadcastReceiverManager() {
        return broadcastManager;
    }

    public WakeLockManager getWakeLockManager() {
        return wakeLockManager;
    }

    public H5VideoDataManager getH5VideoDataManager() {
        return dataManager;
    }

    public int getWidth() {
        return DeviceFeatures.getScreenWidth(appContext);
    }

    public int getHeight() {
        return DeviceFeatures.getScreenHeight(appContext);
    }

    /** Whether a host activity is resumed. */
    public boolean isActivityActived() {
        return activityActive;
    }

    /** Whether the active player is a page-embedded one (proxy type 1). */
    public boolean isMttproxyActive() {
        PlayerHost p = activePlayer;
        return p != null && p.getProxyType() == 1;
    }

    /** A player for the page's video element; the host then calls play(H5VideoInfo) on it. */
    public IH5VideoPlayer createVideoPlayer(Context ctx, IH5VideoProxy proxy, PlayerEnv env, FeatureSupport features) {
        H5VideoPlayer p = new H5VideoPlayer(ctx, proxy, env, features);
        players.addIfAbsent(p);
        proxy.setVideoPlayer(p);
        return p;
    }

    public void requestActive(PlayerHost player) {
        if (activePlayer != null && activePlayer != player)
            activePlayer.stopActive();
        activePlayer = player;
        players.addIfAbsent(player);
        player.setActive();
    }

    public void destroyVideoPlayer(PlayerHost player) {
        players.remove(player);
        if (activePlayer == player) {
            activePlayer = null;
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    public void requestAudioFocus() {
        ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        PlayerHost p = activePlayer;
        if (p != null && (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT))
            p.pauseIfPlaying();
    }

    /** From the connectivity receiver: every player, then the cache tasks. */
    void onNetworkChanged() {
        for (PlayerHost p : players)
            p.onNetworkChanged();
        WonderCacheManager cache;
        synchronized (this) {
            cache = cacheManager;
        }
        if (cache != null)
            cache.onNetworkChanged();
    }

    /** From the screen receiver: screen off and on go to every player. */
    void onScreenChanged(boolean on) {
        for (PlayerHost p : players) {
            if (on)
                p.onScreenOn();
            else
                p.onScreenOff();
        }
    }

    /** False while a "remember" answer to the 2G/3G dialog is recent. */
    public boolean is2g3gConfirmExpired() {
        return confirm2g3gTime == 0 || System.currentTimeMillis() - confirm2g3gTime > CONFIRM_2G3G_PERIOD;
    }

    public void setCheck2g3gConfirmTime(long time) {
        confirm2g3gTime = time;
    }

    public void clearCheck2g3gConfirmTime() {
        confirm2g3gTime = 0;
    }

    /** Fills info (a new one when null) so the episode plays like a page video. */
    public static H5VideoInfo initH5VideoFromEpisodeInfo(H5VideoEpisodeInfo episode, H5VideoInfo info) {
        if (info == null)
            info = new H5VideoInfo();
        info.mWebUrl = episode.mWebUrl;
        info.mVideoUrl = episode.mVideoUrl;
        info.mWebTitle = episode.mTitle;
        info.mPostion = episode.mPlayedTime;
        if (episode.mExtraData != null)
            info.mScreenMode = episode.mExtraData.getInt("screenMode");
        return info;
    }
}
