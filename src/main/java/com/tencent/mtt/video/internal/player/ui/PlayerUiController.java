/*
 * Sits between H5VideoPlayer and the control view: updateUiState and the buffering, error and
 * progress calls set overlayMode and uiState, then push the matching data into the view. Waits are
 * timed by delayed messages on ControllerMessageHandler: 100 after NO_DATA_DELAY while a network
 * source buffers, 102 after LOADING_TIMEOUT while preparing, and 103 for the progress poll.
 * Message 101 carries the buffer percent from other threads. Playing, an error and reset cancel
 * the pending waits, and release removes every queued message.
 */
package com.tencent.mtt.video.internal.player.ui;

import android.text.TextUtils;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.browser.export.media.IMediaPlayer;
import com.tencent.mtt.video.internal.player.H5VideoPlayer;
import com.tencent.mtt.video.internal.player.ui.controls.LoadingStatus;
import com.tencent.mtt.video.internal.player.ui.controls.OverlayParams;
import com.tencent.mtt.video.internal.player.ui.controls.ProgressInfo;
import com.tencent.mtt.video.internal.player.ui.controls.VideoMediaControllerView;

import java.util.Locale;

/**
 * Turns player states into what the control view shows: the centre overlay (10 none, 11 loading,
 * 13 play button, 14/15 error), the loading status, the play/pause button and the progress,
 * polled every second while the video plays with the controls shown.
 * Player states: -1 reset, 0 waiting for a tap, 2 preparing, 3 playing, 4 paused, 6 completed,
 * 8 error.
 */
public class PlayerUiController {
    /**
     * Milliseconds between two progress polls (message 103).
     */
    static final int PROGRESS_INTERVAL = 1000;
    /**
     * Milliseconds of preparing before message 102 fires; restarted on each entry to state 2.
     */
    static final int LOADING_TIMEOUT = 30000;
    /**
     * Milliseconds of buffering a network source before message 100 fires.
     */
    static final int NO_DATA_DELAY = 10000;
    final H5VideoMediaController mediaController;
    final H5VideoPlayer player;
    final VideoMediaControllerView view;
    private final ControllerMessageHandler handler = new ControllerMessageHandler(this);
    /**
     * Reused for every update: progress and bufferedProgress are per mille of the bar, text is the
     * time label.
     */
    private final ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Reused for the loading overlay; percent is set to -1 on each entry to overlay 11 and by
     * reset.
     */
    private final LoadingStatus loadingStatus = new LoadingStatus();
    /**
     * What the retry text acts on: 0 nothing, 2 retry with another player, 3 retrying, 4 storage
     * full, 6 no video url, 8 play error, 10 full screen switch failed, 15 plugin failed,
     * 16 loading timed out.
     */
    private int uiState;
    /**
     * -100 is no player state, so the first real state always sets stateChanged.
     */
    private int playerState = -100;
    /**
     * The overlay last sent to the view; needsRetry, resetBuffering and onPlayClicked read it.
     */
    private int overlayMode = 10;
    /**
     * Stays set until needsButtonUpdate clears it, so several changes between two reads count
     * once.
     */
    private boolean stateChanged;
    private int buttonScreenMode;
    private String loadingHint = "";
    // A local source waits for no network: no no-data tip.
    private boolean localSource;

    /**
     * The media controller listens to the view's controls; release removes it again.
     */
    public PlayerUiController(H5VideoMediaController mediaController, H5VideoPlayer player, VideoMediaControllerView view) {
        this.mediaController = mediaController;
        this.player = player;
        this.view = view;
        view.setControlsStateListener(mediaController);
    }

    public int getUiState() {
        return uiState;
    }

    // A retry (2 or 3) loads again.
    public void setUiState(int state) {
        uiState = state;
        if (state == 2 || state == 3) {
            showOverlay(11);
        }
    }

    public boolean isRetrying() {
        return uiState == 3;
    }

    public boolean needsRetry() {
        return overlayMode == 14 || overlayMode == 15;
    }

    public void setLoadingHint(String hint) {
        loadingHint = hint;
    }

    public void setTitle(String title) {
        view.setTitles(title, "");
    }

