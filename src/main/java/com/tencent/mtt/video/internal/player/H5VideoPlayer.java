/*
 * Drives one in-page video. It takes play requests from the page proxy, picks a player type, runs
 * the confirm and plugin steps, prepares an IMediaPlayer and reacts to its callbacks, keeping the
 * page, screen controller, control view, episode controller and stats helper in step. A typical
 * path is play, then playVideoInfo with a background cache lookup answered as message 217, then
 * playInternal and startPlayerWithWonder; once a surface exists, onSurfaceCreated calls
 * startPlayerFromPlay, which leads to onPrepared, startPlayer and onVideoStartShowing. Worker
 * threads and the progress timer only post to messageHandler on the main looper. Shared flags such
 * as playerState, pauseLevel, confirmNeeded and webPlayingFlag steer each later step.
 */
package com.tencent.mtt.video.internal.player;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tencent.common.download.DownloadServiceProxy;
import com.tencent.common.download.DownloadTaskInfo;
import com.tencent.common.download.DownloadTaskObserver;
import com.tencent.common.http.Apn;
import com.tencent.common.plugin.IQBZipPluginSessionListener;
import com.tencent.common.plugin.QBZipPluginSessionManager;
import com.tencent.common.resources.TESResources;
import com.tencent.common.stat.TESStatManager;
import com.tencent.common.utils.CpuInfoUtils;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.common.wup.QBServiceProxy;
import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.data.H5VideoVisitInfo;
import com.tencent.mtt.video.browser.export.db.VideoDbUtils;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.media.IWonderPlayerSessionListener;
import com.tencent.mtt.video.browser.export.player.ICallBackForP2P;
import com.tencent.mtt.video.browser.export.player.ICallBackForReleaseUI;
import com.tencent.mtt.video.browser.export.player.IH5VideoEpisoder;
import com.tencent.mtt.video.browser.export.player.ILocalFileLister;
import com.tencent.mtt.video.browser.export.player.IPlayConfirmController;
import com.tencent.mtt.video.browser.export.player.ISnifferObserver;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.browser.export.player.IVipPlayController;
import com.tencent.mtt.video.browser.export.player.OnPlayConfirmListener;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.browser.export.player.ui.IVideoCpInfoController;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskMgr;
import com.tencent.mtt.video.export.FeatureSupport;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.export.IMTTVideoPlayer;
import com.tencent.mtt.video.export.IPlayerEnvListener;
import com.tencent.mtt.video.export.ITBSVideoPlayer;
import com.tencent.mtt.video.export.IX5VideoPlayer;
import com.tencent.mtt.video.export.PlayerEnv;
import com.tencent.mtt.video.export.VideoHost;
import com.tencent.mtt.video.internal.device.DeviceFeatures;
import com.tencent.mtt.video.internal.device.DeviceModel;
import com.tencent.mtt.video.internal.device.PackageHelper;
import com.tencent.mtt.video.internal.engine.FullScreenManager;
import com.tencent.mtt.video.internal.engine.ServicePlayerManager;
import com.tencent.mtt.video.internal.engine.VideoEngineHelper;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.live.LiveChannelManager;
import com.tencent.mtt.video.internal.media.MediaPlayerFactory;
import com.tencent.mtt.video.internal.media.MediaPlayerImpl;
import com.tencent.mtt.video.internal.media.VideoSessionManager;
import com.tencent.mtt.video.internal.media.WonderPlayer;
import com.tencent.mtt.video.internal.player.ui.H5VideoMediaController;
import com.tencent.mtt.video.internal.player.ui.ProgressPreviewController;
import com.tencent.mtt.video.internal.player.ui.SubtitleController;
import com.tencent.mtt.video.internal.player.ui.VideoView;
import com.tencent.mtt.video.internal.stat.VideoStatHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class H5VideoPlayer extends H5VideoPlayerBase implements DownloadTaskObserver, IQBZipPluginSessionListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnUpdateSurfaceListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.PlayerListener,
        IWonderPlayerSessionListener, ICallBackForP2P, ICallBackForReleaseUI,
        OnPlayConfirmListener, IMTTVideoPlayer, IPlayerEnvListener,
        ITBSVideoPlayer, IX5VideoPlayer, PlayerHost {

    /**
     * Current request from the page. resetState clears it, and applyVideoInfo derives the episode,
     * live and user-agent fields from it.
     */
    H5VideoInfo videoInfo;
    /**
     * Set by playVideoInfo and when a reset-and-play is posted. While it is true, playVideoInfo
     * returns early and play() takes its retry or prepared branch instead of a fresh start.
     * resetPlayerView and pauseWebCore clear it.
     */
    boolean pendingPlay;
    /**
     * Created once and then reused, so startFetchNext and cancelFetchNext post and remove the same
     * instance and removeCallbacks can find it.
     */
    Runnable fetchNextRunnable;
    public boolean isActive;
    /**
     * Url list from the last sniff that returned more than one url. onCompletion plays the entry
     * after videoUrl, and hasMultiEpisodes checks that videoUrl is in it.
     */
    public List<String> episodeUrls;
    /**
     * When true and the player is neither paused (state 4) nor completed (state 6), the next
     * onSurfaceCreated restarts playback at once.
     */
    private boolean needReplay;
    /**
     * Copied from seekToPosition's ignoreActive argument. seek() clears it and then resumes a
     * stopped player; on 2G/3G it is also one of the gates for resuming the cache task.
     */
    private boolean seekPending;
    /**
     * Set by onNetworkChanged. The next buffering update shows the wifi-to-mobile toast if the
     * device is on 2G/3G, then clears the flag either way.
     */
    private boolean wifiTo2g3gPending;
    /**
     * Set once resolvePosition finds a positive start position in the video info. onPrepared then
     * seeks the player directly instead of dispatching the seek through the proxy.
     */
    private boolean proxySeeked;
    private IH5VideoQbAbilityControllerHolder qbAbilityHolder;
    /**
     * Lets onFullScreenResume act only once per video; resetState clears it.
     */
    private boolean pauseRecorded;
    boolean bufferingReceived;
    /**
     * True when playEpisode reuses a recently visited url without sniffing. An error then leads to
     * resetAndRetry, which sniffs the page again, instead of the normal error path, and
     * setDataSourceAndPrepare posts message 131 after 2000 ms.
     */
    boolean useCachedSource;
    private IVideoCpInfoController cpInfoController;
    /**
     * Set when the confirm dialog could not be shown because no Activity was available;
     * onActivityResume shows it then.
     */
    private boolean pendingConfirmAlert;
    private IVipPlayController vipPlayController;
    private int bufferPercent;
    String sourceName;
    public String sniffVideoRefer;
    String sourceTag;
    public String videoUrl = "";
    /**
     * Url handed to the cache manager by preload(). playInternal, stopPlay, releasePlayer and
     * unmountProxy stop it or roll it back.
     */
    String preloadUrl = null;
    /**
     * Either -1, or 11 when enough data was preloaded for the url being played.
     * onVideoStartShowing posts CachedPlayRunnable only for 11.
     */
    int reducedWaitTime = -1;
    /**
     * Jump url read from the WonderPlayer on a full release. getDownloadUrl prefers it over
     * videoUrl, and every new play clears it.
     */
    private String redirectUrl = null;
    public String episodeWebUrl = null;
    String webTitle = "";
    VideoSessionManager pluginManager = null;
    /**
     * Identity handed to the wake lock manager so that acquire and release calls from this player
     * pair up.
     */
    private Object wakeLockToken = new Object();
    /**
     * Position to apply after prepare; -1 means none. resolvePosition, resolveStartTime,
     * releaseVideo and seek() on an unprepared player fill it, and releasePlayer sets it back to
     * -1.
     */
    protected int seekTimeMs = -1;
    boolean completedFlag = false;
    public IH5VideoEpisoder episodeController = null;
    FeatureSupport featureSupport = null;
    /**
     * Stays -1 until playInternal copies the proxy's sniff id (feature bit 32, non-local source,
     * first play only). getVideoID falls back to it.
     */
    int sniffVideoId = -1;
    /**
     * 1 for the regular players, 2 for the two plugin mime types. It is passed to the plugin
     * manager and decides where stats are initialised: onPrepared for 1, onVideoSizeChanged for 2.
     */
    int requestType = 1;
    /**
     * startPlayerWithWonder clears it after possibly calling requestActive itself. The next
     * startPlayer then sets it back instead of calling requestActive a second time.
     */
    private boolean activeFlag = true;
    /**
     * Last value worked out by getVideoType; 99 until a prepared player has reported a type.
     */
    private int videoType = 99;
    /**
     * 0 undecided, 1 page url in the back list, 2 sniffing allowed. shouldSniffAgain decides on
     * its first call and reuses the answer afterwards.
     */
    private byte sniffState = 0;
    /**
     * Set after an error, a released system player or a failed service start. play() then goes
     * through startPlayerWithWonder again, which clears it.
     */
    protected boolean shouldRetry = false;
    /**
     * Set to 0, 2 or 5 by the reset, confirm-cancel and screen-off paths. seek() only resumes
     * caching on 2G/3G when it is non-zero.
     */
    int retryCount = 0;
    IPlayConfirmController alertController = null;
    int pendingState = -1;
    /**
     * Transition code from updateNetType, not the raw network type: 1 means the device just moved
     * to 2G/3G after wifi, and 2 means it is back on wifi after mobile.
     */
    int networkType = 0;
    /**
     * 3 after onActivityResume and 4 after onActivityPause; it starts at 1. onSurfaceCreated
     * resumes only in state 3 or in a lite window.
     */
    public int activityState = 1;
    /**
     * Local file to play instead of videoUrl. startPlayerFromPlay takes it once and clears it;
     * while it is non-null, hasLocalSource marks the source as local.
     */
    String playInternalUrl = null;
    boolean confirmNeeded = true;
    /**
     * Whether the page side wants playback. play() sets it, pause() and completion clear it, and a
     * crossed player takes it from the isPlaying extra. onPrepared and dispatchPlayOrResume start
     * the player only while it is true.
     */
    boolean webPlayingFlag = false;
    /**
     * Error code from the last hardware-decode surface update. For the system player,
     * recordPlayerError reports it in place of the what code.
     */
    int hardwareDecodeError = 0;
    boolean fromSniff = false;
    boolean wonderRetry = false;
    public int hdClarity = 0;
    public boolean switchHdFlag = false;
    private String lastVideoUrl = null;
    /**
     * retryPlay sets it for its listed cases; onPrepareFinished clears it, and
     * startPlayerWithWonder reads it.
     */
    private boolean crossingPending = false;
    /**
     * Set when onPrepareFinished sees error code 19, and cleared on success or by destroyInternal.
     * While set, retryPlay sets crossingPending.
     */
    boolean destroyedByHost = false;
    private boolean statReported = false;
    /**
     * elapsedRealtime of the first play() call; every stats report is measured from it.
     */
    private long startTime = 0L;
    /**
     * While true, isLocalSource answers true for any url, because a local file from playInternal
     * is in use.
     */
    private boolean hasLocalSource = false;
    /**
     * Value 2 lets a proxy type 1 player play (see isProxyPlayable). play() sets it when the page
     * reports a click or autoplay, and resetState puts it back to 0.
     */
    int forceState = 0;
    public boolean bufferingFlag = false;
    /**
     * UI state pushed by sendStateMessage. The values set in this class are -1 after a reset, 0
     * waiting for a click, 2 after prepare starts, 3 showing, 4 paused, 6 completed and 8 after a
     * surface error event.
     */
    public int playerState = 0;
    boolean isDestroyed = false;
    boolean isForeground = true;
    ILocalFileLister localFileLister = null;
    ScreenController screenController = null;
    public int classifyId = -1;
    public Long liveId = -1L;
    public boolean playCanceled = false;
    public boolean livePlay = false;
    public boolean waitForClick = false;
    SubtitleController subtitleController = null;
    private int subtitleCount = 0;
    private int subtitleIndex = 1;
    public boolean canDisplaySubtitle = true;
    private int frameMode = 2;
    public boolean viewCreated = false;
    HashMap<String, Integer> sniffedUrlMap = null;
    private boolean pendingSurfaceRecreate = false;
    /**
     * Strength of the current pause: 0 playing, 1 screen off or activity pause, 2 pauseForScreen,
     * 100 user pause or completion. resumePlayIfNeed resumes up to 1 and resumeIfAllowed up to 2,
     * so neither of them undoes a user pause.
     */
    int pauseLevel = 0;
    private boolean fullScreenFlag = false;
    PlayerEnv playerEnv;
    Context applicationContext;
    VideoStatHelper statReport;
    public H5VideoMediaController controlView;
    private UrlInfoRequester urlInfoRequester;
    /**
     * Built on the main looper in the constructor. Worker threads, the timer task and the session
     * callbacks reach the main thread through it.
     */
    Handler messageHandler;
    SurfaceHolder surfaceHolder;

    /**
     * Registers this player as the env listener and as a download task observer; destroyInternal
     * removes the observer again. statReport.proxyFlag is 1 when the proxy returns an actual Q
     * proxy and 0 otherwise. updateNetType runs last, so networkType starts from the current
     * network; on wifi, for example, it goes from 0 to 4.
     */
    public H5VideoPlayer(Context context, IH5VideoProxy h5Proxy, PlayerEnv env, FeatureSupport featureSupport) {
        super(context, h5Proxy);
        this.playerEnv = env;
        this.playerEnv.setPlayerEnvLisenter(this);
        this.applicationContext = context.getApplicationContext();
        this.proxy = h5Proxy;
        this.featureSupport = featureSupport;
        statReport = new VideoStatHelper(applicationContext);
        statReport.proxyFlag = proxy.getActualQProxy() == null ? 0 : 1;

        episodeController = new VideoEpisoder(this, this.featureSupport);

        screenController = new VideoScreenControl(proxy, this);

        controlView = new H5VideoMediaController(context, this);
        urlInfoRequester = new UrlInfoRequester(this);
        messageHandler = new H5VideoPlayerHandler(this, Looper.getMainLooper());

        DownloadServiceProxy.getInstance(VideoManager.getInstance().getApplicationContext()).addTaskObserver(this);
        VideoEngineHelper.init();
        updateNetType();
        LogUtils.d("H5VideoPlayer", "h5videoplayer create");
    }

    /**
     * Called when the player returns to the foreground. Outside screen mode 103, resumePlayIfNeed
     * restarts only a light pause, one with pauseLevel 0 or 1.
     */
    public void active() {
        this.isForeground = true;
        if (!isDestroyed) {
            // re-create the surface that was dropped while inactive
            if (isVideoStateTwo() && surfaceTexture == null && pendingSurfaceRecreate) {
                onSurfaceCreated();
                pendingSurfaceRecreate = false;
            }
            if (screenController.getScreenMode() != 103) {
                resumePlayIfNeed();
            }
        }
    }

    /**
     * Pauses as an activity pause would, saves the last play time and drops a full-screen player
     * back to mode 101 unless the screen controller is ready.
     */
    public void deactive() {
        isForeground = false;
        if (!isDestroyed) {
            onActivityPauseAction();
            episodeController.saveLastPlayTimeIfNeed();

            if (isFullScreenMode() && !screenController.isReady()) {
                switchScreen(101);
            }
        }
    }


    /**
     * Receives sniff results. A result whose page url does not match the current video info is
     * dropped; a result that arrives before any video info is set is accepted.
     */
    public class SnifferObserver implements ISnifferObserver {
        /**
         * 0 plays the result; 1 only caches it, which is how sniffVideoNow uses it.
         */
        public int mode = 0;
        /**
         * Takes the selected url. When that is missing, for example with selectedIndex -1, it
         * falls back to the video info's url. With no url at all it goes to the error path;
         * otherwise, while active, it plays the url and keeps a multi-url list as episodeUrls.
         * statReport.sniff is 2 when the sniff itself gave a url and 3 when it fell back.
         */
        public void onSniffCompleted(List<String> videoUrls, int selectedIndex, int type,
                String refPage, String ua) {
            String url = null;
            if (videoUrls != null && selectedIndex >= 0) {
                url = videoUrls.get(selectedIndex);
            }
            LogUtils.d("H5VideoPlayer", "onSniffCompleted videoUrl = " + url);
            LogUtils.d("H5VideoPlayer", "onSniffCompleted webUrl = " + refPage);
            if (videoInfo == null || TextUtils.equals(refPage, videoInfo.mWebUrl)) {
                boolean hasVideoUrl = !TextUtils.isEmpty(url);
                if (hasVideoUrl) {
                    cacheSniffResult(type, refPage);
                    if (isFullScreenMode())
                        controlView.refreshState();
                }
                // mode 1 only caches the sniff result without playing
                if (mode != 1) {
                    if (!hasVideoUrl && videoInfo != null) {
                        url = videoInfo.mVideoUrl;
                    }

                    // Reached only when both the sniffed url and the info url are empty.
                    if (!hasVideoUrl && TextUtils.isEmpty(url)) {
                        onErrorMessage(refPage);
                    } else if (isActive) {
                        if (videoInfo != null) {
                            videoInfo.mIsForceSniff = false;
                            videoInfo.mFromWhere = 1;
                        }
                        if (videoUrls != null && videoUrls.size() > 1) {
                            episodeUrls = videoUrls;
                        }
                        statReport.sniff = (hasVideoUrl ? 2 : 3);
                        playSniffedUrl(url, ua, screenController.getScreenMode() == 0 ? getDefaultScreenMode() : screenController.getScreenMode());
                    }
                }
            }
        }

    }

    /**
     * Stores the info and derives from it the lister and confirm controllers, the live ids, the
     * episode key url, the user agent (falling back to the host's) and, for a crossed player, the
     * page's playing state. Null is ignored. Message 130 is posted on every non-null call, and
     * episodes are requested only when the proxy may play.
     */
    public void applyVideoInfo(H5VideoInfo info) {
        if (info != null) {
            this.videoInfo = info;

            if (qbAbilityHolder != null) {
                if (featureSupport.support(512L)) {
                    localFileLister = qbAbilityHolder.getLocalFileLister(this.videoInfo.mVideoUrl);
                }
                alertController = qbAbilityHolder.getPlayerConfirmController(this);
            }

            if (localFileLister != null) {
                localFileLister.findEpisodeInfoForLocalFile(this.videoInfo.mVideoUrl);
            }

            classifyId = this.videoInfo.mCurrentClassifyId;
            liveId = this.videoInfo.mCurrentLiveID;

            livePlay = this.videoInfo.mLivePlay;
            if (livePlay)
                LiveChannelManager.getInstance().putChannelTitle(classifyId, liveId, this.videoInfo.mWebTitle);

            VideoManager.getInstance().getVideoHost().matchEpisodeInfo(this.videoInfo);
            // For mFromWhere 2 the video url itself is the episode key and the play counts as
            // coming from a sniff; a null page url also falls back to the video url.
            if (this.videoInfo.mFromWhere == 2) {
                episodeWebUrl = info.mVideoUrl;
                this.fromSniff = true;
            } else {
                episodeWebUrl = info.mWebUrl;
            }
            if (episodeWebUrl == null) {
                episodeWebUrl = info.mVideoUrl;
            }
            webUrl = info.mWebUrl;
            if (isProxyPlayable()) {
                episodeController.requestEpisodes(episodeWebUrl);
            }
            messageHandler.sendEmptyMessage(130);
            userAgent = (info.mUA != null) ? info.mUA : VideoManager
                    .getInstance().getVideoHost().getUa();
            privateBrowsing = info.mPrivateBrowsingEnabled;

            if (this.isCrossed()) {
                // Bundle.getBoolean returns false when the key is missing.
                webPlayingFlag = info.mExtraData.getBoolean("isPlaying");
            }
        }
    }

    /**
     * Stats network code: 3 no network, 0 wifi, 4 for 4G, 1 for 3G, 2 anything else. The checks
     * run in that order, so wifi wins over any mobile flag.
     */
    private void updateStatNetType() {
        int type;

        if (!Apn.isNetworkAvailable()) {
            type = 3;
        } else if (Apn.isWifiMode()) {
            type = 0;
        } else if (Apn.is4GMode()) {
            type = 4;
        } else if (Apn.is3GMode()) {
            type = 1;
        } else {
            type = 2;
        }
        statReport.netType = type;
    }

    /**
     * Does nothing without a holder or after destroy. An unprepared player (currentState not 2) is
     * built and prepared now. A prepared one is re-bound and then replayed when needReplay is set,
     * paused when in the background, or resumed when the activity is resumed (3) or in a lite
     * window while the player is active. needReplay is cleared at the end in every case.
     */
    @Override
    public void onSurfaceCreated() {
        LogUtils.d("H5VideoPlayer", "important time onSurfaceCreated,mPlayerState:" + playerState);
        if (surfaceHolder == null || isDestroyed) {
            return;
        }

        if (currentState != 2) {
            startPlayerFromPlay();
        } else {
            // A QVOD_PLAYER takes its start time from the episode when no position is saved.
            if (isQvodPlayer()) {
                resolveStartTime();
            }
            decideDisplayMode();

            if (needReplay && playerState != 4 && playerState != 6) {
                startPlayback();
            } else if (!isForeground) {
                dispatchPause(false);
            } else if (playerState != 4 && playerState != 6
                    && !proxy.isRenderRelease()
                    && (activityState == 3 || isLiteWindow()) && isActive()) {
                dispatchPlayOrResume();
            }
        }
        sendStateMessage();
        needReplay = false;
    }

    /**
     * Clears the retry counter; the return value is always 0.
     */
    public int resetRetryCount() {
        retryCount = 0;
        return 0;
    }

    /**
     * Marks the video complete: state 6, and pauseLevel 100 so the automatic resumes skip it. For
     * list [a, b, c] with videoUrl b, c is played; with videoUrl c, or a url not in the list,
     * playNextInternal(false) is tried. If nothing follows, the page is told the video completed
     * and the subtitles pause.
     */
    @Override
    public void onCompletion(IMediaPlayer mp) {
        super.onCompletion(mp);
        LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::onCompletion(MediaPlayer)");
        completedFlag = true;
        playerState = 6;
        pauseLevel = 100;
        sendStateMessage();
        releaseWakeLock();

        boolean handled = false;
        if (episodeUrls != null) {
            int index = episodeUrls.indexOf(videoUrl);
            if (index >= 0 && index + 1 < episodeUrls.size()) {
                String nextUrl = episodeUrls.get(index + 1);
                if (!TextUtils.isEmpty(nextUrl)
                        && !TextUtils.equals(videoUrl, nextUrl)) {
                    playSniffedUrl(nextUrl, null, screenController.getScreenMode() == 0 ? getDefaultScreenMode() : screenController.getScreenMode());
                    handled = true;
                }
            }
        }

        if (!handled) {
            boolean startNext = playNextInternal(false);
            if (startNext) {
                // Something new is starting; for proxy type 1 the page's own element is paused as
                // well.
                if (proxy.getProxyType() == 1) {
                    proxy.dispatchPause(true);
                }
            } else {
                proxy.onCompletion();
                webPlayingFlag = false;

                if (subtitleController != null)
                    subtitleController.setPause();
            }
        }

        controlView.setVideoTitle(getWebUrl());

    }

    public void releaseWakeLock() {
        VideoManager.getInstance().getWakeLockManager().release(wakeLockToken, getActivity());
    }

    public boolean playNextEpisode() {
        return playNextInternal(true);
    }

    /**
     * Does nothing in screen mode 101 or when isEpisodeAvailable is false. An episode from the
     * controller wins. Otherwise the local file lister supplies the next file when it has one
     * queued, or whenever the user asked (fromUser). Returns whether anything was started.
     */
    boolean playNextInternal(boolean fromUser) {
        boolean started = false;
        if (screenController.getScreenMode() != 101 && isEpisodeAvailable()) {
            H5VideoEpisodeInfo nextEpisode = episodeController.getNextEpisode();

            if (nextEpisode != null) {
                switchEpisode(nextEpisode, false);
                started = true;
            } else if (localFileLister != null && (localFileLister.fetchNextLocalInfo() || fromUser)) {
                H5VideoInfo info = localFileLister.getNextVideoInfo();

                if (info != null) {
                    info.mScreenMode = screenController.getScreenMode();
                    play(info);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * From a WonderPlayer it collects the HTTP status (kept at 0 when the player reports -1), the
     * jump url and the connection exception, then records them with the error code. Feature bit 16
     * also sends an error report.
     */
    private void recordPlayerError(IMediaPlayer mp, int what, int extra) {
        int http = 0;
        String url = "";
        // the system player reports the hardware decoder error instead of its own code
        int errorCode = playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER && hardwareDecodeError != 0
                ? hardwareDecodeError : what;
        if (mp != null && mp instanceof WonderPlayer) {
            WonderPlayer wonder = (WonderPlayer) mp;
            int status = wonder.getHttpStatus();
            url = wonder.getJumpUrl();
            if (status != -1)
                http = status;

            statReport.javaLog = wonder.getConnException();
        }

        statReport.recordError(this, mp, errorCode, http, url);
        if (featureSupport.support(16L))
            recordStat("error");
    }

    /**
     * With useCachedSource the error is answered by resetAndRetry, which sniffs the page again,
     * and false is returned. Otherwise the error is recorded unless the player was already
     * released, the player is stopped with shouldRetry set, an unsupported CPU is reported, and,
     * when connected outside env types 1 and 6, the url is handed to PackageHelper.openVideoUri.
     * Returns true.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::onError(" + mp + ") what=" + what
                + ";extra=" + extra);
        super.onError(mp, what, extra);

        if (useCachedSource) {
            resetAndRetry();
            return false;
        }

        if (currentState != -1)
            recordPlayerError(mp, what, extra);
        releaseWhenError(what);
        if (!CpuInfoUtils.isSupportedCPU() && playerType != IMediaPlayer.PlayerType.QVOD_PLAYER)
            VideoManager.getInstance().getVideoHost().onVideoCanNotSupport(videoUrl);

        if (Apn.isNetworkConnected() && playerEnv.getPlayerEnvType() != 1 && playerEnv.getPlayerEnvType() != 6) {
            PackageHelper.openVideoUri(applicationContext, videoUrl);
        }

        return true;
    }

    /**
     * A playing proxy type 1 page is paused first. Then the player is fully released, a retry is
     * allowed, and surface event 202 carries the code to the handler.
     */
    public void releaseWhenError(int what) {
        LogUtils.d("H5VideoPlayer", "releaseWhenError = " + what);
        if (proxy.getProxyType() == 1 && webPlayingFlag) {
            dispatchPause(false);
        }
        stopPlay(true);
        shouldRetry = true;

        onSurfaceEvent(202, what);
    }


    /**
     * Puts the UI state to 8 and posts message 126 with event and code as arg1 and arg2.
     */
    @Override
    public void onSurfaceEvent(int event, int code) {
        playerState = 8;
        messageHandler.sendMessage(Message.obtain(messageHandler, 126, event, code));
    }

    /**
     * True only while the player is not in state 3, 4 or 6, no retry is pending, and the video
     * info carries a cache position.
     */
    @Override
    public boolean isCrossingPending() {
        return !isActiveState() && !shouldRetry ? isCacheFileReady() : false;
    }

    /**
     * A cache position of 0 or more was passed in with the info; -1 means none.
     */
    public boolean isCacheFileReady() {
        return videoInfo != null && videoInfo.mCacheFilePos >= 0L;
    }

    @Override
    public boolean isCrossed() {
        if (videoInfo != null && videoInfo.mExtraData.containsKey("isCrossed")) {
            return videoInfo.mExtraData.getBoolean("isCrossed");
        }

        return false;
    }

    /**
     * Only these three codes count as retryable.
     */
    public static boolean isRetryableError(int what) {
        return what == -10112 || what == -10202 || what == -10205;
    }

    /**
     * Main state 1 or -1 counts as foreground.
     */
    @Override
    public boolean isMainStateForeground() {
        final int state = playerEnv.getMainState();
        return state == 1 || state == -1;
    }


    public void closeView() {
        QBServiceProxy.getInstance(applicationContext).addUserAction(560);
        restoreScreenMode();
        if (videoView != null) {
            videoView.release();
        }
        videoView = null;
        controlView.destroy();
    }

    private boolean isAlertShowing() {
        return alertController != null && alertController.isAlertDialogShowing();
    }

    /**
     * confirmNeeded goes back to true, unless a confirm dialog is on screen at this moment.
     */
    private void updateConfirmFlag() {
        confirmNeeded = true;
        if (isAlertShowing())
            confirmNeeded = false;
    }

    /**
     * Starts a play for the current videoInfo and returns at once when it has no url. It picks the
     * player (QVOD_PLAYER for the two plugin mime types, the system player on an unsupported CPU,
     * else WONDER_PLAYER), resolves the start position and takes the wake lock. Then QVOD on 2G
     * only shows a tip, feature 64 with proxy type 2 hands the play to the web core, a proxy that
     * may not play pauses the web core, and every other case starts the player.
     */
    final synchronized void playInternal(String url) {
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.mVideoUrl)) {
            return;
        }

        LogUtils.d("H5VideoPlayer", "important time, playInternal");
        playInternalUrl = url;
        // A non-null override url makes every source count as local until the next play.
        hasLocalSource = (playInternalUrl != null);

        applyVideoInfo(videoInfo);
        completedFlag = false;

        if (videoInfo != null
                && ("application/qvod-plugin"
                .equalsIgnoreCase(videoInfo.mMimeType) || "application/player-activex"
                .equalsIgnoreCase(videoInfo.mMimeType))) {
            this.playerType = IMediaPlayer.PlayerType.QVOD_PLAYER;
            requestType = 2;
        } else {
            if (!MediaPlayerFactory.isCpuSupported()) {
                this.playerType = IMediaPlayer.PlayerType.SYSTEM_PLAYER;
            } else {
                this.playerType = IMediaPlayer.PlayerType.WONDER_PLAYER;
            }

            requestType = 1;
        }

        LogUtils.d("H5VideoPlayer",
                "J H5VideoIsolateView::play(String, String),url:"
                        + videoInfo.mVideoUrl);

        // The proxy's sniff id is fetched only once, while sniffVideoId is still below 0.
        if (!isLocalSource(videoInfo.mVideoUrl) && sniffVideoId < 0 && featureSupport.support(32L)) {
            sniffVideoId = proxy.getSniffVideoID();
            sniffVideoRefer = proxy.getSniffVideoRefer();
        }

        if (videoInfo.mUA != null)
            userAgent = videoInfo.mUA;

        redirectUrl = null;

        LogUtils.d("H5VideoPlayer", "H5videoPlayer set videoUrl = " + videoInfo.mVideoUrl);

        seekTimeMs = resolvePosition(this.videoInfo);
        acquireWakeLock();
        updateConfirmFlag();
        if (isQvodPlayer() && Apn.is2GMode()) {
            controlView.makeText(TESResources.getString("video_2g_not_support_tips"));
        } else if (featureSupport.support(64L) && proxy.getProxyType() == 2) {
            videoUrl = videoInfo.mVideoUrl;
            controlView.onWebCorePlay();
        } else if (!isProxyPlayable()) {
            this.pauseWebCore();
        } else {
            videoUrl = videoInfo.mVideoUrl;
            // A preload for another url is rolled back. For the same url with WONDER_PLAYER, the
            // preload size decides reducedWaitTime: viodeType 1 with preloadSize 600000 gives 11,
            // while viodeType 0 with 600000 gives -1.
            if (!TextUtils.isEmpty(preloadUrl)) {
                reducedWaitTime = -1;
                if (!preloadUrl.equals(videoUrl)) {
                    VideoManager.getInstance().getWonderCacheMgr().rollbackPreDownload(preloadUrl);
                } else if (playerType == IMediaPlayer.PlayerType.WONDER_PLAYER) {
                    IWonderCacheTaskMgr.PreloadStat stat = VideoManager.getInstance()
                            .getWonderCacheMgr().getPreloadStat(preloadUrl);
                    if (stat != null) {
                        // enough data was preloaded to shorten the waiting time
                        boolean enoughPreloaded = (stat.viodeType == 1 && stat.preloadSize > 524288L)
                                || (stat.viodeType == 0 && stat.preloadSize > 1566720L);
                        reducedWaitTime = Math.min((enoughPreloaded ? 11 : -1), 11);
                        LogUtils.d("H5VideoPlayer", "PreloadStat:" + stat.preloadSize
                                + ",mReducedWaitingTime="
                                + reducedWaitTime);
                    }
                }
            }
            // The preload task stops before the player starts on the same url.
            VideoManager.getInstance().getWonderCacheMgr()
                    .stopPreloadVideo(videoUrl);
            startPlayerWithWonder();
        }
    }

    /**
     * After destroy nothing is acquired; releaseWakeLock has no such check.
     */
    public void acquireWakeLock() {
        LogUtils.d("H5VideoPlayer", "acquireWakeLock mIsDestroyed = " + isDestroyed);
        if (!isDestroyed) {
            VideoManager.getInstance().getWakeLockManager().acquire(wakeLockToken, getActivity());
        }
    }

    /**
     * Creates the VideoView and the control views on first use. Until the view is initialised it
     * applies the frame mode and hands the view to the screen controller, and it shows a
     * transparent placeholder when a cache position came with the info. A known surface holder is
     * attached each time.
     */
    void ensureView() {
        if (videoView == null) {
            videoView = new VideoView(VideoManager.getInstance()
                    .getApplicationContext(), this);
            controlView.initViews();
            viewCreated = true;
        }
        if (!videoView.isInitialized()) {
            videoView.initFrameMode(frameMode);
            screenController.setVideoView(videoView);
        }

        if (!videoView.isInitialized() && isCacheFileReady()) {
            videoView.showPlaceholder();
            videoView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (surfaceHolder != null) {
            videoView.setSurfaceHolder(surfaceHolder, false);
        }
    }

    /**
     * Every proxy type except 1 may play; type 1 may play only once forceState is 2.
     */
    protected boolean isProxyPlayable() {
        return proxy.getProxyType() != 1 || forceState == 2;
    }

    private void restoreScreenMode() {
        screenController.restore();
    }

    /**
     * Works at two depths. With clearTargetState and a player not yet released, the player is
     * reset and released, its download and timing figures go to statReport, state becomes -1, and
     * confirm, retry, preload and the download task are cleared. Otherwise the player is only
     * paused and detached from the display, keeping its prepared state. Both clear displayBound
     * and seekTimeMs; nothing happens while player is null.
     */
    public void releasePlayer(boolean clearTargetState) {
        releaseWakeLock();
        LogUtils.d("H5VideoPlayer", "release releaseWakeLock");
        if (alertController != null)
            alertController.dismiss();

        if (player != null) {
            if (DeviceFeatures.getSdkVersion() >= 14 && surfaceTexture != null)
                releaseSurfaceTexture();

            if (clearTargetState && currentState != -1) {
                episodeController.saveLastPlayTimeIfNeed();

                statReport.playTime = getCurrentPosition();
                statReport.videoId = getVideoID();
                currentState = -1;
                if (subtitleController != null) {
                    subtitleController.showTextSubtitle("");
                    subtitleController.hideSubtitleView();
                    subtitleController.releaseNativeSubSource();
                    subtitleController = null;
                }
                player.reset();
                player.release();

                WonderPlayer wonder = getWonderPlayer(player);
                if (wonder != null) {
                    statReport.downloadSize = wonder.getDownloadedSize();
                    statReport.downloadTime = wonder
                            .getDownloadCostTime();
                    statReport.httpStatus = wonder.getHttpStatus();

                    redirectUrl = wonder.getJumpUrl();
                    if (statReport.dataFlowTime == -1L) {
                        statReport.dataFlowTime = wonder.getConnTime();
                    }
                }

                if (player instanceof MediaPlayerImpl) {
                    statReport.playTime = ((MediaPlayerImpl) player).getPlayedTime();
                }
                // Keeps the tens and above and puts the proxy type into the units digit: errorCode
                // 13 with proxy type 2 becomes 12.
                statReport.errorCode = statReport.errorCode / 10 * 10
                        + proxy.getProxyType();

                player = null;
                confirmNeeded = true;
                resetRetryCount();

                wonderRetry = false;
                LogUtils.d("H5VideoPlayer",
                        "H5VideoPlayer release() has released player");

                if (preloadUrl != null) {
                    VideoManager.getInstance().getWonderCacheMgr()
                            .stopPreloadVideo(preloadUrl);
                    preloadUrl = null;
                }

                DownloadServiceProxy.getInstance(VideoManager.getInstance().getApplicationContext()).cancelTaskByWonderPlayer(videoUrl);
            } else {
                if (isQvodPlayer()) {
                    episodeController.saveLastPlayTimeIfNeed();
                }

                pausePlayback();
                player.setDisplay(null);

                LogUtils.d("H5VideoPlayer", "H5VideoPlayer::pause(3)");
                if (subtitleController != null) {
                    subtitleController.setPause();
                    subtitleController.hideSubtitleView();
                    subtitleController.setAdjustSubtitleSizeFlag();
                }
            }

            displayBound = false;
            seekTimeMs = -1;
        }
    }

    @Override
    View getDisplayView() {
        return controlView.getSubPanel();
    }

    /**
     * Pauses only a prepared player that is playing; the control view is told in every case.
     */
    public void pausePlayback() {
        if (isPlayingNow()) {
            LogUtils.d("H5VideoPlayer", "H5VideoPlayer::pause(20)");
            player.pause();
        }
        controlView.onPlayPaused();
    }

    public boolean isPlayerReleased() {
        return currentState == -1;
    }

    /**
     * Registers this object for size, surface, player and buffering callbacks before the base
     * class prepare runs.
     */
    @Override
    public void prepareAndDisplay() {
        player.setOnVideoSizeChangedListener(this);
        player.setOnUpdateSurfaceListener(this);
        player.setPlayerListener(this);
        player.setOnBufferingUpdateListener(this);

        super.prepareAndDisplay();
    }

    /**
     * After the base prepare, a cached-source play schedules message 131 after 2000 ms, the title
     * goes to a WonderPlayer, and a local file with the subtitle plugin available gets a new
     * SubtitleController. Any exception posts PrepareErrorRunnable to the handler instead of
     * propagating.
     */
    @Override
    public void setDataSourceAndPrepare() {
        LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::prepareDataCommon()");
        if (player != null) {
            try {
                super.setDataSourceAndPrepare();
                if (useCachedSource) {
                    messageHandler.sendEmptyMessageDelayed(131, 2000L);
                }

                statReport.sourceUrl = videoUrl;
                updateTitle();
                WonderPlayer wonder = getWonderPlayer(player);
                if (wonder != null) {
                    wonder.setWebTitle(webTitle);
                }

                if (FileUtils.isLocalFile(videoUrl) && pluginManager.isPluginAvailable(1, 8)) {
                    if (subtitleController != null) {
                        subtitleController.releaseNativeSubSource();
                    }
                    subtitleController = new SubtitleController(applicationContext, this);
                    subtitleController.setDataSource(videoUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                messageHandler.post(new PrepareErrorRunnable(this));
            }

        }
    }

    /**
     * statReported records whether the report went out. The destroy and videostart reports are
     * skipped once it is true, and retryPlay sets it back to false.
     */
    private void recordStat(String event) {
        statReported = statReport.report(event, startTime);
    }

    /**
     * Stats are initialised here only for requestType 1. A saved position is applied directly when
     * proxySeeked is set, otherwise through the proxy. With the display not bound nothing more
     * happens. Otherwise the player starts only when the page wants playback, is paused again when
     * the activity is not active, and a live stream gets message 119.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.onPrepared(mp);
        LogUtils.d("H5VideoPlayer", "onPrepared,mRequestType=" + requestType);
        if (requestType != 2) {
            QBZipPluginSessionManager.DecodeType type = QBZipPluginSessionManager.DecodeType.UNKNOW;
            if (player != null) {
                type = ((MediaPlayerImpl) player).getDecodeType();
            }
            statReport.initStat(this, mp, mp.getVideoWidth(), mp.getVideoHeight(), type);
            if (!TextUtils.isEmpty(webTitle)) {
                try {
                    // UTF-8 bytes, with the platform default charset as fallback.
                    statReport.videoName = webTitle.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    statReport.videoName = webTitle.getBytes();
                }
            }
        }

        LogUtils.d("H5VideoPlayer", "onPrepared seekTo mSaveSeekTime=" + seekTimeMs
                + ";mIsProxySeeked=" + proxySeeked);
        if (seekTimeMs >= 0) {
            if (proxySeeked) {
                seek(seekTimeMs);
            } else {
                LogUtils.d("H5VideoPlayer", "onPrepared seekTo mSaveSeekTime="
                        + seekTimeMs);
                seekToPosition(seekTimeMs, false);
            }
        }

        if (!displayBound) {
            LogUtils.d("H5VideoPlayer", "H5VideoPlayer::onPrepared(), mReleased = true, return");
        } else {
            if (!webPlayingFlag) {
                pauseInternal(false, true);
            } else {
                startPlayer();
            }

            if (!VideoManager.getInstance().isActivityActived()) {
                dispatchPause(false);
            }

            if (isLiveStreaming()) {
                messageHandler.sendEmptyMessageDelayed(119, 0L);
            }
        }
    }

    /**
     * The vipPlayController may take over the start: when its reqStart returns true, the player is
     * not started here.
     */
    private void startIfReady() {
        if (vipPlayController == null || !vipPlayController.reqStart())
            startPlayer();
    }

    /**
     * Returns true only when it paused, that is, for a QVOD_PLAYER whose page is not playing.
     */
    private boolean pauseIfQvodPageNotPlaying() {
        boolean paused = true;

        if (isQvodPlayer() && !webPlayingFlag) {
            pauseInternal(false, true);
        } else {
            paused = false;
        }

        return paused;
    }

    /**
     * Buffering start and end drive bufferingFlag and the loading indicator. Code 790 from a
     * non-system player goes to the control view with extra, and 810 re-runs the mobile confirm
     * check. Always returns false.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        super.onInfo(mp, what, extra);

        LogUtils.d("H5VideoPlayer", "J H5VideoIsolateView::onInfo()");
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            bufferingFlag = true;
            controlView.setLoadingState(1);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            bufferingFlag = false;
            controlView.setLoadingState(0);
        } else if (playerType != IMediaPlayer.PlayerType.SYSTEM_PLAYER
                && what == 790) {
            controlView.onPlayerInfo(extra);
        } else if (what == 810) {
            checkSwitchScreen(true);
        }

        return false;
    }

    public void restoreScreen() {
        LogUtils.d("H5VideoPlayer", "J H5videoPlayer::restoreScreen(): mScreenControl.getScreenMode()=" + screenController.getScreenMode());
        proxy.exitFullScreen(getPlayerId());

        if (!isSystemFullScreen()) {
            FullScreenManager.getInstance().exitFullScreen(getPlayerId(), playerEnv);
        }
    }

    /**
     * Ignored after destroy. The lite window rectangle from the video info is set before the
     * switch.
     */
    public void switchScreen(int screenMode) {
        if (!isDestroyed) {
            ensureView();
            if (videoInfo != null) {
                screenController.setRect(videoInfo.mLiteWndPosX, videoInfo.mLiteWndPosY, videoInfo.mLiteWndWidth, videoInfo.mLiteWndHeight);
            }
            screenController.switchScreen(screenMode, false);
        }
    }

    public boolean isFeatureSupported() {
        return featureSupport.support(2L);
    }

    /**
     * Resets pauseLevel to 0. When the page already wants playback, a prepared and stopped player
     * starts here unless a dialog is showing; otherwise the request goes to the page first.
     */
    public void dispatchPlayOrResume() {
        LogUtils.d("H5VideoPlayer", "mIsWebCorePlayerPlaying =" + webPlayingFlag);
        pauseLevel = 0;
        if (webPlayingFlag) {
            if (player != null && currentState == 2
                    && !player.isPlaying() && !isAlertShowing()) {
                startIfReady();
            }
        } else {
            proxy.dispatchPlay();
        }
    }

    public void dispatchPause(boolean pausedByUser) {
        LogUtils.d("H5VideoPlayer", "dispatchPause,isUserAction = " + pausedByUser);
        if (isPlayingNow()) {
            pauseInternal(false, pausedByUser);
        }
        proxy.dispatchPause(pausedByUser);
    }

    /**
     * -1 until the player is prepared.
     */
    @Override
    public int getDuration() {
        int duration = -1;

        if (currentState == 2 && null != player) {
            LogUtils.d("H5VideoPlayer",
                    "H5VideoIsolateView::getDuration() = " + player.getDuration());
            duration = player.getDuration();
        }

        return duration;
    }

    /**
     * 0 until prepared, or when the player throws. A vipPlayController may map the raw position.
     */
    @Override
    public int getCurrentPosition() {
        int position = 0;
        if (currentState == 2
                && null != player) {
            try {
                position = player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return vipPlayController != null ? vipPlayController.getCurrentPosition(position) : position;
    }


    /**
     * If the vipPlayController accepts the seek while in state 3, 4 or 6, nothing is dispatched.
     * Otherwise ignoreActive is kept in seekPending and the seek goes to the page with the current
     * duration.
     */
    public void seekToPosition(int msec, boolean ignoreActive) {
        LogUtils.d("H5VideoPlayer", "H5VideoPlayer::seekTo()  pos = " + msec);
        if (!(isActiveState() && vipPlayController != null
                && vipPlayController.reqSeek(msec))) {
            seekPending = ignoreActive;
            proxy.dispatchSeek(msec, getDuration());
        }
    }

    public boolean isPlayingNow() {
        boolean isPlaying = false;

        if (currentState == 2
                && null != player) {
            isPlaying = player.isPlaying();
        }
        LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::isPlaying = " + isPlaying);
        return isPlaying;
    }



    /**
     * Returns the player to an empty state between videos: it stops and fully releases, clears
     * timers, surface, buffering, size and url fields, and resets the episode controller and the
     * local lister. resetPlayerView saves the stats record before the urls are cleared.
     */
    void resetState() {
        LogUtils.d("H5VideoPlayer", "H5VideoIsolateView::reset() thread = " + Thread.currentThread());
        resetPlayerView();

        cancelNoDataTimer();
        surfaceHolder = null;

        bufferingReceived = false;

        useCachedSource = false;
        releaseSurfaceTexture();
        bufferPercent = 0;
        hardwareAccelerated = false;

        completedFlag = false;
        displayBound = false;
        // lastVideoUrl must be taken before videoUrl is cleared. isNewUrl and
        // isNewUrlInPageElement compare the next url against it.
        lastVideoUrl = videoUrl;
        videoUrl = null;
        videoInfo = null;
        webUrl = null;

        switchHdFlag = false;
        forceState = 0;

        episodeController.reset();

        pauseRecorded = false;
        videoWidth = 0;
        videoHeight = 0;

        if (localFileLister != null) {
            localFileLister.reset();
        }

        screenController.onEnterBackground();
    }

    /**
     * Full stop, control reset and state -1 pushed to the handler, then the stats record is saved.
     */
    protected void resetPlayerView() {
        QBServiceProxy.getInstance(applicationContext).addUserAction(561);
        stopPlay(true);

        controlView.resetState();

        pendingPlay = false;

        playerState = -1;
        sendStateMessage();
        clearCache();
    }

    /**
     * Only a report that reportStart marked ready is saved and cleared.
     */
    public void clearCache() {
        if (statReport.ready) {
            statReport.save(); statReport.clear(); // the play record goes out first
        }
    }

    /**
     * isDestroyed is set before the teardown, so the entry points that test it ignore calls made
     * meanwhile. The order is: episodes for the last page, a pause of a playing proxy type 3 page,
     * a destroy report unless one already went out, removal of pending plugin messages, view
     * close, player release, exit from full screen, timer stop, then unregistration from the
     * manager, the proxy and the download service.
     */
    private void destroyInternal() {
        LogUtils.d("H5VideoPlayer", "destroy()");
        destroyedByHost = false;
        episodeController.setIsLiving(isLiveStreaming());
        episodeController.requestEpisodesIfNeed(episodeWebUrl);
        QBServiceProxy.getInstance(applicationContext).addUserAction(554);
        isDestroyed = true;
        if (proxy.getProxyType() == 3 && webPlayingFlag) {
            pauseWebCore();
        }
        if (featureSupport.support(16L) && !statReported) {
            recordStat("destroy");
        }
        if (pluginManager != null) {
            pluginManager.stopDownloadPlugin(requestType, false);
            messageHandler.removeMessages(111);
            messageHandler.removeMessages(211);
            messageHandler.removeMessages(109);
            messageHandler.removeMessages(110);
        }
        closeView();
        resetPlayerView();
        removePlayerFromEngine(getPlayerId());
        restoreScreen();
        cancelTimer();
        VideoManager.getInstance().destroyVideoPlayer(this);
        proxy.setVideoPlayer(null);
        DownloadServiceProxy.getInstance(VideoManager.getInstance().getApplicationContext()).removeTaskObserver(this);
        QBServiceProxy.getInstance(applicationContext).addUserAction(559);
        if (playerEnv.getPlayerEnvType() != 1) {
            VideoManager.getInstance().clearCheck2g3gConfirmTime();
        }
    }

    /**
     * Database id for the episode's drama id. A result of 0 (no episode or no row) falls back to
     * sniffVideoId, which is -1 when never set.
     */
    public int getVideoID() {
        H5VideoEpisodeInfo episodeInfo = getEpisodeInfo();
        int videoId = 0;
        if (episodeInfo != null) {
            videoId = (int) VideoDbUtils.getVideoId(episodeInfo.mDramaId);
        }
        return videoId == 0 ? sniffVideoId : videoId;
    }

    /**
     * A local source with no buffering reported yet gives 100, and the value is stored.
     */
    public int getBufferPercent() {
        // local sources are always fully buffered
        if (bufferPercent == 0 && isLocalSource(videoUrl)) {
            bufferPercent = 100;
        }
        return bufferPercent;
    }

    @Override
    public boolean isLiveStreaming() {
        return player != null && player.isLiveStreaming();
    }


    /**
     * Runs on the first frame: state 3 unless a QVOD page asked for a pause. Then the side work
     * starts: the cached-play check after 200 ms, the cp info request, episodes, a cover image for
     * env types 1 and 2, connected stats with a one-time videostart report, the wake lock, the
     * next-file fetch and the vipPlayController.
     */
    @Override
    public void onVideoStartShowing(IMediaPlayer mp) {
        super.onVideoStartShowing(mp);
        LogUtils.d("H5VideoPlayer", "important time H5VideoPlayer::onVideoStartShowing()  isCrossingPlayerPending =" + isCrossingPending());

        switchHdFlag = false;

        if (!pauseIfQvodPageNotPlaying()) {
            playerState = 3;
            sendStateMessage();
        }

        LogUtils.d("H5VideoPlayer", "getCurrentPosition1 = " + getCurrentPosition());

        WonderPlayer wonder = getWonderPlayer(player);

        if (wonder != null && wonder.isUseFileCache()
                && reducedWaitTime == 11
                && !isLiveStreaming()) {
            // Only for a file-cached WonderPlayer that had enough preloaded data and is not live.
            messageHandler.postDelayed(new CachedPlayRunnable(this), 200L);
        }
        urlInfoRequester.request(webUrl);

        episodeController.requestEpisodesIfNeed(episodeWebUrl);
        episodeController.updateLivingIfNeed(isLiveStreaming());

        screenController.onResume();

        if ((playerEnv.getPlayerEnvType() == 1
                || playerEnv.getPlayerEnvType() == 2) && !isCrossed()
                && !isLiveStreaming()) {
            episodeController.createCoverImage(videoUrl);
        }

        statReport.markConnected();
        statReport.playerErrorCode = 0;

        if (statReport.dataFlowTime == -1L && wonder != null) {
            statReport.dataFlowTime = wonder.getConnTime();
        }
        if (featureSupport.support(16L) && !statReported) {
            recordStat("videostart");
        }

        acquireWakeLock();

        if (localFileLister != null && localFileLister.fetchNextLocalInfo()) {
            sendStateMessage();
            startFetchNext();
        }

        controlView.onVideoStartShowing();

        if (vipPlayController != null) {
            vipPlayController.onVideoShowing();
        }

    }

    /**
     * Background sniff with observer mode 1 (cache only) for a page-sourced video (mFromWhere 1)
     * whose page url has no cached result yet.
     */
    void sniffVideoNow() {
        if (videoInfo != null && videoInfo.mFromWhere == 1
                && (sniffedUrlMap == null || !sniffedUrlMap.containsKey(videoInfo.mWebUrl))) {
            SnifferObserver observer = new SnifferObserver();
            observer.mode = 1;
            VideoManager.getInstance().getVideoHost().sniffHtml5Video(webUrl, hdClarity,
                    observer);
        }
    }

    /**
     * && binds tighter than ||, so crossingPending is set when destroyedByHost is set, or for the
     * system player (or WONDER_PLAYER with wonderRetry) on a supported CPU with a local source on
     * 2G/3G. newPlay resets everything first. The page is asked to play only when the episode
     * controller does not retry its own request.
     */
    public void retryPlay(boolean newPlay) {
        crossingPending = false;
        if ((playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER
                || playerType == IMediaPlayer.PlayerType.WONDER_PLAYER && wonderRetry)
                && CpuInfoUtils.isSupportedCPU() && isLocalSource(videoUrl) && is3GOr2GMode() || destroyedByHost) {
            crossingPending = true;
        }
        statReported = false;
        if (newPlay) {
            resetState();
        }
        if (!episodeController.retryReqEpisode()) {
            proxy.dispatchPlay();
        }
    }

    boolean isCanPlayFullFeature() {
        return featureSupport.support(1024L);
    }

    /**
     * Clears shouldRetry and requests activation unless the page is prefetching or may not play.
     * It then shows the mobile play confirm, or posts 211 directly for the system player, or asks
     * the plugin manager to prepare its session. The prepare flag works out to: on 2G/3G, true
     * only without a confirm controller; off mobile, false; in env 6, always false.
     */
    public void startPlayerWithWonder() {
        QBServiceProxy.getInstance(applicationContext).addUserAction(556);
        shouldRetry = false;
        activeFlag = false;
        if (!proxy.isInPrefetchPage() && isProxyPlayable()) {
            VideoManager.getInstance().requestActive(this);
        }

        if (pluginManager == null) {
            pluginManager = VideoSessionManager.getInstance(applicationContext);
        }
        if (needsPlayConfirm()) {
            showPlayConfirm();
        } else if (requestType == 1 && playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER) {
            Message msg = messageHandler.obtainMessage(211);
            messageHandler.sendMessage(msg);
        } else {
            boolean shouldPrepare = isLocalSource(videoUrl) && is3GOr2GMode() && !crossingPending;
            if (is3GOr2GMode()) {
                shouldPrepare = alertController == null;
            }
            if (playerEnv.getPlayerEnvType() == 6) {
                shouldPrepare = false;
            }
            pluginManager.prepareSoSessionIfNeed(requestType, this,
                    shouldPrepare, true);
        }
    }

    /**
     * Stops the page's element and leaves the player waiting for a click: state 0, waitForClick
     * set, pendingPlay cleared.
     */
    protected void pauseWebCore() {
        dispatchPauseWebCore();
        playerState = 0;
        waitForClick = true;
        pendingPlay = false;
        sendStateMessage();
    }

    /**
     * Before prepare, the page is moved to position 1 and told time 1; then it is paused as a user
     * pause.
     */
    protected void dispatchPauseWebCore() {
        LogUtils.d("H5VideoPlayer", "dispatchPauseWebCore");
        if (currentState < 2) {
            proxy.dispatchSeek(1, getDuration());
            proxy.onTimeUpdated(1);
        }
        proxy.dispatchPause(true);
    }


    /**
     * Forwarded as message 111. The download callbacks below send 109 with the total size and 110
     * with the percent in arg1.
     */
    public void onPrepareStart() {
        LogUtils.d("H5VideoPlayer", "PlayerSession, onPrepareStart ");
        messageHandler.obtainMessage(111).sendToTarget();
    }

    /**
     * Success clears the retry flags and starts through message 211 with the view as obj. On
     * failure, error code 19 sets destroyedByHost, which makes the next retryPlay set
     * crossingPending. Failures post 213 with arg1 201 and the code in arg2.
     */
    public void onPrepareFinished(int status, int errorCode) {
        LogUtils.d("H5VideoPlayer", "PlayerSession, onPrepareFinished status = " + status
                + " errorCode = " + errorCode);
        crossingPending = false;
        if (status == 0) {
            wonderRetry = false;
            destroyedByHost = false;
            Message msg = messageHandler.obtainMessage(211);
            msg.obj = videoView;
            messageHandler.sendMessage(msg);
        } else {
            if (errorCode == 19) {
                destroyedByHost = true;
            }

            Message msg = messageHandler.obtainMessage(213);
            msg.arg1 = 201;
            msg.arg2 = errorCode;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Skipped for a crossed player. from is chosen in this order: env 6, env 5, lite window 4,
     * one-key env 2, sniffed 0, local file 1, else 3. Every source except a local file looks up
     * the server IP on a background thread.
     */
    void reportStart() {
        if (!isCrossed()) {
            statReport.ready = true;
            statReport.markStart();
            statReport.sourcePageUrl = getWebUrl();
            statReport.ip = VideoManager.getInstance().getVideoHost().getLocalIp();
            if (playerEnv.getPlayerEnvType() == 6) {
                statReport.from = 6;
            } else if (playerEnv.getPlayerEnvType() == 5) {
                statReport.from = 5;
            } else if (isLiteWindow()) {
                statReport.from = 4;
            } else if (isOneKeyEnv()) {
                statReport.from = 2;
            } else if (sniffVideoId != -1) {
                statReport.from = 0;
            } else if (FileUtils.isLocalFile(videoUrl)) {
                statReport.from = 1;
            } else {
                statReport.from = 3;
            }

            updateStatNetType();
            if (statReport.from != 1) {
                new IpLookupThread(getDownloadUrl()).start();
            }

        }
    }

    /**
     * The redirect target when one was recorded, else videoUrl.
     */
    String getDownloadUrl() {
        return TextUtils.isEmpty(redirectUrl) ? videoUrl : redirectUrl;
    }

    /**
     * Resolves the host's IP away from the main thread at minimum priority and returns url and ip
     * to the handler as message 300 in a Bundle.
     */
    private class IpLookupThread extends Thread {
        String url = null;

        public IpLookupThread(String url) {
            super("videoGetIpThread");
            this.url = url;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            String ip = UrlUtils.getDomainIp(url);
            LogUtils.d("H5VideoPlayer", "ip = " + ip);
            Message message = messageHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("key_get_ip_url", url);
            bundle.putString("key_url_ip", ip);
            message.setData(bundle);
            message.what = 300;
            messageHandler.sendMessage(message);
        }
    }

    public void onDownloadStart(int totalSize) {
        LogUtils.d("H5VideoPlayer", "PlayerSession, onDownloadStart  totalSize = "
                + totalSize);
        Message msg = messageHandler.obtainMessage(109);
        msg.arg1 = totalSize;
        msg.sendToTarget();
    }

    public void onDownloadProgress(int percent) {
        LogUtils.d("H5VideoPlayer",
                "PlayerSession, onDownloadProgress  progress = " + percent + "%");
        Message msg = messageHandler.obtainMessage(110);
        msg.arg1 = percent;
        msg.sendToTarget();
    }

    void sendProgressMessage() {
        messageHandler.obtainMessage(112).sendToTarget();
    }

    /**
     * Runs only with a player and a proxy that may play. Before the display is bound it only
     * records intent: state 3 and requestActive when the page is playing. Once bound, a prefetch
     * page pauses. A prepared, stopped player may stop for the system player's mobile confirm,
     * restarts the progress timer, sets the first-frame listener and starts playback. Next-file
     * fetching starts afterwards when an episode follows.
     */
    private void startPlayer() {
        LogUtils.d("H5VideoPlayer", "start()");
        if (player != null && isProxyPlayable()) {
            if (!displayBound) {
                if (webPlayingFlag) {
                    playerState = 3;
                    VideoManager.getInstance().requestActive(this);
                }
            } else {
                LogUtils.d("H5VideoPlayer",
                        "h5videoplayer start this: "
                                + this
                                + " mCurProxy.isInPrefetchPage() "
                                + proxy.isInPrefetchPage());
                if (proxy.isInPrefetchPage()) {
                    dispatchPause(false);
                } else {
                    if (currentState == 2
                            && !isPlayingNow()) {
                        if (playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER && checkSwitchScreen(true))
                            return;
                        // While the mobile confirm is still owed, the current position is
                        // dispatched again through the proxy.
                        if (isNeed3GConfirm()) {
                            seekToPosition(getCurrentPosition(), false);
                        }

                        cancelTimer();
                        startProgressTimer();

                        player.setOnVideoStartShowingListener(this);

                        // Skips a second requestActive right after startPlayerWithWonder, then
                        // re-arms for later starts.
                        if (activeFlag) {
                            VideoManager.getInstance().requestActive(this);
                        } else {
                            activeFlag = true;
                        }

                        startPlayback();
                        LogUtils.d("H5VideoPlayer", "start acquireWakeLock");

                        if (isQvodPlayer()) {
                            sendStateMessage();
                        }

                        if (player instanceof MediaPlayerImpl
                                && (player.getVideoHeight() == 0 || player
                                .getVideoWidth() == 0)) {
                            sendStateMessage();
                        }
                        completedFlag = false;
                        bufferingFlag = false;

                    }
                    if (isEpisodeAvailable()) {
                        startFetchNext();
                    }
                }
            }

        }
    }

    /**
     * Only proxy type 1 gets progress ticks: every 250 ms, starting after 250 ms. An Error while
     * scheduling leaves timer null.
     */
    public void startProgressTimer() {
        if (proxy.getProxyType() == 1) {
            timer = new Timer();
            try {
                timer.schedule(new ProgressTimerTask(this), 250L, 250L);
            } catch (Error e) {
                e.printStackTrace();
                LogUtils.e("H5VideoPlayer", e);
                timer = null;
            }
        }
    }

    /**
     * Runs on the Timer's thread and only posts message 112, so the progress work happens on the
     * main looper.
     */
    private static final class ProgressTimerTask extends TimerTask {
        private H5VideoPlayer owner;

        public ProgressTimerTask(H5VideoPlayer owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.sendProgressMessage();
        }
    }

    /**
     * Audio focus comes first and, in state two, the surface texture is created before start.
     * Caching resumes, the page is told, pauseLevel is cleared, the wake lock is taken and full
     * screen is requested again in a full-screen mode.
     */
    protected void startPlayback() {
        VideoManager.getInstance().requestAudioFocus();

        if (isVideoStateTwo())
            createSurfaceTexture();
        resumeCacheTask(false);
        player.start();
        proxy.onPlayed();
        pauseLevel = 0;
        // A resumed pause plays again: no first frame comes to set state 3.
        if (playerState == 4) {
            playerState = 3;
            sendStateMessage();
        }

        LogUtils.d("H5VideoPlayer", "mPlayer.start : isPlaying=" + isPlayingNow());

        acquireWakeLock();

        if (isFullScreenMode()) {
            LogUtils.d("H5VideoPlayer", "doStart requestFullscreen");
            requestFullScreen();
        }
        if (subtitleController != null) {
            subtitleController.setPlay();
        }
        controlView.onPlayStarted();
    }

    public void requestFullScreen() {
        if (!isSystemFullScreen())
            FullScreenManager.getInstance().enterFullScreen(getPlayerId(), playerEnv);
    }

    private void cancelFetchNext() {
        if (fetchNextRunnable != null) {
            messageHandler.removeCallbacks(fetchNextRunnable);
        }
    }

    /**
     * Replaces any queued fetch. The runnable is posted only while playing and only when there is
     * no local lister or the lister has a next file.
     */
    private void startFetchNext() {
        cancelFetchNext();

        boolean canPlay = (localFileLister == null || localFileLister.fetchNextLocalInfo());

        if (canPlay && isPlayingNow()) {
            if (fetchNextRunnable == null)
                fetchNextRunnable = new FetchNextRunnable(this);

            messageHandler.post(fetchNextRunnable);
        }
    }

    /**
     * Percent 1 to 99 marks the page as loading, anything else as loaded, and the bar updates only
     * off 2G/3G. For example, 100 on wifi sets the bar to 100 with state Loaded, while 0 leaves
     * the bar and reports Loaded.
     */
    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        LogUtils.d("H5VideoPlayer", "onBufferingUpdate :" + percent);
        bufferingReceived = true;

        if (wifiTo2g3gPending) {
            if (is3GOr2GMode())
                controlView.makeText(TESResources.getString("video_wifi_to_2g3g_msg"));
            wifiTo2g3gPending = false;
        }

        if (!is3GOr2GMode()
                && (percent > 0 && percent <= 100))
            controlView.setBufferState(percent);

        if (percent > 0 && percent < 100)
            proxy.onNetworkStateChanged(IH5VideoProxy.NetworkState.Loading);
        else
            proxy.onNetworkStateChanged(IH5VideoProxy.NetworkState.Loaded);

        proxy.onBufferingUpdate(percent);
        bufferPercent = percent;
    }

    /**
     * Acts on a prepared player only. An active, non-forced pause keeps downloading except on
     * 2G/3G for a remote source; a forced or inactive pause stops playback and download together
     * and marks the network idle. User pauses and the system player set state 4 and pauseLevel
     * 100. The page, wake lock, timer and UI are updated even without a player.
     */
    private void pauseInternal(boolean forcePause, boolean pausedByUser) {
        LogUtils.d("H5VideoPlayer", "H5VideoPlayer::pause() pausedByUser = " + pausedByUser);

        cancelFetchNext();

        if (null != player && currentState == 2) {
            if (subtitleController != null) {
                subtitleController.setPause();
            }
            if (!forcePause && isActive) {
                pausePlayback();
                if (is3GOr2GMode() && !isLocalSource(videoUrl)) {
                    pauseCacheTask(false);
                }
            } else {
                player.pause_player_and_download();
                proxy.onNetworkStateChanged(IH5VideoProxy.NetworkState.Idle);
            }
            LogUtils.d("H5VideoPlayer", "pause releaseWakeLock,mUserPauseAction:" + pausedByUser);
            if (pausedByUser || playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER) {
                playerState = 4;
                pauseLevel = 100;
            }

            sendStateMessage();

        }
        proxy.onPaused();

        releaseWakeLock();
        cancelTimer();
        controlView.onPlayPaused();
        onFullScreenResume();
    }

    /**
     * Once per video, and only when a cache position came with the info, it pushes the state and
     * pauses the screen controller.
     */
    public void onFullScreenResume() {
        if (!pauseRecorded && isCacheFileReady()) {
            pauseRecorded = true;
            sendStateMessage();
            screenController.onPause();
        }
    }

    /**
     * The system player is always fully released. Other players release fully only when not
     * prepared, so a prepared instance survives for the next surface.
     */
    @Override
    public void onSurfaceDestroyed() {
        playCanceled = false;
        LogUtils.d("H5VideoPlayer", "onSurfaceDestroyed");
        if (playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER) {
            releasePlayer(true);
        } else {
            releasePlayer(currentState != 2);
        }
    }

    /**
     * Decided only while prepared: a data value of mpegts gives M3U8, a live stream M3U8LIVE,
     * anything else MP4. Otherwise the last value is returned.
     */
    public int getVideoType() {
        if (currentState == 2) {
            if ("mpegts".equalsIgnoreCase(player.getData(1))) {
                videoType = IMediaPlayer.VideoType.M3U8.value();
            } else if (player.isLiveStreaming()) {
                videoType = IMediaPlayer.VideoType.M3U8LIVE.value();
            } else {
                videoType = IMediaPlayer.VideoType.MP4.value();
            }
        }
        return videoType;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        super.onSeekComplete(mp);
        if (vipPlayController != null) {
            vipPlayController.onSeekCompleted();
        }

        onFullScreenResume();
        controlView.onSeekEnd();
        try {
            if (subtitleController != null) {
                subtitleController.seekReset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onHaveVideoData(IMediaPlayer mp) {
        controlView.resetBuffering();
        cancelNoDataTimer();
    }

    /**
     * The no-data tip appears 5000 ms later unless onHaveVideoData removes message 133 first.
     */
    @Override
    public void onNoVideoData(IMediaPlayer mp) {
        controlView.updateUIState(playerState);
        controlView.setLocalSource(isLocalSource(videoUrl));
        showNoDataTips(5000);
    }

    public void onTouchEvent(MotionEvent event) {
        proxy.dispatchTouchEvent(event);
    }

    /**
     * For requestType 2, stats are initialised here because onPrepared skips that type.
     */
    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;

        updateBufferSize();
        if (videoView != null) {
            if (requestType == 2) {
                QBZipPluginSessionManager.DecodeType type = QBZipPluginSessionManager.DecodeType.UNKNOW;
                statReport.initStat(this, mp, width, height, type);
                if (!TextUtils.isEmpty(webTitle)) {
                    try {
                        statReport.videoName = webTitle.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        statReport.videoName = webTitle.getBytes();
                    }
                }
                videoView.setVideoSize(width, height);
                LogUtils.d("H5VideoPlayer", "onVideoSizeChanged:" + ",width:" + width + ",height:" + height);
            } else {
                videoView.setVideoSize(width, height);
            }

        }
    }

    /**
     * Only above SDK 14 and in state two; the texture buffer follows the video size.
     */
    public void updateBufferSize() {
        if (isVideoStateTwo() && DeviceFeatures.getSdkVersion() > 14) {
            createSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
        }
    }

    public boolean canAttachToPage() {
        return canAttachVideoToWebView() ? proxy.canPagePlay() : false;
    }

    public boolean isLocalVideo() {
        return !TextUtils.isEmpty(videoUrl) && isLocalSource(videoUrl.trim());
    }

    /**
     * Needs feature bit 1 and a url. Any remote url qualifies; a local file qualifies only when a
     * different, non-empty page url exists.
     */
    public boolean canPlayOffline() {
        if (featureSupport.support(1L)
                && !TextUtils.isEmpty(videoUrl)) {
            return !FileUtils.isLocalFile(videoUrl.trim())
                    || (!TextUtils.equals(videoUrl, webUrl) && !TextUtils.isEmpty(webUrl));
        }

        return false;
    }

    public void stopActive() {
        isActive = false;

        if (videoView != null) {
            videoView.onDeactive();
        }
    }

    /**
     * A page that cannot play itself (proxy type other than 1) is destroyed together with its P2P
     * service. Otherwise the video is paused, forced-paused when neither page nor player is
     * active, dropped to mode 101 from lite or full screen, and released when detached. The host's
     * read page is activated in both cases.
     */
    public void doExitPlay(boolean isOnDetached) {

        LogUtils.d("H5VideoPlayer", "doExitPlay " + proxy.getProxyType());
        if (proxy.getProxyType() != 1 && !proxy.canPagePlay()) {
            destroyInternal();
            destroyPlayerEnv();
        } else {
            dispatchPause(true);
            if (!webPlayingFlag && !isActive) {
                pauseInternal(true, true);
            }

            if (screenController.getScreenMode() == 103
                    || isFullScreenMode()) {
                switchScreen(101);
            }

            if (isOnDetached) {
                releasePlayer(true);
            }
        }
        activeReadPageIfNeed();
    }

    protected void destroyPlayerEnv() {
        com.solletia.player.core.player.NativePlayerWrapper.stopP2pService();
    }

    public void moveTaskToBackground() {
        playerEnv.reqMoveTaskBackground();
    }

    public void activeReadPageIfNeed() {
        VideoManager.getInstance().getVideoHost().activeReadPageIfNeed();
    }

    public View getVideoView() {
        return videoView;
    }

    /**
     * Page-initiated pause. webPlayingFlag is cleared first, so a later onPrepared pauses instead
     * of starting.
     */
    public void pause(boolean pausedByUser) {
        LogUtils.d("H5VideoPlayer", "pause() from proxy");

        if (!isDestroyed) {
            webPlayingFlag = false;
            pauseInternal(false, pausedByUser);
        }
    }

    /**
     * Page-initiated play. Proxy type 2 with no url, or with a forced sniff, resets and sniffs the
     * page. Otherwise a canceled play on 2G/3G, a prefetch page or a non-attachable player in mode
     * 101 only pause the page. A different url resets first, and for env 1 with proxy type 2 the
     * reset-and-play is posted instead. Then a fresh player goes through playVideoInfo, a retrying
     * one through startPlayerWithWonder, and a prepared one starts when its screen can be used.
     */
    public void play(H5VideoInfo info) {
        LogUtils.d("H5VideoPlayer", "important time, play(final H5VideoInfo videoInfo)  play from proxy ");
        if (isDestroyed || info == null)
            return;

        if (startTime == 0L) {
            startTime = SystemClock.elapsedRealtime();
        }

        LogUtils.d("H5VideoPlayer", "play H5VideoInfo url = " + info.mVideoUrl);
        fixContentUrl(info);

        if (proxy.getProxyType() == 2
                && (TextUtils.isEmpty(info.mVideoUrl) || info.mIsForceSniff)) {
            if (!TextUtils.isEmpty(info.mWebUrl)) {
                resetState();
                this.videoInfo = info;
                sniffAndPlay(info.mWebUrl, screenController.getScreenMode() == 0 ? getDefaultScreenMode() : screenController.getScreenMode());
            }
        } else {
            webPlayingFlag = true;

            if (playCanceled && is3GOr2GMode()) {
                LogUtils.d("H5VideoPlayer", "XXX,play from proxy, 3G return");
                dispatchPause(false);
                return;
            }

            LogUtils.d("H5VideoPlayer", "XXX,play from proxy,mPlayerState:" + playerState);
            if (proxy.isInPrefetchPage()) {
                LogUtils.d("H5VideoPlayer", "mCurProxy.isInPrefetchPage(), dispatchPause");
                dispatchPause(false);
            } else {
                if (info != null
                        && !canAttachVideoToWebView() && ((screenController.getScreenMode() != 0) ? (screenController.getScreenMode() == 101) : info.mScreenMode == 101)) {
                    LogUtils.d("H5VideoPlayer", "play, dispatchPause");
                    dispatchPause(false);
                } else {

                    if (this.videoInfo != null
                            && !TextUtils.isEmpty(info.mVideoUrl)
                            && !TextUtils.equals(info.mVideoUrl,
                                    this.videoInfo.mVideoUrl)) {
                        if (playerEnv.getPlayerEnvType() == 1
                                && proxy.getProxyType() == 2) {
                            hideView();
                            pendingPlay = true;
                            LogUtils.d("H5VideoPlayer", "post reset to play new videoUrl");
                            messageHandler.post(new ResetAndPlayRunnable(
                                    this, info));
                            return;
                        } else {
                            LogUtils.d("H5VideoPlayer", "reset to play new videoUrl");
                            resetState();
                        }
                    }
                    // Proxy type 1 may play only after a click or autoplay (forceState 2); without
                    // one it waits for a click.
                    if (proxy.getProxyType() == 1) {
                        if (!info.mHasClicked && !info.mAutoPlayVideo)
                            waitForClick = true;
                        else
                            forceState = 2;
                    }

                    if (info.mAutoPlayVideo) {
                        info.mScreenMode = getDefaultScreenMode();
                    }
                    // A fresh play needs no pending play and a state other than 3, 4 and 6; a
                    // paused, showing or completed player goes to the else branch instead.
                    if (!pendingPlay && !isActiveState()) {
                        LogUtils.d("H5VideoPlayer", "play new videoUrl");
                        playVideoInfo(info);
                    } else {
                        if (shouldRetry) {
                            LogUtils.d("H5VideoPlayer", "mShouldRetry play");
                            startPlayerWithWonder();
                        } else if (currentState == 2) {
                            LogUtils.d("H5VideoPlayer", "STATE_PREPARED play");

                            if (proxy.isRenderRelease()
                                    && screenController.getScreenMode() == 101) {
                                LogUtils.d("H5VideoPlayer", "mCurProxy.isRenderRelease(), dispatchPause");
                                dispatchPause(false);
                            } else if (isLiteWindow() || screenController.isReady() || proxy.getContext() == playerEnv.getContext()) {
                                if (!canAttachToPage()
                                        && screenController.getScreenMode() == 101
                                        && isProxyPlayable()) {
                                    switchScreen(getDefaultScreenMode());
                                }
                                resetRetryCount();
                                if (!isAlertShowing()) {
                                    startIfReady();
                                }
                                if (isMainStateForeground() && isFullScreenMode() && isOneKeyEnv()) {
                                    moveTaskToForeground();
                                }
                            } else {
                                dispatchPause(false);
                            }
                        }
                    }

                }

            }
        }
    }

    public void fixContentUrl(H5VideoInfo info) {
        if (info != null && !TextUtils.isEmpty(info.mVideoUrl)
                && info.mVideoUrl.startsWith("content:")) {
            info.mVideoUrl = resolveContentPath(info.mVideoUrl);
        }
    }

    /**
     * A hardware-accelerated page in screen mode 101.
     */
    @Override
    public boolean isVideoStateTwo() {
        return isHardwareAccelerated() && getScreenMode() == 101;
    }

    @Override
    public boolean isHardwareAccelerated() {
        return hardwareAccelerated;
    }

    /**
     * Shares the instance lock with playInternal. A cache made under another directory is moved to
     * the host's cache directory first. The screen mode is forced to 101 when the proxy may not
     * play, and the hardware flag comes from the extras. pendingPlay is set and the
     * download-database lookup for the url starts in the background.
     */
    public synchronized void playVideoInfo(H5VideoInfo info) {
        LogUtils.d("H5VideoPlayer", "XXX,playVideoInfo:" + pendingPlay);
        if (info == null || info.mVideoUrl == null || pendingPlay) {
            LogUtils.d("H5VideoPlayer", "playVideoInfo return");
            return;
        }

        String cacheDir = VideoManager.getInstance().getVideoHost().getVideoCacheDir();
        if (info.mCacheFilePos != -1L && !TextUtils.isEmpty(info.mVideoCachePath) && !info.mVideoCachePath.equals(cacheDir)) {
            IWonderCacheTaskMgr mgr = VideoManager.getInstance().getWonderCacheMgr();
            mgr.transferCache(info.mVideoUrl, info.mVideoCachePath, cacheDir, info.mCacheFilePos);
        }

        this.videoInfo = info;
        int mode = this.videoInfo.mScreenMode;
        if (!isProxyPlayable()) {
            mode = 101;
        }

        hardwareAccelerated = this.videoInfo.mExtraData.getBoolean("isHardwareAccelerated");
        if (!proxy.isInPrefetchPage()) {
            switchScreen(mode);
        }
        pendingPlay = true;

        hasLocalSource = false;
        new CachedMediaFileThread(messageHandler, this.videoInfo.mVideoUrl).start();

    }

    /**
     * Queries the _data column. On any exception or an empty result the content url comes back
     * unchanged, and the cursor is closed in all cases.
     */
    public String resolveContentPath(String path) {
        Cursor cursor = null;
        try {
            String[] projection = { "_data" };
            Uri uri = Uri.parse(path);
            cursor = VideoManager.getInstance().getApplicationContext()
                    .getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String videoPath = cursor.getString(cursor.getColumnIndex("_data"));
                if (!TextUtils.isEmpty(videoPath)) {
                    path = videoPath;
                }
            }
            return path;
        } catch (Exception e) {
            return path;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void stopPlay(boolean releaseTarget) {
        LogUtils.d("H5VideoPlayer", "stopPlay:" + releaseTarget);
        if (preloadUrl != null) {
            VideoManager.getInstance().getWonderCacheMgr()
                    .stopPreloadVideo(preloadUrl);
            preloadUrl = null;
        }
        if (videoView != null)
            videoView.onStopPlay();
        releasePlayer(releaseTarget);
    }

    /**
     * A positive mPostion is the start point and sets proxySeeked; 0 or less, or null info, gives
     * -1. For example 15000 stays 15000 and 0 becomes -1.
     */
    public int resolvePosition(H5VideoInfo info) {
        int pos = 0;
        if (info != null) {
            pos = info.mPostion;
        }

        if (pos > 0) {
            proxySeeked = true;
        } else {
            pos = -1;
        }
        return pos;
    }

    @Override
    public int getScreenMode() {
        return screenController.getScreenMode();
    }

    /**
     * Type 3 is destroyed. Type 1 hands over to the service player in a lite window, asks the host
     * to switch proxy when the screen controller is ready, and is destroyed otherwise. A preload
     * is rolled back when no WonderPlayer took it over.
     */
    public void unmountProxy() {

        LogUtils.d("H5VideoPlayer", "unmountProxy");
        if (!TextUtils.isEmpty(preloadUrl) && getWonderPlayer(player) == null) {
            VideoManager.getInstance().getWonderCacheMgr().rollbackPreDownload(preloadUrl);
        }

        if (proxy.getProxyType() == 3) {
            destroyInternal();
        }

        if (proxy.getProxyType() == 1) {
            if (isLiteWindow()) {
                switchToServicePlayer();
            } else if (screenController.isReady()) {
                switchProxyIfNeed();
            } else {
                destroyInternal();
            }
        }
    }

    protected void switchProxyIfNeed() {
        VideoManager.getInstance().getVideoHost().reqSwitchProxy(this, videoInfo);
    }

    public boolean canAttachVideoToWebView() {
        return VideoManager.getInstance().getVideoHost().isCanAttachVideoToWebView(proxy);
    }

    /**
     * Ignored after destroy, for a negative position or without a player.
     */
    public void seek(int pos) {

        LogUtils.d("H5VideoPlayer", "H5VideoPlayer::seek(): mCurrentState=" + currentState
                + " ,pos=" + pos);
        if (isDestroyed || pos < 0 || player == null)
            return;
        if (currentState == 2) {
            // A seek on 2G/3G while paused, with a non-zero retry count, confirmNeeded false and
            // seekPending set, resumes caching and clears the retry count.
            if (is3GOr2GMode()
                    && !isLocalSource(videoUrl) && retryCount != 0
                    && !confirmNeeded
                    && seekPending
                    && !isPlayingNow()) {
                resumeCacheTask(false);
                resetRetryCount();
            }
            if (displayBound) {
                player.seekTo(pos);
            }

            if (seekPending) {
                seekPending = false;
                if (!isPlayingNow()) {
                    dispatchPlayOrResume();
                    if (proxy.getProxyType() == 1) {
                        LogUtils.d("H5VideoPlayer", "seek seekTo pos=" + pos);
                        seekToPosition(pos, false);
                    }

                }
            }
        } else {
            // The player is not prepared yet, so onPrepared applies this position.
            seekTimeMs = pos;
        }
    }

    public boolean isActiveState() {
        return playerState == 3 || playerState == 6 || playerState == 4;
    }

    /**
     * Needs feature bit 256, no system full screen and not the listed device. Lite window and env
     * 5 also need the host version check.
     */
    public boolean isSoftwareDecodeMode() {
        if (featureSupport.support(256L)
                && !isSystemFullScreen() && !DeviceFeatures.isSmartisan()) {
            if (isLiteWindow() || playerEnv.getPlayerEnvType() == 5) {
                return DeviceModel.isHostVersionSupported(VideoManager.getInstance().getApplicationContext());
            }

            return true;
        }

        return false;
    }

    public boolean isPlayingAndPrepared() {
        return isSoftwareDecodeMode() && isActiveState();
    }

    @Override
    public void onTaskCreated(DownloadTaskInfo taskInfo) {
    }

    @Override
    public void onTaskStarted(DownloadTaskInfo taskInfo) {
        controlView.onDownloadTaskUpdate(taskInfo);
    }

    @Override
    public void onTaskProgress(DownloadTaskInfo taskInfo) {
        if (player != null) {
            controlView.onDownloadTaskUpdate(taskInfo);
        }
    }

    /**
     * Only the task for the current video updates the controls.
     */
    @Override
    public void onTaskCompleted(DownloadTaskInfo taskInfo) {
        if (taskInfo != null && TextUtils.equals(taskInfo.getTaskUrl(), videoUrl)) {
            controlView.onDownloadTaskUpdate(taskInfo);
        }
    }

    @Override
    public void onTaskFailed(DownloadTaskInfo taskInfo) {
        controlView.onDownloadTaskUpdate(taskInfo);
    }

    @Override
    public void onTaskExtEvent(DownloadTaskInfo taskInfo) {

    }

    /**
     * The player type follows the surface update. A hardware decode keeps its error code, and the
     * stats errorCode keeps its units digit with 1 in the tens: 3 becomes 13, 25 becomes 15.
     */
    @Override
    public void onUpdateSurface(IMediaPlayer.PlayerType type, QBZipPluginSessionManager.DecodeType decodeType, int errorCode) {
        playerType = type;
        controlView.resetState();
        if (null != videoView) {
            setDecodeType(decodeType, true);
        }
        if (QBZipPluginSessionManager.DecodeType.HARDWARE == decodeType) {
            hardwareDecodeError = errorCode;
            statReport.errorCode = statReport.errorCode % 10 + 10;
        }

        statReport.readPlayerInfo(player, decodeType);

    }


    /**
     * Below SDK 14, and outside mode 103, the player is told to pause when sent to the back.
     * activityState becomes 4 whether or not the context matched.
     */
    public void onActivityPause(Activity activity) {
        LogUtils.d("H5VideoPlayer", "onActivityPause");
        if (isContextAttachable(activity)) {
            if (player != null
                    && screenController.getScreenMode() != 103
                    && DeviceFeatures.getSdkVersion() < 14) {
                player.set_pause_when_back();
            }
            onActivityPauseAction();
        }
        activityState = 4;
    }

    public void onCallRingPause() {
        LogUtils.d("H5VideoPlayer", "onCallRingPause");
        pausePlayback();
        dispatchPause(true);
    }

    /**
     * Screen mode 103 keeps playing.
     */
    public void onActivityPauseAction() {
        if (displayBound && currentState == 2 && screenController.getScreenMode() != 103) {
            pauseOnScreenOff();
        }
    }

    /**
     * Raises pauseLevel to at least 1, which resumePlayIfNeed can undo, and leaves a stronger
     * pause as it is.
     */
    private void pauseOnScreenOff() {
        if (pauseLevel < 1) {
            pauseLevel = 1;
        }
        dispatchPause(false);
    }

    /**
     * activityState 3 is what onSurfaceCreated checks before resuming.
     */
    public void onActivityResume(Context context, boolean fgProcess) {
        LogUtils.d("H5VideoPlayer", "onActivityResume");
        activityState = 3;
        if (context != null) {
            boolean flag = featureSupport.support(128L) && fgProcess;
            if (screenController.getScreenMode() == 103 && flag) {
                screenController.switchScreen(getDefaultScreenMode(), true);
            } else if (screenController.isSwitchPending()) {
                screenController.switchScreen(getDefaultScreenMode(), true);
                screenController.setHoldFlag(true);
            }

            if (pendingConfirmAlert) {
                showPlayConfirm();
            }
        }
        messageHandler.postDelayed(new ResumeCheckRunnable(this), 500L);

        if (isContextAttachable(context == null ? playerEnv.getContext() : context)
                || screenController.getScreenMode() == 103 || isLiteWindow()) {
            resumePlayIfNeed();
        }

        if (isFullScreenMode()) {
            playerEnv.resumePlayerRotateStatus();
        }
    }

    /**
     * Asked only for remote sources on 2G/3G with feature bit 1024, while the confirm is still
     * owed.
     */
    private boolean needsPlayConfirm() {
        return is3GOr2GMode()
                && confirmNeeded && !isLocalSource(videoUrl)
                && isCanPlayFullFeature();
    }

    /**
     * For proxy type 1 with no ready screen, only the proxy's own context attaches; with a ready
     * screen the screen controller decides; every other case is false.
     */
    boolean isContextAttachable(Context context) {
        if (proxy.getProxyType() == 1
                && !screenController.isReady()) {
            if (proxy.getContext() != context) {
                return false;
            }
        } else if (screenController.isReady()) {
            return canAttach(context);
        } else {
            return false;
        }

        return true;
    }

    public void resumePlayIfNeed() {
        if (displayBound && currentState == 2 && pauseLevel <= 1) {
            dispatchPlayOrResume();
        }
    }

    public boolean isVideoPlaying() {
        return isPlayingNow();
    }

    /**
     * Keeps the current position for the next prepare. The system player type stops and marks a
     * retry, WONDER_PLAYER only releases, and -1 just sets currentState to 0.
     */
    @Override
    public void releaseVideo(int type, boolean clearTargetState) {
        seekTimeMs = getCurrentPosition();
        LogUtils.d("H5VideoPlayer", "mSaveSeekTime = " + seekTimeMs);

        if (IMediaPlayer.PlayerType.SYSTEM_PLAYER.value() == type) {
            stopPlay(clearTargetState);
            shouldRetry = true;
        } else if (IMediaPlayer.PlayerType.WONDER_PLAYER.value() == type) {
            releasePlayer(clearTargetState);
        } else if (-1 == type) {
            currentState = 0;
        }
    }

    /**
     * Returns false in every case.
     */
    public boolean renderRelease() {
        if (isDestroyed) {
        }

        return false;
    }

    /**
     * Acts only while a view exists. Event 28 starts the stats and marks QVOD decoding; -100021 is
     * handled as an error and stops the P2P service.
     */
    @Override
    public void onP2PEvent(int eventId, int progress) {
        LogUtils.d("H5VideoPlayer", "onP2PEvent,eventid:" + eventId);
        if (null != videoView) {
            if (28 == eventId) {
                reportStart();
                setDecodeType(QBZipPluginSessionManager.DecodeType.QVOD, true);
            } else if (-100021 == eventId) {
                releaseWhenError(eventId);
                destroyPlayerEnv();
            }
        }
    }

    public IMediaPlayer.PlayerType getPlayerType() {
        return (player == null) ? IMediaPlayer.PlayerType.UNKNOW
                : player.getPlayerType();
    }

    /**
     * Read as (activityState 4 and retryCount 6) or retryCount 0; either sets retryCount to 5. For
     * example, retryCount 0 becomes 5 and retryCount 2 stays 2.
     */
    public void onScreenOff() {
        LogUtils.d("H5VideoPlayer", "onScreenOff");
        if (activityState == 4 && retryCount == 6 || retryCount == 0) {
            retryCount = 5;
        }
        screenController.onPause();
        if (displayBound && currentState == 2) {
            pauseOnScreenOff();
        }
    }

    /**
     * Resumes only when the main state is 1.
     */
    public void onScreenOn() {
        LogUtils.d("H5VideoPlayer", "onScreenOn");
        if (playerEnv.getMainState() == 1) {
            resumePlayIfNeed();
        }
    }

    public void showToastIfNeeded(String msg) {
        if (isActive) {
            controlView.makeText(msg);
        }
    }

    public void onBackPressed() {
        if (!isDestroyed) {
            doExitPlay(false);
            if (!playerEnv.handleBackPress()) {
                exitFullScreen();
            }
        }
    }

    /**
     * The screen controller reports whether it actually hid.
     */
    protected void exitFullScreen() {
        // moveTaskToBackground runs only when the screen controller actually hid.
        if (screenController.onHide()) {
            moveTaskToBackground();
            screenController.setHoldFlag(false);
        }
    }

    /**
     * The view is told only on the change from inactive to active; message 130 is posted on every
     * call.
     */
    public void setActive() {
        boolean wasActive = isActive;
        isActive = true;
        if (videoView != null && !wasActive) {
            videoView.onActive();
        }
        messageHandler.sendEmptyMessage(130);
    }

    public void reqRefresh() {
        screenController.onShow();
    }

    /**
     * The extras are written first so that getScreenModeFromEpisode can read them back when the
     * episode plays. Proxy type 1 saves the play time and lets the host switch; the other types
     * hide the view and post the switch.
     */
    @Override
    public void switchEpisode(H5VideoEpisodeInfo episode, boolean seekTo) {
        fillEpisodeExtras(episode, seekTo);

        if (proxy.getProxyType() == 1) {
            episodeController.saveLastPlayTimeIfNeed();
            VideoManager.getInstance().getVideoHost().switchMttProxy(episode);
        } else {
            hideView();
            messageHandler.post(new SwitchEpisodeRunnable(this, episode));
        }
    }

    /**
     * Hides the video only when there is no root view, that is, no Activity.
     */
    public void hideView() {
        if (videoView != null && getRootView() == null)
            videoView.hideVideo();
    }

    /**
     * Writes sniffId, hasProxy, screenMode (the default when it is 0) and frameMode, the keys that
     * getScreenModeFromEpisode reads back.
     */
    protected void fillEpisodeExtras(H5VideoEpisodeInfo episode, boolean seekTo) {
        int lastPlayed = episode.mPlayedTime;
        if (seekTo && lastPlayed > 0)
            episode.mPlayedTime = lastPlayed;

        if (episode.mExtraData == null)
            episode.mExtraData = new Bundle();

        episode.mExtraData.putInt("sniffId", sniffVideoId);
        episode.mExtraData.putInt("hasProxy", statReport.proxyFlag);
        episode.mExtraData.putInt("screenMode", screenController.getScreenMode() == 0 ? getDefaultScreenMode() : screenController.getScreenMode());
        episode.mExtraData.putInt("frameMode", frameMode);
    }

    /**
     * A missing episode or page url shows an error and posts surface event 206. Drama types 1 and
     * 2 need sniffing, unless a visit within 12 hours at the same clarity lets the stored url play
     * directly with useCachedSource. A task flagged 262144 in the download database replaces the
     * url and skips sniffing.
     */
    public void playEpisode(H5VideoEpisodeInfo episode) {
        if (episode == null || TextUtils.isEmpty(episode.mWebUrl)) {
            LogUtils.d("H5VideoPlayer", "playEpisode null return!");
            controlView.makeText(TESResources.getString("video_error_adress"));
            onSurfaceEvent(206, 0);
            return;
        }

        int controllerMode = getScreenModeFromEpisode(episode);

        videoInfo = VideoManager.initH5VideoFromEpisodeInfo(episode, null);

        episodeController.setEpisode(episode);

        String playUrl = episode.mWebUrl;

        boolean sniff = (episode.mDramaType == 1
                || episode.mDramaType == 2);
        H5VideoVisitInfo visitInfo = VideoManager.getInstance().getH5VideoDataManager()
                .getVideoVisitInfo(episode.mVideoId);
        if (visitInfo != null) {
            hdClarity = visitInfo.mDramaHD;
            if (sniff && !TextUtils.isEmpty(episode.mVideoUrl)) {
                int index = 0;
                // For mVideoUrl clarity2abc the index is 2; when reused, the url becomes abc by
                // dropping the prefix and its digit. StringUtils.parseInt gets 0 as its fallback.
                final boolean hasClarity = episode.mVideoUrl.startsWith("clarity");
                if (hasClarity) {
                    int start = "clarity".length();
                    CharSequence clarity = episode.mVideoUrl.subSequence(start, start + 1);
                    if (clarity != null) {
                        index = StringUtils.parseInt(clarity.toString(), 0);
                    }
                }

                LogUtils.d("H5VideoPlayer", "mCurrentHDClarity = " + hdClarity + ",clarityOfVideoUrl = " + index);

                // a visit within the last 12 hours at the same clarity plays the cached url directly
                long time = System.currentTimeMillis() - visitInfo.mVisitTime;
                if (time < 43200000L && hdClarity == index) {
                    if (hasClarity) {
                        episode.mVideoUrl = episode.mVideoUrl.substring(1 + "clarity".length());
                    }
                    useCachedSource = true;
                    sniff = false;
                }
            }
        }
        if (!sniff) {
            playUrl = episode.mVideoUrl;
        }
        boolean needSniff = false;

        DownloadTaskInfo taskInfo;
        if (episode.mTaskId > 0
                && (taskInfo = DownloadServiceProxy.getInstance(VideoManager.getInstance()
                        .getApplicationContext()).getTaskFromDatabase(episode.mTaskId)) != null
                && taskInfo.hasFlag(262144) && taskInfo.getTaskUrl() != null) {
            playUrl = taskInfo.getTaskUrl();
        } else {
            needSniff = sniff;
        }

        if (!needSniff) {
            playSniffedUrl(playUrl, null, controllerMode);
        } else {
            sniffAndPlay(playUrl, controllerMode);
        }

        acquireWakeLock();
    }

    @Override
    public int getVideoCount() {
        return hdClarity;
    }

    /**
     * Restores the per-episode settings saved by fillEpisodeExtras, ignoring frame modes outside 1
     * to 4. A missing or 0 screen mode (Bundle.getInt gives 0 for a missing key) returns the
     * default: 102 for proxy type 1, else 105.
     */
    private int getScreenModeFromEpisode(H5VideoEpisodeInfo episode) {
        int controllerMode = 0;
        if (episode != null && episode.mExtraData != null) {
            controllerMode = episode.mExtraData.getInt("screenMode");
            sniffVideoId = episode.mExtraData.getInt("sniffId");
            statReport.proxyFlag = episode.mExtraData.getInt("hasProxy");
            switchHdFlag = episode.mExtraData.getBoolean("switchHD");

            int newFrameMode = episode.mExtraData.getInt("frameMode");
            if (newFrameMode >= 1 && newFrameMode <= 4) {
                frameMode = newFrameMode;
            }

            if (frameMode == 0)
                frameMode = 2;
            if (videoView != null)
                videoView.initFrameMode(frameMode);
        }
        return controllerMode == 0 ? getDefaultScreenMode() : controllerMode;
    }

    /**
     * Proxy type 1 lets the host play; the other types hide the view and post the live play.
     */
    public void playLive(H5VideoInfo info) {
        if (proxy.getProxyType() == 1) {
            VideoManager.getInstance().getVideoHost().play(info);
        } else {
            livePlay = true;

            hideView();
            messageHandler.post(new PlayLiveRunnable(this, info));

        }
    }

    /**
     * Turns off the cached source, switches the screen, posts 113 and then 114 after 200 ms, and
     * starts a host sniff whose observer in mode 0 plays the result.
     */
    public void sniffAndPlay(String url, int screenMode) {
        useCachedSource = false;
        switchScreen(screenMode);
        messageHandler.obtainMessage(113).sendToTarget();
        messageHandler.sendEmptyMessageDelayed(114, 200L);
        VideoManager.getInstance().getVideoHost().sniffHtml5Video(url, hdClarity,
                new SnifferObserver());
    }

    public H5VideoEpisodeInfo getEpisodeInfo() {
        return episodeController.getEpisodeInfo();
    }

    /**
     * Needs feature bit 8 and an episode that reports episodes.
     */
    public boolean hasEpisodes() {
        if (featureSupport.support(8L)) {
            H5VideoEpisodeInfo info = getEpisodeInfo();
            if (info != null && info.hasEpisodes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same test as hasEpisodes.
     */
    public boolean hasEpisodesAgain() {
        if (featureSupport.support(8L)) {
            H5VideoEpisodeInfo info = getEpisodeInfo();
            if (info != null && info.hasEpisodes()) {
                return true;
            }
        }
        return false;
    }

    public String getSourceName() {
        updateTitle();
        return sourceName;
    }

    @Override
    public String getTitle() {
        updateTitle();
        return webTitle;
    }

    /**
     * Does nothing without videoUrl; a local file uses its file name. Without episode info the
     * title is the QVOD name, the live channel title, the page title, the host of the page or
     * video url, then a no-title string. With episode info it is the live title, the episode title
     * (returning early with its source), the drama name plus episode number, the page title, then
     * no-title. Titles are cut to 50 characters.
     */
    @Override
    public void updateTitle() {
        if (videoUrl != null) {
            if (FileUtils.isLocalFile(videoUrl)) {
                webTitle = FileUtils.getFileName(videoUrl);
                sourceName = TESResources.getString("video_from_local");
            } else {
                String localTitle;
                if (videoInfo != null) {
                    localTitle = videoInfo.mWebTitle;
                } else {
                    localTitle = "";
                }
                H5VideoEpisodeInfo episodeInfo = episodeController.getEpisodeInfo();
                if (episodeInfo == null) {
                    if (isQvodPlayer()) {
                        webTitle = StringUtils.getQvodVideoName(videoUrl);
                        sourceName = (videoUrl.startsWith("qvod://")) ? TESResources
                                .getString("video_from_qvod") : TESResources.getString("video_from_bdhd");
                        if (TextUtils.isEmpty(webTitle))
                            webTitle = localTitle;
                    } else if (classifyId != -1 && liveId.longValue() != -1L) {
                        webTitle = LiveChannelManager.getInstance().getChannelTitle(classifyId, liveId);
                    } else if (!TextUtils.isEmpty(localTitle)) {
                        webTitle = localTitle;
                    } else {
                        if (!TextUtils.isEmpty(webUrl)) {
                            webTitle = UrlUtils.getHost(webUrl);
                        } else if (!TextUtils.isEmpty(videoUrl)) {
                            webTitle = UrlUtils.getHost(videoUrl);
                        }
                        if (TextUtils.isEmpty(webTitle)) {
                            webTitle = TESResources.getString("video_no_title");
                        }
                    }
                    if (!TextUtils.isEmpty(webTitle) && webTitle.length() > 50)
                        webTitle = webTitle.substring(0, 50);
                    updateSource();
                } else {
                    if (classifyId != -1 && liveId.longValue() != -1L) {
                        webTitle = LiveChannelManager.getInstance().getChannelTitle(classifyId, liveId);
                    } else {
                        if (!TextUtils.isEmpty(episodeInfo.mTitle)) {
                            webTitle = episodeInfo.mTitle;
                            sourceName = episodeInfo.mVideoFrom;
                            updateSource();
                            return;
                        } else if (!TextUtils.isEmpty(episodeInfo.mDramaName)) {
                            if (episodeInfo.hasEpisodes()) {
                                webTitle = episodeInfo.mDramaName
                                        + " "
                                        + TESResources.getString("video_title_episode_no_prefix")
                                        + episodeInfo.mSubId
                                        + TESResources.getString("video_title_episode_no_surfix");
                            } else {
                                webTitle = episodeInfo.mDramaName;
                            }
                            sourceName = episodeInfo.mVideoFrom;
                        } else if (!TextUtils.isEmpty(localTitle)) {
                            webTitle = localTitle;
                        } else {
                            webTitle = TESResources.getString("video_no_title");
                        }
                    }
                    if (!TextUtils.isEmpty(webTitle) && webTitle.length() > 50)
                        webTitle = webTitle.substring(0, 50);
                    updateSource();
                }
            }
        }
    }

    public void updateSource() {
        LogUtils.d("H5VideoPlayer", "getVideoFromByWebUrl mWebUrl = " + webUrl);
        if (TextUtils.isEmpty(sourceName)) {
            if (!TextUtils.isEmpty(webUrl) && !webUrl.startsWith("qb://home")) {
                sourceName = UrlUtils.getHost(webUrl);
                String siteName = getSiteName(sourceName);
                if (!TextUtils.isEmpty(siteName))
                    sourceName = siteName;
            } else {
                sourceName = TESResources.getString("video_unknown");
            }
        }
    }

    /**
     * Only proxy type 2 acts. It copies the current info (or makes a new one) with the url, user
     * agent and screen mode, hands it to the proxy and plays it. An empty url does nothing.
     */
    void playSniffedUrl(String url, String ua, int screenMode) {
        H5VideoInfo info = null;
        if (!TextUtils.isEmpty(url)) {
            redirectUrl = null;
            LogUtils.d("H5VideoPlayer",
                    "hasNewData mVideoUrl= "
                            + url);
            if (proxy.getProxyType() == 2) {
                if (videoInfo != null) {
                    info = H5VideoInfo.copy(videoInfo);
                } else {
                    info = new H5VideoInfo();
                }

                info.mScreenMode = screenMode;
                info.mVideoUrl = url;
                info.mUA = ua;
                proxy.setVideoInfo(info);
                play(info);
            }
        }
    }



    public void onScreenModeChange(int to) {
        if (isFullScreenMode()) {
            playerEnv.resumePlayerRotateStatus();
        }
        screenController.onReset();
        controlView.updateUIState(playerState);
    }

    /**
     * toString() serves as the id passed to the full-screen manager.
     */
    public String getPlayerId() {
        return this.toString();
    }

    /**
     * Reads the download database off the main thread. A task with status 3 for the exact url,
     * whose file exists and is non-empty, gives folder + / + name; every other case gives null.
     * The answer goes to the front of the handler's queue as message 217.
     */
    private static class CachedMediaFileThread extends Thread {
        Handler handler;
        String url;

        public CachedMediaFileThread(Handler handler, String url) {
            super("H5VideoPlayer:getCachedMediaFile");
            this.handler = handler;
            this.url = url;
        }

        @Override
        public void run() {
            String filePath = null;
            Message msg = handler.obtainMessage(217);
            DownloadTaskInfo task = DownloadServiceProxy.getInstance(VideoManager.getInstance()
                    .getApplicationContext()).getTaskFromDatabase(url);
            if (task != null && url.equals(task.getTaskUrl())
                    && task.getStatus() == 3) {
                String pathName = task.getFileFolderPath();
                String fileName = task.getFileName();
                File file = new File(pathName, fileName);
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    filePath = pathName + "/" + fileName;
                }
            }
            msg.obj = filePath;
            handler.sendMessageAtFrontOfQueue(msg);
        }

    }

    /**
     * Builds the player. A local override url is played with the buffer counted as full, otherwise
     * videoUrl is used; after prepare the state is 2. If initPlayer fails, message 216 is posted
     * instead.
     */
    void startPlayerFromPlay() {
        retryCount = 0;
        resolveStartTime();
        if (initPlayer()) {
            QBZipPluginSessionManager.DecodeType type = QBZipPluginSessionManager.DecodeType.UNKNOW;
            if (player instanceof MediaPlayerImpl)
                type = ((MediaPlayerImpl) player).getDecodeType();
            statReport.readPlayerInfo(player, type);
            String url = playInternalUrl;
            playInternalUrl = null;

            if (url == null) {
                url = videoUrl;
            } else {
                bufferPercent = 100;
            }
            setVideoUri(url);
            prepareAndDisplay();
            playerState = 2;
        } else {
            Message msg = messageHandler.obtainMessage(216);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Only without a saved position. The episode's last played time is used, but 0 when
     * isNewUrlInPageElement is true.
     */
    private void resolveStartTime() {
        if (seekTimeMs <= 0) {
            H5VideoEpisodeInfo episodeInfo = episodeController.getEpisodeInfo();
            if (episodeInfo != null) {
                if (isNewUrlInPageElement()) {
                    seekTimeMs = 0;
                } else {
                    seekTimeMs = episodeInfo.mPlayedTime;
                }
            }
            LogUtils.d("H5VideoPlayer", "getLastPlayTime " + seekTimeMs);
        }
    }

    /**
     * After a canceled confirm, the confirm is owed again, playCanceled stops plays on 2G/3G in
     * play(), and the page waits for a click.
     */
    void resetSessionFlags() {
        confirmNeeded = true;
        playCanceled = true;
        pauseWebCore();
    }

    /**
     * Message 124 carries playerState in arg1.
     */
    @Override
    public void sendStateMessage() {
        messageHandler.sendMessage(Message.obtain(messageHandler, 124, playerState, -1));
    }

    public void onOrientationChange(int orientation) {
        controlView.onOrientationChanged(orientation);
    }

    /**
     * Acts only while active. A confirm that has not expired plays at once; otherwise dialog type
     * 3 is shown, or deferred to onActivityResume when there is no Activity.
     */
    private void showPlayConfirm() {
        if (isActive) {
            if (alertController != null)
                alertController.dismiss();

            if (!VideoManager.getInstance().is2g3gConfirmExpired()) {
                confirmAndPlay();
            } else if (alertController != null) {
                Activity host = getActivity();
                if (host != null) {
                    pendingConfirmAlert = false;
                    alertController.showConfirmDlg(3, "", host);
                } else {
                    pendingConfirmAlert = true;
                }
            }
        }
    }

    /**
     * Skips when dialog type 2 is already showing. A confirm that has not expired continues
     * playing as onContinuePlay would; otherwise dialog type 2 is shown.
     */
    private void showConfirmOn2g3g() {
        if (alertController != null && alertController.isShowing(2)) {
            return;
        }
        if (!VideoManager.getInstance().is2g3gConfirmExpired()) {
            confirmNeeded = false;
            resumeCacheTask(true);
            resetRetryCount();
            dispatchPlayOrResume();
        } else if (alertController != null) {
            alertController.showConfirmDlg(2, "", getActivity());
        }
    }


    /**
     * plugSize 3145728 gives 3.0 and 0 or less gives 1.63; a QVOD_PLAYER passes an empty size.
     */
    void showDownloadConfirm(String msg) {
        String size = "";
        if (!isQvodPlayer()) {
            int plugSize = VideoSessionManager.getInstance(applicationContext).getPluginSize(1);
            // size in MB, with a fallback when the plugin size is unknown
            size = "" + ((plugSize > 0) ? plugSize / 1048576.0 : 1.63);
        }

        if (alertController != null) {
            alertController.showConfirmDlg(1, size, getActivity());
        }
    }

    public boolean isQvodPlayer() {
        return playerType == IMediaPlayer.PlayerType.QVOD_PLAYER;
    }

    /**
     * Moves between codes: wifi from 0 gives 4; then 2G/3G from 4 gives 1; back on wifi from 1
     * gives 2; another mobile update from 1 gives 3. Losing the network gives 5 after wifi codes,
     * 6 after mobile codes, else 0. A connected state that is neither 2G/3G nor wifi leaves the
     * code unchanged.
     */
    private void updateNetType() {
        LogUtils.d("H5VideoPlayer", "mNetType before set: " + networkType);
        if (is3GOr2GMode()) {
            if (networkType != 4 && networkType != 5 && networkType != 2) {
                networkType = 3;
            } else {
                networkType = 1;
            }
        } else if (Apn.isWifiMode()) {
            if (networkType != 3 && networkType != 6 && networkType != 1) {
                networkType = 4;
            } else {
                networkType = 2;
            }
        } else if (!Apn.isNetworkConnected()) {
            if (networkType != 4 && networkType != 2 && networkType != 5) {
                if (networkType != 3 && networkType != 1) {
                    networkType = 0;
                } else {
                    networkType = 6;
                }
            } else {
                networkType = 5;
            }
        }

        LogUtils.d("H5VideoPlayer", "mNetType after set: " + networkType + ", mIsActie = " + isActive);
    }

    public void refreshCtrl() {
        messageHandler.post(new RefreshCtrlRunnable(this));
    }

    public boolean isNotPrepared() {
        return currentState < 2;
    }

    /**
     * The back list is checked once; later calls reuse the stored answer, and an unknown state
     * means no sniff.
     */
    public boolean shouldSniffAgain() {
        boolean sniff = true;
        switch (sniffState) {
            case 0:
                boolean inBacklist = isInBackList(webUrl);
                sniffState = inBacklist ? (byte) 1 : (byte) 2;
                if (inBacklist) {
                    sniff = false;
                }
                break;
            case 1:
                sniff = false;
                break;
            case 2:
                break;
            default:
                sniff = false;
                break;
        }
        return sniff;
    }

    protected boolean isInBackList(String url) {
        return VideoManager.getInstance().getVideoHost().isUrlInBackList(url, videoUrl);
    }

    public int getCurrentSpeed() {
        WonderPlayer wonder = getWonderPlayer(player);
        return wonder != null ? wonder.getCurrentSpeed() : -1;
    }

    /**
     * Acts only for urls starting with http, not while isMttproxyActive, and only on wifi with
     * image loading and preload enabled. A new url rolls back the previous preload before starting
     * and warms the regular plugin session without prompting; the same url again does nothing.
     */
    public void preload(String preloadUrl, int duration, boolean syncCache) {
        LogUtils.d("videopreload", "H5VideoPlayer::preload() url = " + preloadUrl + ", position= " + duration);
        if (preloadUrl == null || !preloadUrl.toLowerCase().startsWith("http")) {
            return;
        }

        if (VideoManager.getInstance().isMttproxyActive()) {
            return;
        }

        VideoHost host = VideoManager.getInstance().getVideoHost();
        if (!Apn.isWifiMode() || !host.isEnableLoadImage() || !host.isEnablePreloadEnable()) {
            return;
        }

        LogUtils.d("H5VideoPlayer", "H5VideoPlayer::preload() url = " + preloadUrl + ", position= " + duration);
        if (!preloadUrl.equals(this.preloadUrl)) {
            IWonderCacheTaskMgr mgr = VideoManager.getInstance().getWonderCacheMgr();
            if (this.preloadUrl != null) {
                mgr.rollbackPreDownload(this.preloadUrl);
            }
            mgr.preloadVideo(preloadUrl, VideoManager.getInstance().getVideoHost().getUa(), syncCache);
            this.preloadUrl = preloadUrl;

            VideoSessionManager.getInstance(applicationContext).prepareSoSessionIfNeed(1, null, false, false);
        }
    }

    private void cancelNoDataTimer() {
        LogUtils.d("H5VideoPlayer", "MSG_SHOW_NO_DATA_TIPS cancelNoDataTimerInstance");
        messageHandler.removeMessages(133);
    }

    /**
     * Shown only in state 3, 4 or 6; a new request replaces the pending one.
     */
    private void showNoDataTips(int millis) {
        if (!isActiveState()) {
            return;
        }
        cancelNoDataTimer();
        LogUtils.d("H5VideoPlayer", "MSG_SHOW_NO_DATA_TIPS sendEmptyMessageDelayed");
        messageHandler.sendEmptyMessageDelayed(133, millis);
    }

    /**
     * Only for proxy type 1: true when a previous url exists and differs. Last a with now b gives
     * true; a first video, with last null, gives false.
     */
    private boolean isNewUrlInPageElement() {
        boolean changed = true;
        if (proxy.getProxyType() == 1) {
            if (lastVideoUrl == null || TextUtils.equals(lastVideoUrl, videoUrl)) {
                changed = false;
            }
        } else {
            changed = false;
        }
        return changed;
    }

    public boolean isNewUrl() {
        return !TextUtils.equals(lastVideoUrl, videoUrl);
    }

    /**
     * Returns false for every tag.
     */
    public boolean handlePluginTag(String cmd, String p1, boolean foreground, String p2) {
        return false;
    }

    public void playVideoId(String videoId, int type, int nVideoSourceId) {
        switchScreen(getDefaultScreenMode());
        messageHandler.obtainMessage(113).sendToTarget();
        messageHandler.sendEmptyMessageDelayed(114, 200L);
        episodeController.requestEpisodeWhenPlayId(videoId, type, nVideoSourceId);

        acquireWakeLock();
    }

    public void sendMessageWith(int msgId, Object content) {
        if (messageHandler != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(msgId, content));
        }
    }

    public boolean isPlayerInMyVideo() {
        return proxy.getProxyType() == 1 ? false
                : VideoManager.getInstance().getVideoHost().isPlayerInMyVideo(screenController.getView());
    }

    public void hideVideoView() {
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
            videoView.onDeactive();
        }
    }

    public void showPlayer() {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.onActive();
        }
    }

    /**
     * True for any url while hasLocalSource is set.
     */
    boolean isLocalSource(String url) {
        return hasLocalSource || FileUtils.isLocalFile(url);
    }

    /**
     * Stops the player, shows error state 6 and posts message 117 with the page url after 2000 ms.
     */
    @Override
    public void onErrorMessage(String webUrl) {
        stopPlay(true);
        controlView.setErrorState(6);
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = 117;
            msg.obj = webUrl;
            messageHandler.sendMessageDelayed(msg, 2000L);
        }
    }

    /**
     * A lister holding a local file decides alone. Otherwise feature bit 8 needs a next episode
     * and a duration of at least 90000, so an unprepared player, whose duration is -1, never
     * qualifies.
     */
    public boolean isEpisodeAvailable() {
        if (localFileLister != null && localFileLister.isLocalFile()) {
            if (localFileLister.getNextVideoInfo() == null) {
                return false;
            }
        } else if (featureSupport.support(8L)) {
            if (episodeController.getNextEpisode() == null || getDuration() < 90000)
                return false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only a WonderPlayer has a cache task; the page is marked idle then.
     */
    public void pauseCacheTask(boolean updateDb) {
        WonderPlayer wonder = getWonderPlayer(player);
        if (wonder != null) {
            wonder.pauseCacheTask(updateDb);
            proxy.onNetworkStateChanged(IH5VideoProxy.NetworkState.Idle);
        }
    }

    public void resumeCacheTask(boolean updateDb) {
        WonderPlayer wonder = getWonderPlayer(player);
        if (wonder != null) {
            wonder.resumeCacheTask(updateDb);
        }
    }

    /**
     * Only modes 1 to 4 are applied, each with its own stat key; other values, or a missing view,
     * are ignored.
     */
    public void setFrameModeStat(int frameMode) {
        if (videoView == null) {
            return;
        }

        switch (frameMode) {
            case 1:
                this.frameMode = frameMode;
                videoView.setFrameMode(frameMode);
                TESStatManager.getInstance().userBehaviorStatistics("N390_3");
                break;
            case 2:
                this.frameMode = frameMode;
                videoView.setFrameMode(frameMode);
                TESStatManager.getInstance().userBehaviorStatistics("N390_0");
                break;
            case 3:
                this.frameMode = frameMode;
                videoView.setFrameMode(frameMode);
                TESStatManager.getInstance().userBehaviorStatistics("N390_1");
                break;
            case 4:
                this.frameMode = frameMode;
                videoView.setFrameMode(frameMode);
                TESStatManager.getInstance().userBehaviorStatistics("N390_2");
                break;
            default:
                break;
        }
    }

    public void setImmersive(View view) {
        if (DeviceFeatures.getSdkVersion() >= 19 && view != null) {
            setSystemUi(view, DeviceFeatures.getSdkVersion() >= 19 ? 5894 : 1798);
        }
    }

    /**
     * Resets only when one of the bits in 0x706 is set.
     */
    public void clearImmersive(View view) {
        if (DeviceFeatures.getSdkVersion() >= 19 && view != null
                && ((0x706 & view.getSystemUiVisibility()) != 0)) {
            setSystemUi(view, 0);
        }
    }

    private void setSystemUi(View childView, int flag) {
        if (childView != null) {
            try {
                childView.setSystemUiVisibility(flag);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Proxy type 1 also asks the page to go full screen.
     */
    public void requestFullScreenUrl(String url) {
        requestFullScreen();
        if (proxy.getProxyType() == 1) {
            proxy.requestFullScreen(url);
        }
    }

    public void updatePlayerMode(String pid, int state) {
        if (!isSystemFullScreen())
            FullScreenManager.getInstance().updateScreenMode(getPlayerId(), state, playerEnv);
    }

    public void removePlayerFromEngine(String pid) {
        if (!isSystemFullScreen()) {
            FullScreenManager.getInstance().removePlayer(getPlayerId(), playerEnv);
        }
    }

    public void sendShowMessage(String tips) {
        Message msg = messageHandler.obtainMessage(125);
        msg.obj = tips;
        messageHandler.sendMessage(msg);
    }

    public void onDownloadSuccessed(String url) {

    }

    @Override
    public int getVideoCountOnPage() {
        return proxy.videoCountOnThePage();
    }

    @Override
    public H5VideoInfo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public boolean isCompleted() {
        return completedFlag;
    }

    public H5VideoEpisodeInfo getLocalFileToEpisodeInfo() {
        return (localFileLister != null ? localFileLister.getLocalFileToEpisodeInfo() : null);
    }

    /**
     * Moving between the full-screen modes 102, 104 and 105 updates the manager with state 2, 3 or
     * 4; leaving them for any other mode removes the player and restores the screen. Entering 102
     * or 104 from 101, 103 or an unknown mode enters full screen with state 2 or 3. Afterwards the
     * state is pushed, the proxy learns the mode, and in night mode full screen dims the window to
     * 0.1.
     */
    @Override
    public void onScreenChanged(int curScreen, int to) {
        if (isPlayerDestroyed())
            return;
        if (videoView != null)
            videoView.onScreenModeChanging();
        if (curScreen == 102) {
            if (to != 102) {
                if (to == 104) {
                    updatePlayerMode(getPlayerId(), 3);
                } else if (to == 105) {
                    updatePlayerMode(getPlayerId(), 4);
                } else if (to == 101) {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                } else if (to == 103) {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                } else {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                }
            }

        } else if (curScreen == 104) {
            if (to == 102) {
                updatePlayerMode(getPlayerId(), 2);
            } else if (to != 104) {
                if (to == 105) {
                    updatePlayerMode(getPlayerId(), 4);
                } else if (to == 101) {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                } else if (to == 103) {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                } else {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                }
            }
        }

        if (curScreen == 105) {
            if (to == 102) {
                updatePlayerMode(getPlayerId(), 2);
            } else if (to == 104) {
                updatePlayerMode(getPlayerId(), 3);
            } else if (to != 105) {
                if (to == 101) {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                } else if (to == 103) {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                } else {
                    removePlayerFromEngine(getPlayerId());
                    restoreScreen();
                }
            }
        } else if (curScreen == 101) {
            if (to == 102) {
                enterFullScreen(2);
            } else if (to == 104) {
                enterFullScreen(3);
            } else if (to == 105) {
                updatePlayerMode(getPlayerId(), 4);
            }
        } else if (curScreen == 103) {
            if (to == 102) {
                enterFullScreen(2);
            } else if (to == 104) {
                enterFullScreen(3);
            } else if (to == 105) {
                updatePlayerMode(getPlayerId(), 4);
            }
        } else if (to == 102) {
            enterFullScreen(2);
        } else if (to == 104) {
            enterFullScreen(3);
        } else if (to == 105) {
            enterFullScreen(4);
        }

        sendStateMessage();

        if (to == 103) {
            activeReadPageIfNeed();
        }

        if (proxy != null)
            proxy.setScreenMode(getScreenMode());

        if (getScreenMode() == 102 || getScreenMode() == 104) {
            Activity cur = getActivity();
            if (cur != null && VideoManager.getInstance().getVideoHost().isNightMode()) {
                FullScreenManager.setWindowBrightness(cur.getWindow(), 0.1F);
            }
        }
    }

    /**
     * The manager gets the same id used everywhere else, and an active player asks to be made
     * active again.
     */
    private void enterFullScreen(int state) {
        requestFullScreenUrl(getPlayerId());
        updatePlayerMode(getPlayerId(), state);

        if (isActive) {
            VideoManager.getInstance().requestActive(this);
        }
    }

    @Override
    public boolean moveTaskToForeground() {
        return playerEnv.reqMoveTaskForeground();
    }

    @Override
    public int getProxyType() {
        return proxy.getProxyType();
    }

    @Override
    public void setPlayerFlag(boolean playerFlag) {
        if (playerFlag)
            sendStateMessage();
    }

    /**
     * Only sets the flag; onSurfaceCreated uses it and clears it.
     */
    @Override
    public void onNeedReplay(int needReplay, int screenMode) {
        if (needReplay != 0) {
            this.needReplay = true;
        }
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Leaving mode 103 for a full-screen mode needs the host's permission; when it is allowed the
     * host is notified.
     */
    @Override
    public boolean checkCanSwitch(int mode) {
        if (isScreenModeChangeable(mode) && getScreenMode() == 103
                && !VideoManager.getInstance().getVideoHost().checkCanSwitchScreen()) {
            return false;
        }
        if (isScreenModeChangeable(mode) && getScreenMode() == 103) {
            VideoManager.getInstance().getVideoHost().onPlayerFullScreen();
        }
        return true;
    }

    public boolean isScreenReady() {
        return screenController.isReady();
    }

    /**
     * Code 1 (just left wifi) stops a preload. For an active remote video it warns: always for
     * other player types, and for the system player and WONDER_PLAYER only when checkSwitchScreen
     * did not ask for confirmation. Code 2 (back on wifi) resumes WONDER_PLAYER caching.
     */
    public void onNetworkChanged() {
        wifiTo2g3gPending = true;
        LogUtils.d("H5VideoPlayer", "is2GMode:" + Apn.is2GMode() + " , is3GMode:"
                + Apn.is3GMode() + ", isWifiMode:"
                + Apn.isWifiMode());
        updateNetType();

        if (pluginManager == null) {
            pluginManager = VideoSessionManager.getInstance(applicationContext);
        }
        if (networkType == 1) {
            if (!TextUtils.isEmpty(preloadUrl) && isCanPlayFullFeature()) {
                VideoManager.getInstance().getWonderCacheMgr().stopPreloadVideo(preloadUrl);
            }
        } else if ((networkType == 2 || networkType == 4)
                && !TextUtils.isEmpty(preloadUrl) && !isActive && controlView == null) {
            pluginManager.prepareSoSessionIfNeed(requestType, null, false, false);
        }

        if (isActive && !isLocalSource(videoUrl)) {
            LogUtils.d("H5VideoPlayer", "mNetType:" + networkType);
            if (networkType == 1) {
                boolean showTips;
                if (playerType != IMediaPlayer.PlayerType.SYSTEM_PLAYER
                        && playerType != IMediaPlayer.PlayerType.WONDER_PLAYER) {
                    showTips = true;
                } else {
                    showTips = !checkSwitchScreen(playerType == IMediaPlayer.PlayerType.SYSTEM_PLAYER || isLiveStreaming());
                }
                if (showTips) {
                    if (!isPlayingNow())
                        pauseCacheTask(false);
                    controlView.makeText(TESResources.getString("video_wifi_to_2g3g_msg"));
                }
            } else if (networkType == 2 && playerType == IMediaPlayer.PlayerType.WONDER_PLAYER) {
                resumeCacheTask(true);
            }
        }
    }

    /**
     * While the confirm is owed the cache task pauses; with recheck the video also pauses and the
     * dialog is asked for. Returns whether the confirm is owed.
     */
    public boolean checkSwitchScreen(boolean recheck) {
        boolean need = isNeed3GConfirm();
        if (need) {
            pauseCacheTask(true);
            if (recheck) {
                dispatchPause(true);
                showConfirmOn2g3g();
            }
        }
        return need;
    }

    /**
     * confirmNeeded stays true until the user continues (onContinuePlay, confirmAndPlay); a full
     * release in releasePlayer sets it back.
     */
    public boolean isNeed3GConfirm() {
        return (networkType == 1 || is3GOr2GMode()) && isCanPlayFullFeature() && confirmNeeded;
    }

    @Override
    public void pauseIfPlaying() {
        if (isPlayingNow()) {
            pauseInternal(false, false);
        }
    }

    @Override
    public boolean isPlayerDestroyed() {
        return isDestroyed;
    }

    @Override
    public void enterLiteWindow() {
        if (!playerEnv.handleEnterLiteWnd()) {
            exitFullScreen();
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return screenController.getLayoutParams();
    }

    public boolean switchIfAllowed(int currentMode, int targetScreenMode, boolean manual) {
        return screenController.switchIfAllowed(currentMode, targetScreenMode, manual);
    }

    public void onScreenStop() {
        if (!shouldRetry && playerState != 1)
            screenController.onStop();
    }

    public void updateScreenSize(int width, int height) {
        screenController.updateSize(width, height);
    }

    public void hideWindow() {
        screenController.onHide();
    }

    public boolean checkScreen(int screenMode, int requestedMode) {
        return screenController.checkScreen(screenMode, requestedMode);
    }

    public void showWindow() {
        screenController.onShow();
    }

    public void moveScreen(int x, int y) {
        screenController.move(x, y);
    }

    public void pauseScreen() {
        screenController.onPause();
    }

    public void setScreenSize(boolean relayout, int width, int height) {
        screenController.setSize(relayout, width, height);
    }

    public String getPreloadUrl() {
        return preloadUrl;
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * Mode 2 also clears playCanceled, so play() is no longer blocked on 2G/3G.
     */
    public void setForceState(int mode) {
        if (mode == 2)
            playCanceled = false;
        forceState = mode;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public boolean isFromSniff() {
        return fromSniff;
    }

    /**
     * Fails with surface event 202 and shouldRetry set when external storage is not mounted
     * (-100022), free space is at most 10485760 (-100020) or the service does not start (-100007).
     * On success this player becomes the P2P listener.
     */
    protected boolean startQvodService() {
        boolean started = false;
        LogUtils.d("H5VideoPlayer", "startQVODService");
        playerState = 2;
        sendStateMessage();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            onSurfaceEvent(202, -100022);
            shouldRetry = true;
        } else if (FileUtils.getSdcardFreeSpace() <= 10485760L) {
            onSurfaceEvent(202, -100020);
            shouldRetry = true;
        } else if (!com.solletia.player.core.player.NativePlayerWrapper.startP2pService(applicationContext, QBZipPluginSessionManager.getInstance(applicationContext).geQVODLibPath())) {
            onSurfaceEvent(202, -100007);
            shouldRetry = true;
        } else {
            com.solletia.player.core.player.NativePlayerWrapper.getInstance().setP2pListener(this);
            started = true;
        }
        return started;
    }

    /**
     * The user agreed, so the confirm is treated as given and the plugin download or local load
     * starts.
     */
    public void onDownloadSoConfirmed() {
        confirmNeeded = false;
        pluginManager.downloadPluginOrLoadLocal(requestType, false);
    }

    /**
     * A QVOD_PLAYER cannot play without the plugin, so it shows a tip and pauses the page; other
     * types stop the download.
     */
    public void onDownloadSoCanceled() {
        if (isQvodPlayer()) {
            controlView.makeText(TESResources.getString("video_2g3g_no_so_tips"));
            this.pauseWebCore();
        } else {
            pluginManager.stopDownloadPlugin(requestType, false);
        }
    }

    /**
     * Type 1 stores the confirm time with the manager. The player then resumes caching and
     * playback without asking again.
     */
    public void onContinuePlay(int type) {
        if (type == 1) {
            VideoManager.getInstance().setCheck2g3gConfirmTime(System.currentTimeMillis());
        }
        confirmNeeded = false;
        resumeCacheTask(true);
        resetRetryCount();
        dispatchPlayOrResume();
    }

    /**
     * The pause takes effect at once with state 4. retryCount 2 leaves a non-zero count, which
     * seek() tests before resuming the cache.
     */
    public void onContinuePlayCanceled() {
        confirmNeeded = true;

        playerState = 4;
        pauseCacheTask(true);
        sendStateMessage();

        dispatchPauseWebCore();

        retryCount = 2;
    }

    public void onPlayConfirmed(int type) {
        confirmAndPlay();
        if (type == 1) {
            VideoManager.getInstance().setCheck2g3gConfirmTime(System.currentTimeMillis());
        }
    }

    /**
     * confirmNeeded false keeps isNeed3GConfirm and needsPlayConfirm from asking again.
     */
    protected void confirmAndPlay() {
        confirmNeeded = false;
        startPlayerWithWonder();
        acquireWakeLock();
    }

    /**
     * A soft stop that keeps the prepared player, followed by the session reset.
     */
    public void onPlayCanceled() {
        stopPlay(false);
        resetSessionFlags();
    }

    public void onPrepareConfirmed(int type) {
        if (type == 1) {
            VideoManager.getInstance().setCheck2g3gConfirmTime(System.currentTimeMillis());
        }

        confirmAndPlay();
    }

    public void onPrepareCanceled() {
        resetSessionFlags();
    }

    /**
     * No binder is provided; returns null.
     */
    public IBinder asBinder() {
        return null;
    }

    public boolean hasMoreDataConfirmed() {
        return episodeController.hasMoreDataConfirmed();
    }

    public long getCurrentLiveId() {
        return liveId;
    }

    /**
     * Dereferences controller at once, so it must not be null. applyVideoInfo later asks the
     * holder for the local lister and the confirm controller.
     */
    public void setQbAbilityHolder(IH5VideoQbAbilityControllerHolder controller) {
        this.qbAbilityHolder = controller;
        controlView.bindControllers(this.qbAbilityHolder);
        cpInfoController = this.qbAbilityHolder.getVideoCpInfoController();
        vipPlayController = this.qbAbilityHolder.getVipPlayController();
    }

    public void onCustomViewHidden() {
        screenController.restoreFromFullscreen();
    }

    /**
     * Env type 3 is the lite window.
     */
    @Override
    public boolean isLiteWindow() {
        return playerEnv.getPlayerEnvType() == 3;
    }

    @Override
    public boolean isSystemFullScreen() {
        return featureSupport.support(2048L) || playerEnv.isStandardFullScreen();
    }

    public void setVideoProxy(IH5VideoProxy proxy) {
        this.proxy = proxy;
    }

    public boolean canAttach(Context context) {
        return screenController.canAttach(context);
    }

    public void onAppExit() {
        if (isLiteWindow()) {
            switchToServicePlayer();
        }
    }

    /**
     * In screen mode 103 the current state (position, cache position, window rectangle, crossed
     * flags) is copied into a new info and handed to the service player. This player is destroyed
     * afterwards in every case.
     */
    public void switchToServicePlayer() {
        Log.d("onAppExit", "switchToServicePlayer");

        if (getScreenMode() == 103 && videoInfo != null) {
            H5VideoInfo newVideoInfo = H5VideoInfo.copy(videoInfo);
            fillVideoInfo(newVideoInfo);
            newVideoInfo.mVideoCachePath = VideoManager.getInstance().getVideoHost().getVideoCacheDir();
            newVideoInfo.mScreenMode = 103;
            ServicePlayerManager.getInstance().play(newVideoInfo);
        }
        destroyInternal();
    }

    /**
     * The cache read position comes from a WonderPlayer, else -1. The window rectangle is copied
     * only when the screen controller has layout params.
     */
    public void fillVideoInfo(H5VideoInfo newVideoInfo) {
        if (newVideoInfo == null)
            return;

        long cacheReadPos = -1L;
        WonderPlayer wonder = getWonderPlayer(player);
        if (wonder != null) {
            cacheReadPos = wonder.getCacheReadPosition();
        }

        LogUtils.d("H5VideoPlayer", "getCachePosition : " + cacheReadPos);

        newVideoInfo.mExtraData.putBoolean("isPlaying", isPlayingNow());
        newVideoInfo.mExtraData.putBoolean("isCrossed", true);
        newVideoInfo.mExtraData.putBoolean("isTBS", true);
        newVideoInfo.mCacheFilePos = cacheReadPos;
        newVideoInfo.mPostion = getCurrentPosition();

        WindowManager.LayoutParams layoutParams = screenController.getLayoutParams();
        if (layoutParams != null) {
            newVideoInfo.mLiteWndPosX = layoutParams.x;
            newVideoInfo.mLiteWndPosY = layoutParams.y;
            newVideoInfo.mLiteWndWidth = layoutParams.width;
            newVideoInfo.mLiteWndHeight = layoutParams.height;
        }
    }


    /**
     * With a confirm controller the user is asked first and onDownloadSoConfirmed continues;
     * without one the download or local load starts directly.
     */
    public void onNeedDownloadNotify(boolean needDownload) {
        if (pluginManager == null) {
            pluginManager = VideoSessionManager.getInstance(applicationContext);
        }
        // The host's confirm controller asks the user first; onDownloadSoConfirmed goes on.
        if (alertController != null) {
            showDownloadConfirm(null);
            return;
        }
        pluginManager.downloadPluginOrLoadLocal(requestType, false);
    }

    public void sendTipMessage(String msg) {
        if (messageHandler != null) {
            messageHandler.removeMessages(128);
            Message msgObj = messageHandler.obtainMessage(128);
            msgObj.obj = msg;
            messageHandler.sendMessage(msgObj);
        }
    }

    /**
     * A positive count replaces any queued message 132 with a new one.
     */
    public void setSubtitleState(int subtitleCount, int subtitleIndex) {
        this.subtitleCount = subtitleCount;
        this.subtitleIndex = subtitleIndex;
        if (this.subtitleCount > 0 && messageHandler != null) {
            messageHandler.removeMessages(132);
            messageHandler.sendEmptyMessage(132);
        }
    }

    /** Frame rate for frame-timed subtitles: no player reports one, so 0 (unknown). */
    public int getFrameRate() {
        return 0;
    }

    public int getSubtitleCount() {
        return subtitleCount;
    }

    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    /**
     * Returns the index in effect; it stays unchanged when equal or when there is no controller.
     */
    public int setSubtitleIndex(int index) {
        if (subtitleIndex != index && subtitleController != null) {
            subtitleIndex = index;
            subtitleController.switchSubtitle(index);
        }
        return subtitleIndex;
    }

    public boolean hasSubtitle() {
        return subtitleCount > 0;
    }

    public void sendErrorMessage(String msg) {
        if (messageHandler != null) {
            messageHandler.removeMessages(302);
            Message msgObj = messageHandler.obtainMessage(302);
            msgObj.obj = msg;
            messageHandler.sendMessage(msgObj);
        }
    }

    public int getFrameMode() {
        return frameMode;
    }

    /**
     * Parses data item 4 from the player; 0 without a player or when parsing fails.
     */
    public int getAudioTrackIndex() {
        int audioId = 0;
        if (player != null) {
            try {
                audioId = Integer.parseInt(player.getData(4));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return audioId;
    }

    public boolean isScreenSwitchPending() {
        return screenController.isSwitchPending();
    }

    public boolean is3GOr2GMode() {
        return Apn.is3GOr2GMode();
    }

    boolean isOneKeyEnv() {
        return playerEnv.getPlayerEnvType() == 2;
    }


    /**
     * The decor view of the current Activity when it is a ViewGroup, else null.
     */
    @Override
    public ViewGroup getRootView() {
        ViewGroup root = null;
        Activity activity = getActivity();
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof ViewGroup) {
                root = (ViewGroup) decorView;
            }
            if (playerEnv.getPlayerEnvType() == 1 && activity.hasWindowFocus()) {
            }
        }

        return root;
    }

    /**
     * A lite window prefers the proxy's context. When that is not an Activity the env context is
     * used, and the result is null if neither is an Activity.
     */
    @Override
    public Activity getActivity() {
        Context context = null;
        if (isLiteWindow()) {
            context = proxy.getContext();
        }
        if (!(context instanceof Activity)) {
            context = playerEnv.getContext();
        }
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        LogUtils.d("H5VideoPlayer", "curActivty = " + activity);
        return activity;
    }

    public void setProgressPreviewController(ProgressPreviewController controller) {
        screenController.setScreenListener(controller);
    }

    /**
     * resetPlayerView keeps videoInfo, so the page url and screen mode are still there for the
     * fresh sniff; without video info only the reset happens.
     */
    public void resetAndRetry() {
        resetPlayerView();
        LogUtils.d("H5VideoPlayer", "MSG_CHECK_CACHED_URL_PLAY");
        if (videoInfo != null) {
            surfaceHolder = null;
            sniffAndPlay(videoInfo.mWebUrl, videoInfo.mScreenMode);
        }
    }

    /**
     * Expects ensureView to have created videoView first.
     */
    public void addControlView(View view, ViewGroup.LayoutParams params) {
        videoView.addView(view, params);
    }

    public void removeControlView(View view) {
        if (videoView != null)
            videoView.removeView(view);
    }

    /**
     * True only for a list of at least two urls that contains videoUrl.
     */
    @Override
    public boolean hasMultiEpisodes() {
        if (episodeUrls != null && episodeUrls.size() > 1
                && episodeUrls.indexOf(videoUrl) > -1) {
            return true;
        }
        return false;
    }

    public IVideoWebViewProxy getWebViewProxy() {
        return proxy.getH5VideoWebViewProxy();
    }

    /**
     * Lower-cases the host and checks a fixed list of substrings in order; the first match gives
     * its resource string, and no match gives null.
     */
    public String getSiteName(String url) {
        String site = null;
        if (!TextUtils.isEmpty(url)) {
            String left = url.toLowerCase();
            if (left.indexOf(".tudou.com") != -1)
                site = TESResources.getString("video_site_name_tudou");
            else if (left.indexOf("v.qq.com") != -1)
                site = TESResources.getString("video_site_name_qq");
            else if (left.indexOf(".letv.com") != -1)
                site = TESResources.getString("video_site_name_letv");
            else if (left.indexOf(".sohu.com") != -1)
                site = TESResources.getString("video_site_name_sohu");
            else if (left.indexOf(".youku.com") != -1)
                site = TESResources.getString("video_site_name_youku");
            else if (left.indexOf(".iqiyi.com") != -1)
                site = TESResources.getString("video_site_name_iqiyi");
            else if (left.indexOf(".ku6.com") != -1)
                site = TESResources.getString("video_site_name_ku6");
            else if (left.indexOf(".56.com") != -1)
                site = TESResources.getString("video_site_name_56");
            else if (left.indexOf(".fun.tv") != -1)
                site = TESResources.getString("video_site_name_fun");
            else if (left.indexOf(".pptv.com") != -1)
                site = TESResources.getString("video_site_name_pptv");
            else if (left.indexOf(".pps.tv") != -1)
                site = TESResources.getString("video_site_name_pps");
            else if (left.indexOf("video.sina.cn") != -1)
                site = TESResources.getString("video_site_name_sina");
        }
        return site;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * The map holds one entry at most: a new page url clears the old result, and a repeat keeps
     * the first type.
     */
    public void cacheSniffResult(int type, String webUrl) {
        if (sniffedUrlMap == null) {
            sniffedUrlMap = new HashMap<String, Integer>();
        }
        // only the result for the most recent page is kept
        if (!sniffedUrlMap.containsKey(webUrl)) {
            sniffedUrlMap.clear();
            sniffedUrlMap.put(webUrl, type);
        }
    }

    /**
     * 0 when nothing was cached for the current page.
     */
    public int getSniffType() {
        if (sniffedUrlMap != null && videoInfo != null) {
            Integer value = sniffedUrlMap.get(videoInfo.mWebUrl);
            if (value != null) {
                return value;
            }
        }

        return 0;
    }


    public void loadUrl(String webUrl) {
        proxy.loadUrl(webUrl, null);
    }

    /**
     * When the cp info controller allows ability type 2 the controls refresh; otherwise a
     * cache-only sniff runs.
     */
    public void checkPlayability() {
        if (isPlayerDestroyed())
            return;
        if (canUseAbility(2)) {
            controlView.refreshState();
        } else {
            sniffVideoNow();
        }
    }

    public String getCpInfo() {
        return urlInfoRequester.getCachedInfo(webUrl);
    }

    /**
     * Always false without a cp info controller.
     */
    public boolean canUseAbility(int type) {
        Bundle bundle = new Bundle();
        bundle.putString("cp_info", getCpInfo());
        return cpInfoController != null ? cpInfoController.can(type, bundle) : false;
    }

    /**
     * Pairs with active(): pendingSurfaceRecreate makes active() call onSurfaceCreated once the surface
     * is gone.
     */
    public void recreateSurfaceIfNeed() {
        if (isVideoStateTwo()) {
            pendingSurfaceRecreate = true;
            onSurfaceDestroyed();
        }
    }

    public Object invokeWebViewMiscCallback(String key, Bundle args) {
        return proxy.invokeWebViewClientMiscCallBackMethod(key, args);
    }

    public void onPause(Activity activity) {
        if (!isDestroyed)
            onActivityPause(activity);
    }

    public void onResume(Activity activity) {
        if (!isDestroyed)
            onActivityResume(activity, true);
    }

    /**
     * Only env types 5 and 6 in full screen exit play when the Activity is destroyed.
     */
    public void onDestroy(Activity activity) {
        if (!isDestroyed && (playerEnv.getPlayerEnvType() == 5 || playerEnv.getPlayerEnvType() == 6) && isFullScreenMode()) {
            doExitPlay(false);
        }
    }

    /**
     * Raises pauseLevel to at least 2, which resumeIfAllowed can undo but resumePlayIfNeed cannot.
     */
    public void pauseForScreen() {
        if (pauseLevel < 2) {
            pauseLevel = 2;
        }
        dispatchPause(false);
    }

    /**
     * Resumes only with an active Activity, a bound and prepared player, this player active and
     * not destroyed, pauseLevel at most 2, and main state 0 or screen mode 103.
     */
    public void resumeIfAllowed() {
        if (VideoManager.getInstance().isActivityActived() && displayBound && currentState == 2
                && isActive && !isDestroyed && pauseLevel <= 2
                && (playerEnv.getMainState() == 0 || getScreenMode() == 103)) {
            dispatchPlayOrResume();
        }
    }

    public boolean isFullScreenMode() {
        return getScreenMode() == 102 || getScreenMode() == 104 || getScreenMode() == 105;
    }

    public static boolean isScreenModeChangeable(int screenMode) {
        return screenMode == 102 || screenMode == 105 || screenMode == 104;
    }

    /**
     * 102 for proxy type 1, else 105; the default applies wherever the screen controller reports
     * mode 0.
     */
    public int getDefaultScreenMode() {
        return proxy.getProxyType() == 1 ? 102 : 105;
    }

    /**
     * Acts only on a change and only in mode 105. Turning on in landscape gives state 5 for
     * ROTATION_270 and 2 otherwise (also when there is no Activity); portrait gives 3; turning off
     * gives 4.
     */
    public void setFullScreenFlag(boolean onoff) {
        if (fullScreenFlag != onoff) {
            if (getScreenMode() == 105) {
                if (onoff) {
                    if (DeviceFeatures.getScreenWidth(playerEnv.getContext())
                            > DeviceFeatures.getScreenHeight(playerEnv.getContext())) {
                        if (Surface.ROTATION_270 == (getActivity() != null ? getActivity().getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_90)) {
                            updatePlayerMode(getPlayerId(), 5);
                        } else {
                            updatePlayerMode(getPlayerId(), 2);
                        }
                    } else {
                        updatePlayerMode(getPlayerId(), 3);
                    }
                } else {
                    updatePlayerMode(getPlayerId(), 4);
                }
            }
            fullScreenFlag = onoff;
        }
    }

    public void setLayoutListener(VideoView.LayoutListener listener) {
        if (videoView != null) {
            videoView.setLayoutListener(listener);
        }
    }

    // Renders into the page's texture only while bound into the page (state two).
    @Override
    public boolean isInlineMode() {
        return isVideoStateTwo();
    }

    public boolean isWifiTo2g3gPending() {
        return wifiTo2g3gPending;
    }

    // Paused by the user or by the system player (state 4).
    public boolean isPaused() {
        return playerState == 4;
    }

    // 1 when the start position came from the video info.
    public int getProxySeekState() {
        return proxySeeked ? 1 : 0;
    }

    public void reload() {
        resetAndRetry();
    }

    // A locked screen keeps its orientation; unlocking gives the rotation back to the env.
    public void setScreenLocked(boolean locked) {
        Activity activity = getActivity();
        if (locked && activity != null) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (!locked) {
            playerEnv.resumePlayerRotateStatus();
        }
    }

    // The player has no DLNA mode of its own: casting is the host controller's.
    public boolean isInDlnaMode() {
        return false;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    // An episode with a drama id can be collected.
    public boolean isEpisodeCollectable() {
        H5VideoEpisodeInfo episode = getEpisodeInfo();
        return episode != null && !TextUtils.isEmpty(episode.mDramaId);
    }

    public boolean isPlayerVisible() {
        return videoView != null && videoView.getVisibility() == View.VISIBLE;
    }

    public void setVideoUrlInternal(String url) {
        loadUrl(url);
    }

    // From the subtitle thread: the line shows on the main thread.
    public void setSubtitleText(final String text) {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (subtitleController != null)
                    subtitleController.showTextSubtitle(text);
            }
        });
    }

    public int getVideoWidth() {
        return videoWidth;
    }
}
