/*
 * Drives the on-screen controls of an H5VideoPlayer. It owns the VideoMediaControllerView bar and
 * the helper controllers built in the constructor, sends the bar's clicks, keys and seek-bar drags
 * to the player, and turns player state into the shared OverlayParams that the bar draws. The
 * ability controllers (cache, collect, DLNA, episode, live, share, error) arrive later through
 * bindControllers and are null until then, which is why their uses here are null-checked.
 * updateUIState is the main entry for player state changes: it updates the state controller, shows
 * or hides the panel, rebuilds the button state for the current screen mode and reports
 * screen-mode changes. initViews must run after construction to attach the bar and create
 * progressPreview, and destroy releases the timer and the controllers.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tencent.common.download.DownloadTaskInfo;
import com.tencent.common.http.Apn;
import com.tencent.common.resources.TESResources;
import com.tencent.common.stat.TESStatManager;
import com.tencent.common.utils.IntentUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.video.browser.export.data.H5VideoEpisodeInfo;
import com.tencent.mtt.video.browser.export.data.H5VideoVisitInfo;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.browser.export.player.IH5VideoEpisoder;
import com.tencent.mtt.video.browser.export.player.IVideoWebViewProxy;
import com.tencent.mtt.video.browser.export.player.IVipPlayController;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoMediaController;
import com.tencent.mtt.video.browser.export.player.ui.IH5VideoQbAbilityControllerHolder;
import com.tencent.mtt.video.browser.export.player.ui.IMiUIFloatWndHinter;
import com.tencent.mtt.video.browser.export.player.ui.IVideoCpInfoController;
import com.tencent.mtt.video.browser.export.player.ui.VideoMediaAbilityControllerBase;
import com.tencent.mtt.video.export.H5VideoInfo;
import com.tencent.mtt.video.export.IH5VideoProxy;
import com.tencent.mtt.video.internal.device.DeviceFeatures;
import com.tencent.mtt.video.internal.device.DeviceModel;
import com.tencent.mtt.video.internal.engine.PlayerEngineConfig;
import com.tencent.mtt.video.internal.engine.VideoManager;
import com.tencent.mtt.video.internal.media.MediaCapabilityChecker;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.ui.base.VideoSeekBar;
import com.tencent.mtt.video.internal.player.ui.controls.OverlayParams;
import com.tencent.mtt.video.internal.player.ui.controls.VideoMediaControllerView;
import com.tencent.mtt.video.internal.player.ui.floatelement.ClarityController;
import com.tencent.mtt.video.internal.player.ui.floatelement.FloatShareController;
import com.tencent.mtt.video.internal.player.ui.floatelement.FloatTipController;
import com.tencent.mtt.video.internal.player.ui.panel.SidePanel;

public class H5VideoMediaController implements View.OnClickListener, View.OnKeyListener,
        IH5VideoMediaController, VideoMediaControllerView.ControlsStateListener, VideoSeekBar.SeekBarListener {
    private static String TAG = "H5VideoMediaController";
    final int unsetMode = -1;
    /**
     * Shared button and overlay state. The update* methods write its fields, and updateButtonState
     * and setControllerBtnStatus push it to controlBar through updatePlaybackInfo. getControlState
     * hands out this same object, not a copy.
     */
    private OverlayParams controlState = new OverlayParams();
    /**
     * True from onSeekStart until onSeekStop. seekToProgress passes it as the show-message flag,
     * so a progress message floats only for changes made while the bar is being dragged.
     */
    protected boolean isTrackingTouch;
    /**
     * Last seek-bar value. seekToProgress and applySeekProgress read it as thousandths of the
     * duration, and onSeekProgress compares each new value against it to decide the seek
     * direction.
     */
    private int progress = 0;
    StringBuilder logBuilder = new StringBuilder();
    private ProgressPreviewController progressPreview;
    /**
     * Key code of the last ACTION_DOWN that onKey handled in fullscreen. A back or menu ACTION_UP
     * acts only when this matches it. The start value of -1 means an up with no earlier recorded
     * down does nothing.
     */
    private int lastKeyCode = -1;
    /**
     * Screen mode seen by the previous updateUIState call. Because it starts at 100, the first
     * call reports a change unless the player already returns 100.
     */
    private int lastScreenMode = 100;
    private Context context;
    /**
     * The control bar view. Its click, seek-bar, key and visibility listeners are all set in the
     * constructor. initViews attaches it to the player.
     */
    public VideoMediaControllerView controlBar;
    private PopAdvController popAdvController = null;
    private BottomBarAdvController bottomAdvController = null;
    private IVipPlayController vipPlayController;
    /**
     * The player. Nearly every query and action in this class is forwarded to it.
     */
    private H5VideoPlayer playerController;
    /**
     * Hide timer for the panel. showPanel and onControlsHidden start it, onControlsShown cancels
     * it, and ability controllers register with it.
     */
    private PanelTimer panelTimer;
    private SystemStatusController systemStatusController;
    private PlayerUiController stateController;
    private IMiUIFloatWndHinter floatWndHinter;
    private ClarityController clarityController;
    private FloatShareController shareFloat;
    private H5VideoProductOperationController productOpController;
    private SidePanel quickPanel;
    private FloatAdvLayer floatAdvController;
    private FloatTipController floatTipController;
    private IVideoCpInfoController cpInfoController;
    /**
     * The ability controllers are filled in by bindControllers from the holder, with this
     * controller passed as their host. They stay null if bindControllers is never called or if the
     * holder returns null for one of them.
     */
    private IH5VideoQbAbilityControllerHolder.VideoMediaCacheAbilityController cacheController;
    private VideoMediaAbilityControllerBase collectController;
    private IH5VideoQbAbilityControllerHolder.VideoMediaDlnaAbilityController dlnaController;
    private VideoMediaAbilityControllerBase episodeController;
    private VideoMediaAbilityControllerBase liveController;
    private VideoMediaAbilityControllerBase shareController;
    private IH5VideoQbAbilityControllerHolder.IH5VideoErrorController errorController;
    /**
     * Created on first use by getSubPanel. updateUIState forwards state changes to it only once it
     * exists.
     */
    private SubPanel subPanel;

    /**
     * Builds the bar and every helper controller that lives as long as this object. The bar is
     * only set up here, not attached; initViews adds it to the player. The float ad layer is added
     * into the bar, and the bottom ad controller is set as the bar's visibility listener, so both
     * follow the bar from the start.
     */
    public H5VideoMediaController(Context ctx, H5VideoPlayer player) {
        this.context = ctx;
        this.playerController = player;
        controlBar = new VideoMediaControllerView(context);
        controlBar.setClickListener(this);
        controlBar.setSeekBarListener(this);
        controlBar.setId(53);
        controlBar.setOnKeyListener(this);
        // The timer is built with this controller as its host and is also set as the bar's
        // intercept-touch listener.
        panelTimer = new PanelTimer(this);
        controlBar.setInterceptTouchListener(panelTimer);
        systemStatusController = new SystemStatusController(controlBar);
        stateController = new PlayerUiController(this, player, controlBar);
        clarityController = new ClarityController(ctx, this);
        shareFloat = new FloatShareController(this.context, this);
        productOpController = new H5VideoProductOperationController(this.context, this);
        quickPanel = new SidePanel(this.context, this);
        floatAdvController = new FloatAdvLayer(this.context, this);
        controlBar.addAdvLayer(floatAdvController);
        this.floatTipController = new FloatTipController(this, ctx);
        popAdvController = new PopAdvController(this, this.context);
        bottomAdvController = new BottomBarAdvController(this.controlBar);
        controlBar.setVisibilityListener(bottomAdvController);
    }

    @Override
    public Context getActivityContext() {
        return playerController.getActivity();
    }

    /**
     * Dispatches on the clicked view's id, matched against literal numbers. An id with no branch
     * does nothing, and id 36 is matched on purpose to do nothing. Many branches also record a
     * user-behaviour stat code after acting.
     */
    @Override
    public void onClick(View v) {
        // The bottom-bar ad click is forwarded only when a VIP controller with a bottom-bar ad
        // provider has been bound.
        if (60 == v.getId()) {
            if (vipPlayController != null && vipPlayController.getBottomBarAdvProvider() != null) {
                vipPlayController.getBottomBarAdvProvider().onAdvOnClick();
            }
        } else if (30 == v.getId()) {
            // The cache action goes first, and then the controls are shown again.
            requestCacheAction();
            controlBar.showControls(true);
        } else if (32 == v.getId()) {
            exitFullscreen();
        } else if (34 == v.getId()) {
            onPlayButtonClick();
        } else if (0 == v.getId()) {
            // This id only starts playback: a click while playing is ignored. Id 34, by contrast,
            // always toggles.
            if (playerController.isPlayingNow())
                return;
            onPlayButtonClick();
        } else if (39 == v.getId()) {
            // Without an available next episode the click does nothing.
            if (playerController.isEpisodeAvailable()) {
                playerController.playNextEpisode();
            }
        } else if (44 == v.getId()) {
            TESStatManager.getInstance().userBehaviorStatistics("N340");
            playerController.onBackPressed();
        } else if (46 == v.getId()) {
            onFullscreenToggle();
            TESStatManager.getInstance().userBehaviorStatistics("N358");
        } else if (14 == v.getId()) {
            // The action depends on the state controller's current UI state. State 6 reports the
            // missing video URL and leaves fullscreen. State 4 reports no sdcard space. State 10
            // clears the fullscreen-switch error and shows the controls. State 13 does nothing.
            // States 15 and 8 move to state 2 and retry with the player type reset. Any other
            // state moves to state 3 and retries without a reset, unless a retry is already
            // running, and forces a reload only when the state was 1.
            if (stateController.getUiState() == 6) {
                if (errorController != null)
                    errorController.onNotFoundVideoUrl(playerController.getWebUrl());
                exitFullscreen();
            } else if (stateController.getUiState() == 4) {
                if (errorController != null)
                    errorController.onSdcardNoSpace(false);
            } else if (stateController.getUiState() == 10) {
                onSwitchFullscreenError();
                controlBar.showControls(true);
            } else if (stateController.getUiState() != 13) {
                if (stateController.getUiState() == 15
                        || stateController.getUiState() == 8) {
                    stateController.setUiState(2);
                    retryPlay(true, false);
                } else if (!stateController.isRetrying()) {
                    // Read before setUiState(3) overwrites the state. For example, a click in
                    // state 1 retries with forceReload set to true.
                    boolean downloadLoaded = stateController.getUiState() == 1;
                    stateController.setUiState(3);
                    retryPlay(false, downloadLoaded);
                }
            }
        } else if (16 == v.getId()) {
            // The retry is skipped while one is already in progress, so repeated taps do not stack
            // retries.
            if (!stateController.isRetrying()) {
                stateController.setUiState(3);
                retryPlay(false, false);
            }
        } else if (41 == v.getId()) {
            // Live playback opens the live controller. Anything else opens the episode controller.
            // The panel is hidden in both cases, even when neither controller is bound.
            if (playerController.isLiveStreaming() || playerController.livePlay) {
                if (liveController != null)
                    liveController.request(null);
            } else {
                if (episodeController != null)
                    episodeController.request(null);
            }
            hidePanel();
        } else if (40 == v.getId()) {
            // The clarity panel is placed using the bottom bar's rectangle.
            clarityController.request(controlBar.getBottomBarRect());
            TESStatManager.getInstance().userBehaviorStatistics("N335");
        } else if (35 == v.getId()) {
            shareFloat.request(null);
            TESStatManager.getInstance().userBehaviorStatistics("N344");
        } else if (33 == v.getId()) {
            onFullscreenToggle();
            TESStatManager.getInstance().userBehaviorStatistics("N333");
        } else if (47 == v.getId()) {
            onScreenButtonClick();
            TESStatManager.getInstance().userBehaviorStatistics("N357");
        } else if (43 == v.getId()) {
            if (dlnaController != null) {
                // The DLNA panel is placed using the bar's empty rectangle. The stat is recorded
                // only when a DLNA controller exists.
                dlnaController.request(controlBar.getEmptyRect());
                TESStatManager.getInstance().userBehaviorStatistics("N462");
            }
        } else if (55 == v.getId()) {
            if (cacheController != null)
                cacheController.showDownloadController();
        } else if (37 == v.getId()) {
            controlBar.hideControls(true);
        } else if (45 == v.getId()) {
            long tick = System.currentTimeMillis();
            // The stat code is chosen from the mode before switching: one code for mode 101,
            // another for fullscreen, and none otherwise. The elapsed milliseconds of the switch
            // are logged after it.
            if (playerController.getScreenMode() == 101) {
                TESStatManager.getInstance().userBehaviorStatistics("N338");
            } else if (isFullscreen()) {
                TESStatManager.getInstance().userBehaviorStatistics("N329");
            }
            switchFullscreen();

            LogUtils.d(TAG, "swichToFullscreen:" + (System.currentTimeMillis() - tick));
        } else if (36 == v.getId()) {
            // this button has no action
        } else if (38 == v.getId()) {
            if (productOpController != null) {
                // Passes the page URL and the video URL, the same call that reportWebVideo makes.
                productOpController.onPlayerRecomm(playerController.getWebUrl(), playerController.getVideoUrl());
            }
        } else if (49 == v.getId()) {
            onFullscreenToggle();
            TESStatManager.getInstance().userBehaviorStatistics("N358");
        } else if (50 == v.getId()) {
            IntentUtils.startQQBrowser(context);
        } else if (59 == v.getId()) {
            switchOrientation();
        }
    }

    /**
     * Stops the hide timer, destroys the six ability controllers that go through
     * destroyController, and then releases the status, state and product-operation controllers.
     * errorController, cpInfoController and vipPlayController are not released here.
     */
    public void destroy() {
        panelTimer.stop();
        destroyController(cacheController);
        destroyController(collectController);
        destroyController(dlnaController);
        destroyController(episodeController);
        destroyController(liveController);
        destroyController(shareController);
        systemStatusController.release();
        stateController.release();
        productOpController.destory();
    }

    /**
     * Null-tolerant helper, since any of the ability controllers may never have been bound.
     */
    private void destroyController(VideoMediaAbilityControllerBase controller) {
        if (controller != null)
            controller.destory();
    }

    /**
     * Pulls every controller from the holder; a null holder leaves all of them unchanged. When a
     * VIP controller is present, each ad provider it exposes is linked to the matching ad
     * controller built in the constructor, and the loading hint is chosen by VIP status: VIP users
     * get the wait-for-play string, others the VIP loading hint.
     */
    public void bindControllers(IH5VideoQbAbilityControllerHolder holder) {
        if (holder != null) {
            cacheController = holder.getCacheVideoController(this);
            collectController = holder.getCollectController(this);
            dlnaController = holder.getDLNAController(this);
            episodeController = holder.getEpisodeController(this);
            liveController = holder.getLiveController(this);
            shareController = holder.getShareController(this);
            errorController = holder.getErrorController(this);
            cpInfoController = holder.getVideoCpInfoController();
            vipPlayController = holder.getVipPlayController();
            if (vipPlayController != null) {
                if (vipPlayController.getBottomBarAdvProvider() != null) {
                    vipPlayController.getBottomBarAdvProvider().setBottomBarAdvController(bottomAdvController);
                }
                if (vipPlayController.getPopAdvProvider() != null) {
                    vipPlayController.getPopAdvProvider().setPopAdvController(popAdvController);
                }
                if (vipPlayController.getFloatAdvProvider() != null) {
                    vipPlayController.getFloatAdvProvider().setFloatAdvController(floatAdvController);
                }
                stateController.setLoadingHint(vipPlayController.isVipUser() ? TESResources
                        .getString("video_progress_wait_for_play") : TESResources
                        .getString("video_vip_loading_hint_text"));
            }
        }
    }

    /**
     * Leaves fullscreen through the player's back handling rather than by setting a mode directly.
     * Outside fullscreen it does nothing.
     */
    protected void exitFullscreen() {
        if (playerController != null && isFullscreen()) {
            playerController.onBackPressed();
        }
    }

    @Override
    public void hidePanel() {
        controlBar.hideControls(true);
    }

    /**
     * Shows the bar and restarts the hide timer. hidePanel, by contrast, leaves the timer alone.
     */
    @Override
    public void showPanel() {
        controlBar.showControls(true);
        panelTimer.start();
    }

    // --------------------------------------
    // ---------- dispatch action -----------
    // --------------------------------------

    public void requestShare() {
        if (shareController != null) {
            shareController.request(null);
        }
    }

    /**
     * Tells the DLNA controller that the video has started showing. This happens only when a DLNA
     * controller is bound, the player is not already in DLNA mode, and the media capability check
     * passes.
     */
    public void notifyDlnaStart() {
        if (dlnaController != null) {
            MediaCapabilityChecker checker = MediaCapabilityChecker.getInstance(context);
            if (!(playerController.isInDlnaMode())
                    && checker.isCapable(1, 8)) {
                dlnaController.onVideoStartShowing();
            }
        }
    }

    public void setPlaybackState(int videoType) {
        playerController.setVideoType(videoType);
    }

    /**
     * Returns false when there is no episode info or no stored visit info for its video id.
     */
    public boolean isFavorite() {
        H5VideoVisitInfo visitInfo = getVisitInfo();
        return visitInfo == null ? false : visitInfo.isFavorite();
    }

    public void requestCollect() {
        if (collectController != null) {
            collectController.request(playerController.getEpisodeInfo());
        }
    }

    public void reportWebVideo() {
        if (productOpController != null) {
            productOpController.onPlayerRecomm(playerController.getWebUrl(), playerController.getVideoUrl());
        }
    }

    /**
     * Indices 0, 2, 3, 5 and 6 are checked. Any other index, such as 1 or 4, returns false. Index
     * 5 requires Wi-Fi, a bound DLNA controller, no hardware acceleration and a host type other
     * than 3.
     */
    public boolean isControlAvailable(int index) {
        boolean state = false;
        switch (index) {
            case 0:
                state = playerController.isPaused();
                break;
            case 2:
                state = playerController.hasSubtitle();
                break;
            case 3:
                state = collectController != null && playerController.getEpisodeInfo() != null
                        && playerController.isEpisodeCollectable();
                break;
            case 5:
                state = isDlnaAvailable() && !playerController.isHardwareAccelerated() && !isSpecialHost();
                break;
            case 6:
                state = productOpController.isRecommAvailable();
                break;
        }
        return state;
    }

    public int getSubtitleIndex() {
        return playerController.getSubtitleIndex();
    }

    public int getSubtitleCount() {
        return playerController.getSubtitleCount();
    }

    public void switchSubtitle(int id) {
        // subtitle ids arrive offset by -64000
        if (id < -64000)
            LogUtils.d(TAG, "doSwitchSubtitle idx error:" + id);
        // Subtracting -64000 adds 64000, so an incoming id of -63998 selects subtitle index 2.
        playerController.setSubtitleIndex(id - -64000);
    }

    public boolean isDlnaAvailable() {
        // Both a bound DLNA controller and Wi-Fi, as reported by Apn, are needed.
        return dlnaController != null && Apn.isWifiMode();
    }

    /**
     * The timer is told first, and then the pause button is refreshed.
     */
    public void onPlayStarted() {
        panelTimer.onPlayStarted();
        refreshPauseButton();
    }

    public void onPlayPaused() {
        panelTimer.onPlayPaused();
        refreshPauseButton();
    }

    /**
     * Acts only while paused. When playing it changes nothing, so the playing look is left to the
     * state controller's own updates.
     */
    private void refreshPauseButton() {
        LogUtils.d(TAG, "refreshPauseBtn : " + playerController.isPaused());
        if (playerController.isPaused()) {
            stateController.showPausedState();
        }
    }

    /**
     * The title always goes to the state controller. The product-operation controller hears about
     * it only in fullscreen.
     */
    public void setVideoTitle(String title) {
        stateController.setTitle(title);
        if (productOpController != null && isFullscreen()) {
            productOpController.onTitleChanged(title, playerController.getVideoUrl());
        }
    }

    public int getPlayerType() {
        return playerController.getFrameMode();
    }

    public boolean isCrossedPlayerFromSdk() {
        return playerController.isCrossed();
    }

    /**
     * In fullscreen with the player view hidden, the text goes to the float tip layer. In every
     * other case it is handed to the video host's toast.
     */
    @Override
    public void makeText(String txt) {
        if (!playerController.isPlayerVisible() && isFullscreen()) {
            floatTipController.showTip(txt);
        } else {
            VideoManager.getInstance().getVideoHost().showToast(txt, 1);
        }
    }

    @Override
    public boolean isLiveStreaming() {
        return playerController.isLiveStreaming();
    }

    @Override
    public String getVideoUrl() {
        return playerController.videoUrl;
    }

    public void setVideoUrl(String url) {
        playerController.videoUrl = url;
    }

    @Override
    public String getWebUrl() {
        // Never returns null: a missing page URL becomes "".
        String url = playerController.getWebUrl();
        return url == null ? "" : url;
    }

    public boolean isDownloadBlackSite() {
        return playerController.shouldSniffAgain();
    }

    public String getVideoFromSp() {
        return playerController.getSourceName();
    }

    @Override
    public void doExitPlay(boolean bUseCache) {
        playerController.doExitPlay(bUseCache);
    }

    public boolean canDownloadVideo() {
        return playerController.canPlayOffline();
    }

    public H5VideoEpisodeInfo getEpisodeInfo() {
        return playerController.getEpisodeInfo();
    }

    public boolean isVideoUrlChanged() {
        return playerController.isNewUrl();
    }

    public int getPlayerScreenMode() {
        return playerController.getScreenMode();
    }

    public int getVideoType() {
        return playerController.getVideoType();
    }

    public IH5VideoEpisoder getEpisoder() {
        return playerController.episodeController;
    }

    public boolean isPlayerInMyVideo() {
        return playerController.isPlayerInMyVideo();
    }

    public void hidePlayer() {
        playerController.hideVideoView();
    }

    @Override
    public boolean isLocalVideo() {
        return playerController.isLocalVideo();
    }

    public boolean isShowEpisodesButton() {
        return playerController.hasEpisodesAgain();
    }

    /**
     * Stores the clarity now in use under the target episode's video id before switching, so the
     * new episode starts with it. episodeInfo must be non-null, since its mVideoId is read first.
     */
    public void playEpisode(H5VideoEpisodeInfo episodeInfo, boolean bExit) {
        // set episode clarity
        VideoManager.getInstance().getH5VideoDataManager().setVideoClarity(episodeInfo.mVideoId, getCurrentHDClarity());
        playerController.switchEpisode(episodeInfo, bExit);
    }

    public void play(H5VideoInfo url) {
        playerController.play(url);
    }

    public void playLive(H5VideoInfo url) {
        playerController.playLive(url);
    }

    @Override
    public void dispatchPlay() {
        playerController.dispatchPlayOrResume();
    }

    public void dispatchPause(boolean bExit) {
        playerController.dispatchPause(bExit);
    }

    public H5VideoEpisodeInfo getLocalFileToEpisodeInfo() {
        return playerController.getLocalFileToEpisodeInfo();
    }

    @Override
    public int getCurrentHDClarity() {
        // The current clarity is the player's getVideoCount value. doSwitchHDWithClarity and
        // updateClarityState compare against it.
        return playerController.getVideoCount();
    }

    @Override
    public int getHDClarityCount() {
        // With feature 2 on and a cp-info controller bound, the clarity count comes from that
        // controller, given the current cp_info JSON. Otherwise the sniffed video type is returned
        // as the count.
        if (playerController.canUseAbility(2) && cpInfoController != null) {
            Bundle data = new Bundle();
            data.putString("cp_info", playerController.getCpInfo());
            return cpInfoController.getClarity(data);
        } else {
            return playerController.getSniffType();
        }
    }

    public IH5VideoProxy getCurrentProxy() {
        return playerController.proxy;
    }

    public boolean hasEpisode() {
        return playerController.hasEpisodes();
    }

    public boolean hasNextEpisode() {
        return playerController.isEpisodeAvailable();
    }

    public void seekTo(int position, boolean bTracking) {
        playerController.seekToPosition(position, bTracking);
    }

    public void setCurrentHDClarity(int hdClarity) {
        playerController.hdClarity = hdClarity;
    }

    public void setCurrentClassifyId(int classifyId) {
        playerController.classifyId = classifyId;
    }

    public void setCurrentLiveID(long liveId) {
        playerController.liveId = liveId;
    }

    /**
     * Picks the bar's view mode and refreshes controlState for the current screen mode. Mode 103
     * only sets view mode 1 and shows the panel. Mode 101 skips clarity, title, repeat and decode.
     * Modes 102, 104 and 105 run the full set. Any other mode changes nothing but the final push
     * of controlState. uiStatus is only logged.
     */
    private void updateButtonState(int uiStatus) {
        LogUtils.d(TAG, "updateButtonState " + uiStatus + ", mPlayerController.getScreenMode = " + playerController.getScreenMode());
        switch (playerController.getScreenMode()) {
            case 101:
                controlBar.setViewMode(3);
                updatePlayTypeState();
                updateCacheState();
                updateNextButtons();
                refreshControlBar();
                updateSmallWindowState();
                break;
            case 102:
                controlBar.setViewMode(8);
                updateClarityState();
                updatePlayTypeState();
                updateNextButtons();
                updateTitle();
                updateCacheState();
                updateRepeatState();
                refreshControlBar();
                updateSmallWindowState();
                updateDecodeState();
                break;
            case 103:
                controlBar.setViewMode(1);
                showPanel();
                break;

            case 104:
                controlBar.setViewMode(9);
                updateClarityState();
                updatePlayTypeState();
                updateNextButtons();
                updateTitle();
                updateCacheState();
                updateRepeatState();
                refreshControlBar();
                updateSmallWindowState();
                updateDecodeState();
                break;

            case 105:
                // The choice follows the screen's proportions. For example, a 1080 by 1920 screen
                // is narrower than it is tall and gets view mode 9, while 1920 by 1080 gets 8.
                if (DeviceFeatures.getScreenWidth(context) < DeviceFeatures.getScreenHeight(context)) {
                    controlBar.setViewMode(9);
                } else {
                    controlBar.setViewMode(8);
                }
                updateClarityState();
                updatePlayTypeState();
                updateNextButtons();
                updateTitle();
                updateCacheState();
                updateRepeatState();
                refreshControlBar();
                updateSmallWindowState();
                updateDecodeState();
                break;
        }
        // Runs in every mode, including modes with no case, so the bar always receives the current
        // controlState.
        controlBar.updatePlaybackInfo(controlState);
    }

    private void updateTitle() {
        String title = playerController.getTitle();
        // A null or empty title clears the main title. The second title is always set empty.
        if (!TextUtils.isEmpty(title)) {
            controlBar.setTitles(title, "");
        } else {
            controlBar.setTitles("", "");
        }
    }

    public void updateSmallWindowState() {
        // Software decoding gives 0 and any other decode mode gives 1.
        if (playerController.isSoftwareDecodeMode()) {
            this.controlState.smallWindowState = 0;
        } else {
            this.controlState.smallWindowState = 1;
        }
    }

    /**
     * clarityState is 1 when there is no clarity controller or the video is local, and 2 when
     * there is at most one clarity. Otherwise it is the current clarity plus 11; for example,
     * clarity 2 out of 3 gives 13.
     */
    public void updateClarityState() {
        if (clarityController != null) {
            if (!playerController.isLocalVideo()) {
                if (getHDClarityCount() > 1) {
                    controlState.clarityState = getCurrentHDClarity() + 11;
                } else {
                    controlState.clarityState = 2;
                }
            } else {
                controlState.clarityState = 1;
            }
        } else {
            controlState.clarityState = 1;
        }
    }

    public void updatePlayTypeState() {
        int playType = playerController.getPlayerState();
        // Player states 3, 4 and 6 (playing, paused, completed) get 1001 while playing and 1000
        // otherwise. Every other state (loading, error) gets 2: the button is disabled.
        if (playType != 4 && playType != 3 && playType != 6) {
            controlState.playState = 2;
        } else {
            if (playerController.isPlayingNow())
                controlState.playState = 1001;
            else
                controlState.playState = 1000;
        }
    }

    /**
     * The live display mode is 101 and the normal one is 100. Only the player's live-streaming
     * flag decides, not livePlay.
     */
    private void updateLiveButtons() {
        if (playerController.isLiveStreaming()) {
            controlBar.setBottomBarDisplayMode(101);
        } else {
            controlBar.setBottomBarDisplayMode(100);
        }
    }

    public void updateCacheState() {
        if (null == cacheController) {
            this.controlState.cacheState = 1;
            return;
        }

        // Value 1 is set when no cache controller is bound, when the player is hardware accelerated,
        // when the stream is live or when download is not allowed. Value 2 is set while not
        // prepared. Otherwise the value is 0 whether or not there are episodes.
        if (playerController.canPlayOffline() && !playerController.isHardwareAccelerated()
                && !playerController.isLiveStreaming()) {
            if (playerController.isNotPrepared()) {
                this.controlState.cacheState = 2;
            } else if (playerController.hasEpisodes()) {
                this.controlState.cacheState = 0;
            } else {
                this.controlState.cacheState = 0;
            }
        } else {
            this.controlState.cacheState = 1;
        }
    }

    /**
     * isPlayLocked returns false here, so bufferMode becomes 1. A subclass that overrides
     * isPlayLocked to return true gets 0.
     */
    private void updateRepeatState() {
        if (isPlayLocked()) {
            controlState.bufferMode = 0;
        } else {
            controlState.bufferMode = 1;
        }
    }

    public void updateDecodeState() {
        // Only a proxy seek state of 1 sets scaleFactor to 1. Every other value sets 0.
        if (playerController.getProxySeekState() == 1) {
            controlState.scaleFactor = 1;
        } else {
            controlState.scaleFactor = 0;
        }
    }

    public void refreshControlBar() {
        systemStatusController.refresh();
    }

    /**
     * Returns null when the player has no episode info. Otherwise it looks up the stored visit
     * info by the episode's video id.
     */
    H5VideoVisitInfo getVisitInfo() {
        H5VideoEpisodeInfo videoInfo = playerController.getEpisodeInfo();
        return videoInfo != null ? VideoManager.getInstance().getH5VideoDataManager().getVideoVisitInfo(videoInfo.mVideoId) : null;
    }

    public long getCurrentLiveId() {
        return playerController.liveId;
    }

    /**
     * When ability 2 is usable and a cp-info controller is bound, the switch becomes a cp action
     * carrying cp_info, action type 1, the current position and the requested clarity, and it is
     * sent even if that clarity is already in use. Otherwise the player receives message 218 with
     * the clarity, but only when it differs from the current one.
     */
    @Override
    public void doSwitchHDWithClarity(int qulity) {
        if (playerController.canUseAbility(2)
                && cpInfoController != null) {
            Bundle bundle = new Bundle();
            bundle.putString("cp_info", playerController.getCpInfo());
            bundle.putByte("action_type", (byte) 1);
            bundle.putInt("position", playerController.getCurrentPosition());
            bundle.putInt("clarity", qulity);
            cpInfoController.reqCpAction(bundle);

        } else {
            if (qulity != getCurrentHDClarity()) {
                playerController.sendMessageWith(218, Integer.valueOf(qulity));
            }
        }
    }

    public RelativeLayout getTopLayout() {
        return null;
    }

    public RelativeLayout getBottomLayout() {
        return null;
    }

    @Override
    public int getWidth() {
        return controlBar.getWidth();
    }

    @Override
    public int getHeight() {
        return controlBar.getHeight();
    }

    @Override
    public String getVideoTitle() {
        String result = playerController.getTitle();
        // Never returns null: a missing title becomes "".
        return result == null ? "" : result;
    }

    @Override
    public int getCurrentPosition() {
        return playerController.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return playerController.getDuration();
    }

    public Boolean isCompleted() {
        return playerController.isCompleted();
    }

    @Override
    public Boolean isPlaying() {
        // Wraps the player's isPlayingNow flag as a Boolean.
        return Boolean.valueOf(playerController.isPlayingNow());
    }

    public int getVideoPlayState() {
        return playerController.playerState;
    }

    public void onCallRingPause() {
        playerController.onCallRingPause();
    }

    public int getCurrentClassifyId() {
        return playerController.classifyId;
    }

    public void autoPauseIfNeed() {
        playerController.onActivityPauseAction();
    }

    public boolean isVideoFromMttProxy() {
        return playerController.getProxyType() == 1;
    }

    @Override
    public boolean isFullscreen() {
        return playerController.isFullScreenMode();
    }

    public void autoPlayIfNeed() {
        playerController.resumePlayIfNeed();
    }

    public void onVideoStartShowing() {
        if (productOpController != null) {
            productOpController.onVideoStartShowing();
        }
    }

    /**
     * Each call builds a new ClarityController for the given host. It is separate from the
     * clarityController field that onClick uses.
     */
    public VideoMediaAbilityControllerBase createClarityController(
            IH5VideoMediaController controller, Context ctx) {
        return new ClarityController(ctx, controller);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void showAbsoluteView(View view, FrameLayout.LayoutParams lp) {
        // Views are added on top of the bar and removed from it by dismissAbsoluteView.
        controlBar.addViewSafely(view, lp);
    }

    @Override
    public void dismissAbsoluteView(View view) {
        controlBar.removeViewSafely(view);
    }

    public void setLoadingState(int loadingFlag) {
        stateController.setLoadingState(loadingFlag);
    }

    public void setBufferState(int percent) {
        stateController.setBufferState(percent);
    }

    public void setErrorState(int error) {
        stateController.setErrorState(error);
    }

    /**
     * The sub panel and the state controller see the new state first, so needsButtonUpdate is read
     * after updateUiState has taken it in. Panel visibility is settled next, buttons are rebuilt
     * only when asked, a screen-mode change is reported by comparing against lastScreenMode, and
     * the live button mode is refreshed on every call. The time taken is logged.
     */
    public void updateUIState(int uiStatus) {

        LogUtils.d(TAG, "updateUIState " + uiStatus);

        final long tick1 = System.currentTimeMillis();

        if (subPanel != null) {
            subPanel.onStateChanged(uiStatus);
        }
        stateController.updateUiState(uiStatus);
        // A state 6 in fullscreen also tells the product-operation controller that playback
        // stopped, with both URLs.
        if (uiStatus == 6 && productOpController != null && isFullscreen())
            productOpController.onPlayerStopped(playerController.getWebUrl(), playerController.getVideoUrl());
        updatePanelByMode(uiStatus);
        if (stateController.needsButtonUpdate())
            updateButtonState(uiStatus);
        final int screenMode = playerController.getScreenMode();
        // lastScreenMode is updated only after onScreenModeChanged has run, so each mode change is
        // reported once.
        if (lastScreenMode != screenMode) {
            onScreenModeChanged(screenMode);
            lastScreenMode = screenMode;
        }
        updateLiveButtons();

        LogUtils.d(TAG, "updateUIState useTime:" + (System.currentTimeMillis() - tick1));
    }

    public void setControlsVisible(boolean visible) {
        stateController.setControlsVisible(visible);
    }

    /**
     * In fullscreen, binding a new player also resets the product-operation state.
     */
    public void bindPlayer(IMediaPlayer player) {
        stateController.bindPlayer(player);
        if (productOpController != null && isFullscreen()) {
            productOpController.resetOperation();
        }
    }

    public void resetState() {
        stateController.reset();
    }

    public void onSeekStart() {

    }

    public void onSeekEnd() {

    }

    public void onDownloadTaskUpdate(DownloadTaskInfo task) {

    }

    public void onLoadingFinished() {

    }

    public void refreshState() {
        updateClarityState();
    }

    public void resetBuffering() {
        stateController.resetBuffering();
    }

    // The engine's or the P2P player's fill progress (percent); negative values carry none.
    public void onPlayerInfo(int percent) {
        if (percent >= 0)
            stateController.setBufferState(percent);
    }

    // The page's web core plays the video itself: the controller shows nothing of its own over it.
    public void onWebCorePlay() {
        stateController.reset();
    }

    public void setLocalSource(boolean local) {
        stateController.setLocalSource(local);
    }

    public void showSidePanel() {
        quickPanel.show();
    }

    /**
     * Clears the state controller's error and asks the product-operation controller to retry.
     * productOpController is used without a null check here.
     */
    public void onSwitchFullscreenError() {
        stateController.clearError();
        productOpController.onRetry();
    }


/****************************************************/
// button control
/****************************************************/

    public void onPlayButtonClick() {
        playerController.waitForClick = false;
        if (stateController.needsRetry()) {
            retryPlay(false, false);
        } else {
            if (!playerController.canAttachToPage() && playerController.getScreenMode() == 101) {
                playerController.switchScreen(playerController.getDefaultScreenMode());
            }
            if (productOpController != null && isFullscreen()) {
                if (playerController.isPlayingNow()) {
                    productOpController.onPlayerPaused(playerController.getWebUrl(), playerController.getVideoUrl());
                } else {
                    productOpController.resetOperation();
                }
            }
            togglePlayPause();
        }
    }

    /**
     * Both directions tell the state controller before the player. Pausing passes true to
     * dispatchPause, and playing records frame-mode stat 2 before resuming.
     */
    void togglePlayPause() {
        if (playerController.isPlayingNow()) {
            LogUtils.d(TAG, "WDP:PauseButton pressed.");
            stateController.onPauseClicked();
            playerController.dispatchPause(true);
        } else {
            LogUtils.d(TAG, "WDP:PlayButton pressed.");
            stateController.onPlayClicked();
            playerController.setFrameModeStat(2);
            playerController.dispatchPlayOrResume();
        }
    }

    /**
     * The steps run in this order: retry first, then leave mode 101 unless canAttachToPage is true,
     * then reload only when asked.
     */
    public void retryPlay(boolean bResetPlayerType, boolean forceReload) {
        playerController.retryPlay(bResetPlayerType);

        if (!(playerController.canAttachToPage()) && playerController.getScreenMode() == 101) {
            playerController.switchScreen(playerController.getDefaultScreenMode());
        }
        if (forceReload) {
            playerController.reload();
        }
    }

    /**
     * From mode 103 it returns to the player's default mode. In any other fullscreen mode it calls
     * enterFullscreen. Outside fullscreen it does nothing.
     */
    void onFullscreenToggle() {
        if (playerController.getScreenMode() == 103) {
            setScreenMode(playerController.getDefaultScreenMode());
        } else if (isFullscreen()) {
            enterFullscreen();
        }
    }

    public void setScreenMode(int mode) {
        playerController.switchScreen(mode);
    }

    /**
     * While the device check passes and the guide flag is unset, it shows the hint, saves the flag
     * and does not switch mode, so it is the next call that switches to mode 103. Elsewhere it
     * switches to 103 straight away.
     */
    public void enterFullscreen() {
        if (DeviceModel.isMiuiCompatible() && !PlayerEngineConfig.getInstance().isGuideShown()) {
            showFullscreenTip();
            PlayerEngineConfig.getInstance().setGuideShown(true);
        } else {
            setScreenMode(103);
        }
    }

    public void showFullscreenTip() {
        // Does nothing when no hinter has been assigned.
        if (floatWndHinter != null)
            floatWndHinter.show();
    }

    public void onScreenButtonClick() {
        // Acts only from mode 101. Other modes ignore the button.
        if (playerController.getScreenMode() == 101) {
            enterFullscreen();
        }
    }

    /**
     * Mode 101 goes to the default mode and fullscreen goes to 101, which makes these two a
     * toggle. Any other mode is left unchanged.
     */
    protected void switchFullscreen() {
        if (playerController.getScreenMode() == 101) {
            playerController.switchScreen(playerController.getDefaultScreenMode());
        } else if (isFullscreen()) {

            playerController.switchScreen(101);
        }
    }

    /**
     * Swaps modes 102 and 104. In mode 105 it picks from the bar's own size: a 720 by 1280 bar
     * goes to 102, and a wider one goes to 104. Other modes are ignored.
     */
    protected void switchOrientation() {
        if (playerController.getScreenMode() == 102) {
            playerController.switchScreen(104);
        } else if (playerController.getScreenMode() == 104) {
            playerController.switchScreen(102);
        } else if (playerController.getScreenMode() == 105) {
            if (getWidth() < getHeight()) {
                playerController.switchScreen(102);
            } else {
                playerController.switchScreen(104);
            }
        }
    }

    /**
     * In mode 103 a paused video is resumed first. The controls are then toggled in every mode.
     */
    void onResumeControls() {
        if (playerController.getScreenMode() == 103) {
            if (playerController.isPaused()) {
                togglePlayPause();
            }
        }
        controlBar.toggleControls();
    }

    public boolean isControlsLocked() {
        return controlBar.isLocked();
    }

    public void removeControls() {
        LogUtils.d(TAG, "removeControlView = ");
    }

    public void restoreControls() {
        LogUtils.d(TAG, "restoreControlView = ");
    }

    protected void previewPosition(int position, boolean showMessage, boolean forward) {
        stateController.setPreviewPosition(position);
        // The progress message floats only when asked: while the seek bar is dragged
        // (seekToProgress passes isTrackingTouch) or a swipe seeks. The position is set either way.
        if (showMessage)
            floatTipController.showMessage(3, stateController.getProgressMessage(-1, position), forward);
    }

    /* UIStatus pre-process*/
    private void updatePanelByMode(int event) {
        switch (event) {
            case 3:
                if (playerController.getScreenMode() == 101) {
                    showPanel();
                } else if (playerController.isFullScreenMode()) {
                    panelTimer.start();
                }
                break;

            case 4: {
                if (playerController.getScreenMode() == 101) {
                    showPanel();
                }
            }
            break;

            case 6:
                if (!isFullscreen() && playerController.getScreenMode() != 101) {
                    return;
                }
                if (playerController.isEpisodeAvailable()) {
                    hidePanel();
                } else {
                    showPanel();
                }
                break;

            default:
                hidePanel();
        }
    }

    public OverlayParams getControlState() {
        return controlState;
    }

    public void setProgressRange(int currentPos, int bufferPos, boolean seekable) {
        // Passes the playback and buffered positions, with the seekable flag, to the state
        // controller.
        stateController.setProgressRange(currentPos, bufferPos, seekable);
    }

    // init view.
    public void initViews() {
        // The bar fills the whole player. This also creates progressPreview, which
        // onOrientationChanged needs.
        playerController.addControlView(controlBar,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        progressPreview = new ProgressPreviewController(context, playerController, this, floatTipController);
        quickPanel.init();
        // The float ad layer is registered as the player's layout listener.
        playerController.setLayoutListener(floatAdvController);
    }

    // SeekBar progress changed.
    @Override
    public void onSeekProgress(VideoSeekBar seekBar, int progress, boolean fromUser) {
        boolean isForward = this.progress <= progress ? true : false;
        this.progress = progress;
        seekToProgress(this.progress, isForward);
        LogUtils.d("setProgress", "onProgressChanged :" + this.progress);
    }


    // SeekBar touch start.
    @Override
    public void onSeekStart(VideoSeekBar seekBar) {
        isTrackingTouch = true;

        // The seek guide flag is persisted, so the guide shows only on the first drag in
        // fullscreen.
        if (!PlayerEngineConfig.getInstance().isSeekGuideShown() && isFullscreen()) {
            floatTipController.showSeekGuide();
            PlayerEngineConfig.getInstance().setSeekGuideShown(true);
        }
        LogUtils.d("riceVideo", "onStartTrackingTouch");
    }

    // SeekBar touch end.
    @Override
    public void onSeekStop(VideoSeekBar seekBar) {
        // The flag is cleared before the seek is applied. The seek itself happens only here, on
        // release, not during the drag.
        isTrackingTouch = false;
        applySeekProgress();
        LogUtils.d("riceVideo", "onStopTrackingTouch");

    }

    /**
     * Reads the field, which onSeekProgress sets to the same value just before. The duration is
     * cast to long so that a duration of 3,000,000 times 1000 does not overflow int. For example,
     * a duration of 120000 at progress 250 previews 30000.
     */
    private void seekToProgress(int progress, boolean isForward) {
        previewPosition((int) ((long) playerController.getDuration() * this.progress / 1000L),
                isTrackingTouch, isForward);
    }

    private void applySeekProgress() {
        long duration = playerController.getDuration();
        // The int progress times the long duration is computed in long. For example, progress 500
        // of a duration of 90000 gives 45000.
        long newposition = (progress * duration) / 1000L;
        // A result of 0, from progress 0 or from a duration of 0, is bumped to 1, so the player is
        // never asked to seek to 0 here.
        if (0 == newposition)
            newposition = 1;

        stateController.setSeekProgress(progress);

        // The logged ratio turns the position back into thousandths and falls back to 0 when the
        // duration is 0, which avoids a division by zero.
        LogUtils.d("setProgress", "doSeekTo pos = " + newposition + " " + (duration > 0 ? 1000L * newposition / duration : 0));

        playerController.seekToPosition((int) newposition, true);
        // After the seek, the float tip is shown with a 200 delay.
        floatTipController.showTipDelayed(200);
    }


    // ControlsStateListener implement
    @Override
    public void onControlsHidden() {
        stateController.onControlsHidden();
        panelTimer.start();
    }

    @Override
    public void onControlsShown() {
        stateController.onControlsShown();
        panelTimer.cancel();
    }

    @Override
    public void onLocked() {
        // The bar's lock state is mirrored into the player.
        playerController.setScreenLocked(true);
    }

    @Override
    public void onUnlocked() {
        playerController.setScreenLocked(false);
    }

    @Override
    public void setControllerBtnStatus(int previousVisible, int nextVisible) {
        // Stores the previous and next flags and pushes the whole controlState at once, without
        // waiting for updateButtonState.
        controlState.setParam(previousVisible, nextVisible);
        controlBar.updatePlaybackInfo(controlState);
    }

    public String getEpisodeUrl() {
        return playerController.episodeWebUrl;
    }

    /**
     * The live branch sets only episodeState. ratioWidth is written only in the episode branch, so in the
     * other branches it keeps its previous value.
     */
    private void updateNextButtons() {
        if (playerController.isLiveStreaming() || playerController.livePlay) {
            if (liveController != null) {
                this.controlState.episodeState = 0;
            } else {
                this.controlState.episodeState = 1;
            }

        } else if (episodeController != null) {
            // Outside live playback, the episode button shows (0) when episodes exist again or the
            // video is local. Separately, ratioWidth is 0 when a next episode is available and 1
            // otherwise.
            if (playerController.hasEpisodesAgain()) {
                this.controlState.episodeState = 0;
            } else if (playerController.isLocalVideo()) {
                this.controlState.episodeState = 0;
            } else {
                this.controlState.episodeState = 1;
            }

            if (playerController.isEpisodeAvailable()) {
                this.controlState.ratioWidth = 0;
            } else {
                this.controlState.ratioWidth = 1;
            }
        } else {
            this.controlState.episodeState = 1;
        }
    }

    public boolean isSpecialHost() {
        // Host type 3 hides the DLNA control through isControlAvailable index 5.
        return VideoManager.getInstance().getVideoHostType() == 3;
    }

    public void addControlView(View view, ViewGroup.LayoutParams layoutParams) {
        playerController.addControlView(view, layoutParams);
    }

    public void removeControlView(View view) {
        playerController.removeControlView(view);
    }

    public SubPanel getSubPanel() {
        // Created once and then reused. It gets the same view id, 53, as the bar.
        if (subPanel == null) {
            subPanel = new SubPanel(context);
            subPanel.setListener(this);
            subPanel.setPlayer(playerController);
            subPanel.setId(53);
        }

        return subPanel;
    }

    /**
     * When ability 1 is usable and a cp-info controller is bound, the cache request goes out as a
     * cp action with cp_info and action type 2. Otherwise it falls back to the cache controller,
     * if one is bound.
     */
    public void requestCacheAction() {
        if (playerController.canUseAbility(1)
                && cpInfoController != null) {
            Bundle data = new Bundle();
            data.putString("cp_info", playerController.getCpInfo());
            data.putByte("action_type", (byte) 2);
            cpInfoController.reqCpAction(data);
        } else {
            if (cacheController != null)
                cacheController.request(null);
        }
    }

    public IVideoWebViewProxy getWebViewProxy() {
        return playerController.getWebViewProxy();
    }

    /**
     * Handles keys only in fullscreen; outside it, every key returns false. On down, back, volume,
     * menu and search are recorded in lastKeyCode and consumed, and volume keys also adjust the
     * volume through the float tips. On up, the same keys are consumed, but back leaves fullscreen
     * and menu toggles the controls only when the last recorded down was the same key. Other keys
     * return false.
     */
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        if (isFullscreen()) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // A back up after a volume down, for example, is consumed without leaving
                        // fullscreen.
                        if (lastKeyCode == KeyEvent.KEYCODE_BACK) {
                            exitFullscreen();
                        }
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if (lastKeyCode == KeyEvent.KEYCODE_MENU) {
                            // Menu key toggles the control panel
                            controlBar.toggleControls();
                        }
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;

                }
            } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        lastKeyCode = KeyEvent.KEYCODE_BACK;
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        floatTipController.adjustVolume(true);
                        lastKeyCode = KeyEvent.KEYCODE_VOLUME_UP;
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        floatTipController.adjustVolume(false);
                        lastKeyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        lastKeyCode = KeyEvent.KEYCODE_MENU;
                        result = true;
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        lastKeyCode = KeyEvent.KEYCODE_SEARCH;
                        result = true;
                        break;
                }
            }
        }

        return result;
    }

    public void onResponse(boolean shown, Object msg,
                           VideoMediaAbilityControllerBase controler) {
    }

    public void onMediaAbilityControllerShow(VideoMediaAbilityControllerBase controler) {
        // Lets the hide timer know that an ability controller's panel has appeared.
        panelTimer.onControllerShown(controler);
    }

    public void registerController(VideoMediaAbilityControllerBase controler) {
        // Ability controllers register with the hide timer. onScreenModeChanged and
        // onOrientationChanged remove productOpController from it.
        panelTimer.register(controler);
    }

    public void onPanelTimerStart() {
        panelTimer.start();
    }

    public void dismissFloatTips() {

        floatTipController.dismiss();
    }

    public void resetFloatTips() {
        floatTipController.reset();
    }

    public void setPlayerUrl(String url) {
        playerController.setVideoUrlInternal(url);
    }

    public boolean isScreenLocked() {
        return false;
    }

    public boolean isPlayLocked() {
        return false;
    }

    public int getVideoId() {
        return playerController.getVideoID();
    }

    /**
     * Modes 101 and 103 reset the hide timer; any other mode removes productOpController from
     * it.
     */
    public void onScreenModeChanged(int screenMode) {
        LogUtils.d(TAG, "onscreenchange");
        if (screenMode == 103 || screenMode == 101) {
            panelTimer.reset();
        } else {
            panelTimer.removeController(productOpController);
        }
        // The float tips are refreshed on every mode change.
        floatTipController.refresh();
    }

    public void autoPauseCall() {
        playerController.reload();
    }

    public int getTopBarHeight() {

        return controlBar.getTopBarHeight();
    }

    public int getBottomBarHeight() {

        return controlBar.getBottomBarHeight();
    }

    public Object invokePlayerMethod(String action, Bundle args) {
        // Forwards the action name and arguments to the player's web-view misc callback and
        // returns its result unchanged.
        return playerController.invokeWebViewMiscCallback(action, args);
    }

    /**
     * Orientation 2 is treated as landscape. progressPreview comes from initViews, so initViews
     * must run before the first orientation change. In mode 105 the view mode follows the new
     * orientation.
     */
    public void onOrientationChanged(int orientation) {
        if (playerController.getScreenMode() == 105) {
            if (orientation == 2) {
                controlBar.setViewMode(8);
            } else {
                controlBar.setViewMode(9);
            }
            panelTimer.removeController(productOpController);
            floatTipController.refresh();
        }
        // These run in every screen mode, not just 105. productOpController and progressPreview
        // are used without null checks. Orientation 2 tells the bottom ad controller it is
        // visible, and any other value tells it it is not.
        productOpController.onOrientationChanged(orientation);
        progressPreview.setLandscape(orientation == 2);
        if (popAdvController != null) {
            popAdvController.refresh();
        }
        if (bottomAdvController != null) {
            bottomAdvController.onVisibilityChanged(orientation == 2);
        }
    }

    public void updateProgressState(int position) {
        // The position is paired with the player's current duration for the state controller.
        stateController.updateProgress(position, playerController.getDuration());
    }
}