    /**
     * States without a case (such as 1, 5 or 7) only refresh the play button. Example: 2 shows
     * loading and arms 102 for 30000 ms; a 3 before then cancels it.
     */
    public void updateUiState(int state) {
        stateChanged |= state != playerState;
        playerState = state;
        switch (state) {
            case -1:
                reset();
                break;
            case 0:
            case 6:
                showOverlay(13);
                break;
            case 2:
                showOverlay(11);
                // Removing first leaves a single timeout pending when preparing is reported twice.
                handler.removeMessages(102);
                handler.sendEmptyMessageDelayed(102, LOADING_TIMEOUT);
                break;
            case 3:
                handler.removeMessages(100);
                handler.removeMessages(102);
                // Playing clears any retry or error state.
                uiState = 0;
                showOverlay(10);
                updatePanel();
                break;
            case 4:
                showPausedState();
                break;
            case 8:
                // An error overlay already up keeps its own text instead of the generic play
                // error.
                if (!needsRetry()) {
                    setErrorState(8);
                }
                break;
        }
        // Follows the player's live flag, not the state, so states without a case also update the
        // button.
        refreshPlayButton(player.isPlayingNow());
    }

    // True once after a state or screen mode change, so the buttons are laid out again.
    public boolean needsButtonUpdate() {
        int mode = player.getScreenMode();
        boolean update = stateChanged || mode != buttonScreenMode;
        stateChanged = false;
        buttonScreenMode = mode;
        return update;
    }

    public void showPausedState() {
        showOverlay(13);
        refreshPlayButton(false);
    }

    public void onPauseClicked() {
        // Stops the progress poll; entering state 3 restarts it through updatePanel.
        handler.removeMessages(103);
        refreshPlayButton(false);
    }

    public void onPlayClicked() {
        // Only the play-button overlay is cleared; a loading or error overlay stays.
        if (overlayMode == 13) {
            showOverlay(10);
        }
        refreshPlayButton(true);
    }

    // Non-zero: buffering started; 0: it ended.
    public void setLoadingState(int loadingFlag) {
        // Example: a stream stalls, flag 1 shows loading and arms 100 for 10000 ms; flag 0 before
        // then cancels it.
        if (loadingFlag == 0) {
            resetBuffering();
        } else {
            showOverlay(11);
            handler.removeMessages(100);
            if (!localSource)
                handler.sendEmptyMessageDelayed(100, NO_DATA_DELAY);
        }
    }

    public void setLocalSource(boolean local) {
        localSource = local;
        // Switching to a local source also drops a no-data timer already armed.
        if (local)
            handler.removeMessages(100);
    }

    // Buffered percent 0..100; may come from any thread.
    public void setBufferState(int percent) {
        // Sent through the handler, so the view is updated on the handler's thread.
        handler.obtainMessage(101, Integer.valueOf(percent)).sendToTarget();
    }

    // Per mille; the full amount ends the buffering.
    void setLoadingProgress(int permille) {
        // Integer division: 456 per mille shows 45 percent.
        loadingStatus.percent = permille / 10;
        loadingStatus.message = loadingHint;
        view.onLoadingStatusChanged(loadingStatus);
        if (permille >= 1000) {
            resetBuffering();
        }
    }

    public void resetBuffering() {
        handler.removeMessages(100);
        // Only the loading overlay is cleared; an error or play-button overlay stays.
        if (overlayMode == 11) {
            showOverlay(10);
        }
    }

    public void setErrorState(int error) {
        showStatusTip(error, null, true);
    }

    void showStatusTip(int state, String msg, boolean retry) {
        // Both waits are cancelled so no timeout replaces the tip.
        uiState = state;
        handler.removeMessages(100);
        handler.removeMessages(102);
        // Without a message the text follows the state: 15 plugin failed, 6 bad address, 16 no
        // data, any other play failed.
        if (TextUtils.isEmpty(msg)) {
            msg = TESResources.getString(state == 15 ? "video_download_so_failed_text" : state == 6 ? "video_error_adress"
                    : state == 16 ? "video_no_data_tips" : "video_play_failed_text");
        }
        loadingStatus.errorText = msg;
        loadingStatus.retryText = retry ? TESResources.getString("video_download_so_failed_retry") : null;
        loadingStatus.endText = retry ? TESResources.getString("video_download_so_failed_end") : null;
        // Every state but 15 uses the general error overlay 14.
        showOverlay(state == 15 ? 15 : 14);
    }

    public void clearError() {
        // uiState is always cleared; the overlay only when it shows an error.
        uiState = 0;
        if (needsRetry()) {
            showOverlay(10);
        }
    }

    public void setControlsVisible(boolean visible) {
        if (visible) {
            view.showControls(false);
        } else {
            view.hideControls(false);
        }
    }

    // A new media player starts from nothing.
    public void bindPlayer(IMediaPlayer mediaPlayer) {
        // Zeroes the bar; updatePanel then reads the position from the player and may start
        // polling.
        progressInfo.progress = 0;
        progressInfo.bufferedProgress = 0;
        updatePanel();
    }

    public void reset() {
        // Drops every pending message, the timeouts and the progress poll included, before the bar
        // is emptied.
        handler.removeCallbacksAndMessages(null);
        uiState = 0;
        localSource = false;
        loadingStatus.percent = -1;
        progressInfo.progress = 0;
        progressInfo.bufferedProgress = 0;
        progressInfo.text = "";
        view.updateProgress(progressInfo);
        showOverlay(10);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        view.setControlsStateListener(null);
    }

    // While the seek bar or a swipe picks a position: the bar and the time show it at once.
    public void setPreviewPosition(int position) {
        // bufferedProgress is left as it was, so the buffered part keeps its last value.
        showProgress(position, player.getDuration());
    }

    // duration -1: the player's.
    public String getProgressMessage(int duration, int position) {
        // Example: duration -1, position 65000 and a player duration of 3723000 give "01:05 /
        // 01:02:03".
        return formatTime(position) + " / " + formatTime(duration < 0 ? player.getDuration() : duration);
    }

    public void setProgressRange(int current, int buffered, boolean seekable) {
        // Takes ready per-mille values and leaves the time text unchanged.
        view.setBottomBarDisplayMode(seekable ? 100 : 101);
        progressInfo.progress = current;
        progressInfo.bufferedProgress = buffered;
        view.updateProgress(progressInfo);
    }

    // After a drag the bar keeps the chosen place until the player reports again.
    public void setSeekProgress(int progress) {
        progressInfo.progress = progress;
        view.updateProgress(progressInfo);
    }

    public void onControlsShown() {
        updatePanel();
    }

    public void onControlsHidden() {
        handler.removeMessages(103);
    }

    public void updateProgress(int position, int duration) {
        // Scaled by 10 to the bar's per-mille range.
        progressInfo.bufferedProgress = player.getBufferPercent() * 10;
        showProgress(position, duration);
    }

    private void showProgress(int position, int duration) {
        // Long math keeps 1000 * position from overflowing int; 90000 of 3600000 ms gives 25. A
        // duration of 0 or less shows 0.
        progressInfo.progress = duration > 0 ? (int) (1000L * position / duration) : 0;
        progressInfo.text = getProgressMessage(duration, position);
        view.updateProgress(progressInfo);
    }

    // Message 103: refreshes the progress, again every second while playing with the controls shown.
    void updatePanel() {
        handler.removeMessages(103);
        // While the user drags, the bar keeps the drag position instead of the player's.
        if (!mediaController.isTrackingTouch) {
            updateProgress(player.getCurrentPosition(), player.getDuration());
        }
        // The next poll is armed only while playing with visible controls; onControlsShown starts
        // it again.
        if (player.isPlayingNow() && view.isControlsVisible()) {
            handler.sendEmptyMessageDelayed(103, PROGRESS_INTERVAL);
        }
    }

    private void showOverlay(int mode) {
        overlayMode = mode;
        view.setOverlayMode(mode);
        loadingStatus.message = loadingHint;
        // Entering the loading overlay drops any stale percentage.
        if (mode == 11) {
            loadingStatus.percent = -1;
        }
        view.onLoadingStatusChanged(loadingStatus);
    }

    private void refreshPlayButton(boolean playing) {
        OverlayParams params = mediaController.getControlState();
        // A playState of 2 set by the media controller is kept; otherwise 1001 is playing and 1000
        // paused.
        if (params.playState != 2) {
            params.playState = playing ? 1001 : 1000;
        }
        view.updatePlaybackInfo(params);
    }

    static String formatTime(int ms) {
        // Negative times show as zero, and an hour or more adds the hours field: 3723000 ms gives
        // 01:02:03.
        int s = Math.max(ms, 0) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
