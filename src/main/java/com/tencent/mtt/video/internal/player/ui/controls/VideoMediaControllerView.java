/*
 * Draws and drives on-screen video controls. A view mode picks which children exist: bars, a lock
 * button and small-window buttons. An overlay mode picks a centered loading, error or play
 * overlay. A controls state tracks whether those children are shown, hidden, animating or changing
 * lock. setViewMode rebuilds the child list from lazily created, cached views and records the mode
 * that every later update method checks before touching a bar. Visibility goes through
 * setControlsState, animations finish back into it from onAnimationEnd, and clicks, seek callbacks
 * and unhandled touch and key events are forwarded to listeners the owner sets.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.tencent.common.resources.TESResources;
import com.tencent.common.stat.TESStatManager;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.common.wup.QBServiceProxy;
import com.tencent.mtt.video.internal.player.ui.BatteryVisibilityListener;
import com.tencent.mtt.video.internal.player.ui.base.VideoSeekBar;
import com.tencent.mtt.video.internal.player.ui.base.StateImageView;
import com.tencent.mtt.video.internal.player.ui.base.StateTextView;

public class VideoMediaControllerView extends FrameLayout implements View.OnClickListener, Animation.AnimationListener, VideoSeekBar.SeekBarListener {

    /**
     * Cached so that a top bar created later, in showTopBar, still gets the titles set before it
     * existed.
     */
    private String title;
    private String subtitle;

    private OnTouchListener interceptTouchListener;
    private BatteryVisibilityListener visibilityListener;
    // The float ad layer hears the bottom bar's visibility too.
    private BatteryVisibilityListener advLayer;

    /**
     * Callbacks fired from setControlsState and setLockState; the hidden and shown callbacks fire
     * on every request to change state, even when the state itself does not move.
     */
    public static interface ControlsStateListener {

        void onControlsShown();
        void onControlsHidden();
        void onLocked();
        void onUnlocked();

    }

    /**
     * Read once, when the class loads, from TESResources; the insets pad each button's touch area
     * on every side beyond its drawable.
     */
    public static final int buttonInset = TESResources.getDimensionPixelSize("video_dp_18");
    public static final int unlockMargin = TESResources.getDimensionPixelSize("video_dp_20");
    public static final int closeInset = TESResources.getDimensionPixelSize("video_dp_6");
    public static final int smallWindowInset = TESResources.getDimensionPixelSize("video_dp_8");
    public static final int seekBarColor = TESResources.getColor("video_bar_bg");
    public static final int topBarColor = TESResources.getColor("video_bar_bg");
    public static final int bottomBarColor = TESResources.getColor("video_bar_bg");

	public static boolean enabled = false;

    protected Context context;
    private View.OnClickListener clickListener;
	private VideoSeekBar.SeekBarListener seekBarListener;
    private ControlsStateListener stateListener;
    private View.OnTouchListener touchListener;
    private View.OnKeyListener keyListener;

    BaseOverlayView overlayView;
    StateImageView unlockButton;
    StateTextView smallWindowButton;
    StateImageView closeButton;
    StateImageView toFullscreenButton;
    StateImageView zoomHint;
	TopBar topBar;
	ControlBar bottomBar;
	private SpannableString hintText;

    // 0 visible, 1 hidden, 2 animating in, 3 animating out, 4 and 5 bar transitions
    private int controlsState = 1;
    // 0 unlocked, 1 locked
    private int lockState = 0;
    /**
     * Starts at 7, so a first setViewMode(7) is a no-op and leaves the view empty.
     */
    private int viewMode = 7;
    /**
     * Starts at -1 so that the first setOverlayMode call always takes effect.
     */
    private int overlayMode = -1;
    AnimationSet topAnimation;
    AnimationSet bottomAnimation;
	Handler handler = null;
	
	/**
	 * Mirrors the focus setup so setFocusEnabled only touches the view's focus flags when the
	 * value flips.
	 */
	private boolean focusEnabled = false;

    ProgressInfo progressInfo;
    LoadingStatus loadingStatus;

    public VideoMediaControllerView(Context context) {
        super(context);
        this.context = context;
        this.progressInfo = new ProgressInfo();
        this.loadingStatus = new LoadingStatus();
    }

    /**
     * Must only run after the top bar has been detached, as setViewMode does with
     * removeAllViewsInLayout, because addView on a view that still has a parent throws.
     */
    public void showTopBar() {
        if (topBar == null) {
            topBar = new TopBar(context, this);
            topBar.setAnimationListener(this);
            // Pushes titles cached by setTitles into the newly created bar.
            setTitles(title, subtitle);
        }
        // New children take getControlsVisibility, so they start hidden unless the controls are
        // settled in state 0.
        topBar.setVisibility(getControlsVisibility());
        LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topBar.getBarHeight());
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        addView(topBar, lp);
    }

    public void showBottomBar() {
		if (bottomBar == null) {
			bottomBar = new ControlBar(context, this);
			bottomBar.setAnimationListener(this);
			bottomBar.setSeekListener(this);
			bottomBar.setTitle(hintText);
		}
        // Routed through setBottomBarVisibility so both listeners learn the bar's visibility on
        // every re-add.
        setBottomBarVisibility(getControlsVisibility());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, bottomBar.getHeightForMode());
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        addView(bottomBar, lp);
    }

    /**
     * Requires bottomBar to exist. Listeners get a boolean, so GONE and INVISIBLE both arrive as
     * false.
     */
    void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility == VISIBLE);
        }
        if (advLayer != null) {
            advLayer.onVisibilityChanged(visibility == VISIBLE);
        }
    }

    public void showUnlockButton() {
        if (unlockButton == null) {
            unlockButton = new StateImageView(context);
            unlockButton.setDrawable("video_unlock");
            unlockButton.setOnClickListener(this);
        }
        unlockButton.setVisibilityState(getControlsVisibility());
        // Pulls the button left by its inset so the icon itself sits unlockMargin from the edge;
        // with buttonInset 36 and unlockMargin 40 the margin is 4 and the icon starts at 4+36=40
        // px.
        int margin = unlockMargin - buttonInset;
        LayoutParams lp = new LayoutParams(
                unlockButton.getDrawableWidth() + 2 * buttonInset,
                unlockButton.getDrawableHeight() + 2 * buttonInset);
        lp.leftMargin = margin;
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(unlockButton, lp);
    }

	
	public void showCloseButton() {
		if (closeButton == null) {
			closeButton = new StateImageView(context);
			closeButton.setDrawable("video_small_window_close");
			closeButton.setOnClickListener(this);
			closeButton.setId(44);
		}
		// The touch area is the drawable plus closeInset on each side; it is pinned to the
		// top-left corner.
		LayoutParams lp = new LayoutParams(
				closeButton.getDrawableWidth() + 2 * closeInset,
				closeButton.getDrawableHeight() + 2 * closeInset);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		addView(closeButton, lp);
	}

	public void showToFullscreenButton() {
		if (toFullscreenButton == null) {
			toFullscreenButton = new StateImageView(context);
			toFullscreenButton.setDrawable("video_small_tofullscreen");
			toFullscreenButton.setOnClickListener(this);
			toFullscreenButton.setId(49);
		}
		LayoutParams lp = new LayoutParams(
				toFullscreenButton.getDrawableWidth() + 2 * closeInset,
				toFullscreenButton.getDrawableHeight() + 2 * closeInset);
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		addView(toFullscreenButton, lp);
	}

	public void showZoomHint() {
		if (zoomHint == null) {
			zoomHint = new StateImageView(context);
			zoomHint.setDrawable("video_zoom_hint");
			zoomHint.setOnClickListener(this);
			// Gets this as click listener but is made non-clickable, so it only shows a hint.
			zoomHint.setClickable(false);
		}
		LayoutParams lp = new LayoutParams(
				zoomHint.getDrawableWidth(),
				zoomHint.getDrawableHeight());
		lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		addView(zoomHint, lp);
	}

    public void showSmallWindowButton() {
        if (smallWindowButton == null) {
            smallWindowButton = new StateTextView(context);
            smallWindowButton.setText(TESResources.getString("video_top_bar_small_wnd_btn"));
            smallWindowButton.setOnClickListener(this);
            smallWindowButton.setId(47);
        }
        // The button text's measured size plus smallWindowInset on each side decides its layout
        // size.
        smallWindowButton.setVisibilityState(getControlsVisibility());
        LayoutParams lp = new LayoutParams(
                smallWindowButton.measureTextWidth() + 2 * smallWindowInset,
                smallWindowButton.measureHeight() + 2 * smallWindowInset);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(smallWindowButton, lp);
    }

    /**
     * Jumps straight to the visible state without animation; byUser does not change the result.
     */
    public void showControls(boolean byUser) {
        if (viewMode != 4) {
            if (viewMode != 3 && viewMode != 8 && viewMode != 9) {
            }
            setControlsState(0);
        }
    }

    /**
     * Jumps straight to the hidden state without animation, with the same mode check as
     * showControls.
     */
    public void hideControls(boolean byUser) {
        if (viewMode != 4) {
            if (viewMode != 3 && viewMode != 8 && viewMode != 9) {
            }
            setControlsState(1);
        }
    }

    /**
     * VideoMediaControllerView modes main switch.
     *
     * @param mode view mode
     */
    public void setViewMode(int mode) {
        if (viewMode != mode) {
            // Pending animations and bar transitions are first snapped to their end state, so no
            // animation runs on a child that is about to be detached.
            syncControlsState();
            boolean reAddOverlay = false;
            // The overlay is owned by setOverlayMode, so it is only put back if it was attached
            // before the rebuild.
            if (overlayView != null && overlayView.getParent() != null) {
                reAddOverlay = true;
            }
            // Detaches every child, overlay included; the cached bar and button objects survive
            // and keep their titles and state for the re-add below.
            removeAllViewsInLayout();
            switch (mode) {
				case 1: 
					showCloseButton();
					showToFullscreenButton();
					showZoomHint();
					setFocusEnabled(false);
					break;
				case 3:
					showBottomBar();
					showSmallWindowButton();
					// Must follow showBottomBar, which creates bottomBar on first use.
					bottomBar.setLayoutMode(mode);
					setFocusEnabled(false);
					break;
                case 5:
					setFocusEnabled(false);
					break;
                case 6:
					setFocusEnabled(true);
                    break;
                case 7:
					setFocusEnabled(false);
                    // Mode 7 leaves the view with no children, the overlay included.
                    reAddOverlay = false;
                    break;
                case 8:
                case 9:
                    showTopBar();
                    showBottomBar();
                    showUnlockButton();
                    // Both bars exist here since showTopBar and showBottomBar ran just above.
                    bottomBar.setLayoutMode(mode);
                    topBar.setMode(mode);
					setFocusEnabled(true);
					// Re-applies the current lock so a bar reused from an earlier mode matches
					// lockState.
					applyLockState(isLocked());
                    break;
            }
            if (reAddOverlay) {
                overlayView.setLayoutMode(mode);
                // Index 0 keeps the overlay beneath the bars and buttons in drawing order.
                addView(overlayView, 0);
            }
            viewMode = mode;
        }
    }

    public void setBottomBarDisplayMode(int mode) {
        // Only modes that build the bottom bar pass it the display mode; any other mode ignores
        // the call.
        if (viewMode == 8 || viewMode == 9 || viewMode == 3) {
            bottomBar.setDisplayMode(mode);
        }
    }

    /**
     * Overlay modes main switch.
     *
     * @param mode overlay mode
     */
    public void setOverlayMode(int mode) {
        if (overlayMode != mode) {
            // Mode 10 drops the overlay; modes 11 and 12 share one loading overlay, 14 and 15
            // share one error view, and 13 always builds a fresh play-button overlay.
            if (mode == 10) {
                removeView(overlayView);
                overlayView = null;
            }
            else if (mode == 11 || mode == 12) {
				// An existing overlay is reused only when its view id matches, so switching 11 to
				// 12 updates state in place while 14 to 11 replaces the view.
				if (overlayView == null || overlayView.getId() != 22) {
					removeView(overlayView);
					overlayView = new LoadingOverlay(context, mode);
				} else {
					overlayView.setState(mode);
				}
				if (mode == 12) {
					TESStatManager.getInstance().userBehaviorStatistics("ZZNV1");
                }
            } else if (mode == 14 || mode == 15) {
				if (overlayView == null || overlayView.getId() != 23) {
					removeView(overlayView);
					overlayView = new ErrorView(context, this, mode);
				} else {
					overlayView.setState(mode);
				}
				if (mode == 15) {
                    QBServiceProxy.getInstance(context).userBehaviorStatistics("ZZNV1");
                }
            } else if (mode == 13) {
                removeView(overlayView);
                overlayView = new PlayButtonOverlay(context, this);
            }
            // Any other mode keeps the current overlay and only reapplies the view mode to it.
            if (overlayView != null) {
                overlayView.setLayoutMode(viewMode);
                // A reused overlay is already attached and keeps its place; a new one is added
                // centered at its preferred size, under every other child.
                if (overlayView.getParent() == null) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(overlayView.getPreferredWidth(), overlayView.getPreferredHeight());
                    lp.gravity = Gravity.CENTER;
                    addView(overlayView, 0, lp);
                }
            }
            overlayMode = mode;
        }
    }


    /**
     * Needs unlockButton, topBar and bottomBar, which exist only once mode 8 or 9 has been
     * entered; a repeat of the current state does nothing and fires no callback.
     */
    private void setLockState(int lockState) {
        if (lockState != this.lockState) {
            switch (lockState) {
                case 1:
					applyLockState(true);
                    unlockButton.setDrawable("video_lock");
                    if (stateListener != null) {
                        stateListener.onLocked();
                    }
                    break;
                case 0:
					applyLockState(false);
                    unlockButton.setDrawable("video_unlock");
                    if (stateListener != null) {
                        stateListener.onUnlocked();
                    }
                    break;
            }
            this.lockState = lockState;
        }
    }

	/**
	 * Locking collapses the top bar and compacts the bottom bar; unlocking reverses both.
	 */
	private void applyLockState(boolean locked) {
		topBar.setCollapsed(locked);
		bottomBar.setCompact(locked);
	}

    private void setControlsState(int controlsState) {
        if (this.controlsState != controlsState) {
            switch (controlsState) {
                case 1:
                    // Hiding only acts from visible (0) or animating out (3). From 2, 4 or 5 the
                    // state is kept but onControlsHidden still fires.
                    if (this.controlsState == 3 || this.controlsState == 0) {
						switch (viewMode) {
							case 8:
							case 9: 
								topBar.setVisibility(GONE);
								setBottomBarVisibility(GONE);
								unlockButton.setVisibilityState(GONE);
								if (lockState == 0) {
								}
								break;
							case 4:
								closeButton.setVisibilityState(GONE);
								toFullscreenButton.setVisibilityState(GONE);
								zoomHint.setVisibilityState(GONE);
								break;
							case 3:
								setBottomBarVisibility(GONE);
								smallWindowButton.setVisibilityState(GONE);
                                break;
                            default:
                                break;
                        }
                        // Set only after the children are hidden, so getControlsVisibility reports
                        // GONE to anything re-added from here on.
                        this.controlsState = controlsState;
                    }
                    if (stateListener != null) {
                        stateListener.onControlsHidden();
                    }
                    break;
                case 0:
                    // From 1 or 2 the children are made visible; from 4 or 5 the pending lock or
                    // unlock is applied instead, since those states end in a lock change.
                    if (this.controlsState == 1 || this.controlsState == 2) {
                        switch (viewMode) {
							case 8:
							case 9: 
								topBar.setVisibility(VISIBLE);
								setBottomBarVisibility(VISIBLE);
								unlockButton.setVisibilityState(VISIBLE);
								if (lockState == 0) {
								}
								break;
							case 4:
								closeButton.setVisibilityState(VISIBLE);
								toFullscreenButton.setVisibilityState(VISIBLE);
								zoomHint.setVisibilityState(VISIBLE);
								break;
							case 3:
								smallWindowButton.setVisibilityState(VISIBLE);
								setBottomBarVisibility(VISIBLE);
								break;
                            default:
                                break;
                        }
                        this.controlsState = controlsState;
                    } else if (this.controlsState == 4) {
                        // A transition that ends from state 4 locks the controls, and one from 5
                        // unlocks them; both leave the controls in state 0.
                        setLockState(1);
                        this.controlsState = controlsState;
                    } else if (this.controlsState == 5) {
                        setLockState(0);
                        this.controlsState = controlsState;
                    }
                    if (stateListener != null) {
                        stateListener.onControlsShown();
                    }
                    break;
                case 2:
                    // Animated states are only entered from the matching settled state: 2 from
                    // hidden and 3 from visible. onAnimationEnd later completes them.
                    if (this.controlsState == 1) {
                        // start animate show
                        animateShowControls();
                        this.controlsState = controlsState;
                    }
                    break;
                case 3:
                    if (this.controlsState == 0) {
                        // start animate hide
                        animateHideControls();
                        this.controlsState = controlsState;
                    }
                    break;
                case 4:
                    // Bar transitions 4 and 5 can only start while the controls are fully visible.
                    if (this.controlsState == 0) {
                        expandBars();
                        this.controlsState = controlsState;
                    }
                    break;
                case 5:
                    if (this.controlsState == 0) {
                        collapseBars();
                        this.controlsState = controlsState;
                    }
                    break;
            }
        }
    }

    /**
     * Bars are made visible before animating, so they slide in from their own height off-screen
     * (top from -1, bottom from +1) over 100 ms.
     */
    private void animateShowControls() {
		if (viewMode == 8) {
			topBar.setVisibility(VISIBLE);
			setBottomBarVisibility(VISIBLE);
			topAnimation = new AnimationSet(true);
			topAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f));
			topAnimation.setDuration(100);
			topAnimation.setAnimationListener(this);
			topBar.startAnimation(topAnimation);
			bottomAnimation = new AnimationSet(true);
			bottomAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f));
			bottomAnimation.setDuration(100);
			bottomAnimation.setAnimationListener(this);
			bottomBar.startAnimation(bottomAnimation);
		}
		// In mode 8 this check fails and the else branch is skipped, so only the block above runs.
		if (viewMode == 9) {
			topBar.setVisibility(VISIBLE);
			setBottomBarVisibility(VISIBLE);
			topAnimation = new AnimationSet(true);
			topAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f));
			topAnimation.setDuration(100);
			topAnimation.setAnimationListener(this);
			topBar.startAnimation(topAnimation);
			bottomAnimation = new AnimationSet(true);
			bottomAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f));
			bottomAnimation.setDuration(100);
			bottomAnimation.setAnimationListener(this);
			bottomBar.startAnimation(bottomAnimation);
		}
		else if (viewMode == 3) {
			setBottomBarVisibility(VISIBLE);
			bottomAnimation = new AnimationSet(true);
			bottomAnimation.addAnimation(new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f));
			bottomAnimation.setDuration(100);
			bottomAnimation.setAnimationListener(this);
			bottomBar.startAnimation(bottomAnimation);
		}
    }

    /**
     * Bars stay visible while they slide out; they are set GONE only when onAnimationEnd moves the
     * state to 1, since a translate animation without fill-after would snap them back.
     */
    private void animateHideControls() {
		if (viewMode == 8) {
			topAnimation = new AnimationSet(true);
			topAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f));
			topAnimation.setDuration(100);
			topAnimation.setAnimationListener(this);
			topBar.startAnimation(topAnimation);
			bottomAnimation = new AnimationSet(true);
			bottomAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f));
			bottomAnimation.setDuration(100);
			bottomAnimation.setAnimationListener(this);
			bottomBar.startAnimation(bottomAnimation);
		}
		if (viewMode == 9) {
			topAnimation = new AnimationSet(true);
			topAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f));
			topAnimation.setDuration(100);
			topAnimation.setAnimationListener(this);
			topBar.startAnimation(topAnimation);
			bottomAnimation = new AnimationSet(true);
			bottomAnimation.addAnimation(new TranslateAnimation(
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f));
			bottomAnimation.setDuration(100);
			bottomAnimation.setAnimationListener(this);
			bottomBar.startAnimation(bottomAnimation);
		}
		else if (viewMode == 3) {
			bottomAnimation = new AnimationSet(true);
			bottomAnimation.addAnimation(new TranslateAnimation(
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f));
			bottomAnimation.setDuration(100);
			bottomAnimation.setAnimationListener(this);
			bottomBar.startAnimation(bottomAnimation);
		}
    }

    /**
     * State 4 runs these bar transitions; its end in onAnimationEnd leads to a lock.
     */
    private void expandBars() {
        topBar.fadeOut();
        bottomBar.slideIn();
    }

    private void collapseBars() {
        topBar.fadeIn();
        bottomBar.slideOut();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (controlsState == 3) {
            setControlsState(1);
        } else if (controlsState == 2) {
            setControlsState(0);
        } else if (controlsState == 4) {
            setControlsState(0);
        } else if (controlsState == 5) {
            setControlsState(0);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        // The lock button toggles lockState here and never reaches clickListener.
        if (v == unlockButton) {
            if (lockState == 1) {
                setLockState(0);
            } else if (lockState == 0) {
                setLockState(1);
            }
        } else if (isClickableView(v)) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    public void updatePlaybackInfo(OverlayParams overlayParams) {
        // Only modes with bars take playback updates; mode 3 also updates the small-window button
        // from the same params.
        if (viewMode == 8) {
            topBar.applyParams(overlayParams);
            bottomBar.applyPlayState(overlayParams);
        }
        else if (viewMode == 9) {
            topBar.applyParams(overlayParams);
			bottomBar.applyPlayState(overlayParams);
		}
        else if (viewMode == 3) {
			smallWindowButton.setState(overlayParams.smallWindowState);
			bottomBar.applyPlayState(overlayParams);
		}
    }

    public void updateProgress(ProgressInfo info) {
        // Progress reaches only the bottom bar, in the three modes that build it.
        if (viewMode == 3 || viewMode == 8 || viewMode == 9) {
            bottomBar.updateProgress(info);
        }
    }

    public void onLoadingStatusChanged(LoadingStatus status) {
        LogUtils.d("VideoMediaControllerView", "onLoadingStatusChanged " + status.message + " " + status.percent);
        // Nothing is cached while there is no overlay or in mode 5, so the first later call pushes
        // every changed value.
        if (overlayView == null || viewMode == 5) {
            return;
        }
        // loadingStatus caches the last values sent so unchanged percent and title are not pushed
        // again. The cache is not reset when the overlay is replaced, so a new overlay gets a
        // percent only after it differs from the last one sent.
        if (loadingStatus.percent != status.percent) {
            overlayView.setPercent(status.percent);
            loadingStatus.percent = status.percent;
        }
        // Compared with StringUtils.compareString; any nonzero result counts as a change.
        if (StringUtils.compareString(loadingStatus.message, status.message) != 0) {
            overlayView.setTitle(status.message);
            loadingStatus.message = status.message;
        }
        // The four texts are pushed on every call, with no caching.
        overlayView.setTexts(status.errorText, status.retryText, status.endText, status.cancelText);
    }

    public void addViewSafely(View v, LayoutParams lp) {
        // Ignores null and views that already have a parent; an added view is brought in front of
        // bars and overlay.
        if (v == null || v.getParent() != null) {
            return;
        }
        addView(v, lp);
        v.bringToFront();
        postInvalidate();
    }

    public void removeViewSafely(View v) {
        // Removes the view only when this view is its parent.
        if (v.getParent() == this) {
            removeView(v);
        }
    }

    public Rect getEmptyRect() {
    	return new Rect(0,0,0,0);
    }

    /**
     * 底栏区域
     * @return
     */
    public Rect getBottomBarRect() {
		// Needs the bottom bar to have been created by entering mode 3, 8 or 9.
		return bottomBar.getBarBounds();
	}

    /**
     * 更新顶栏状态信息，顶栏未创建时返回false
     * @param level 电量
     * @param charging 是否在充电
     */
    public boolean updateTopBar(int level, boolean charging) {
    	// The top bar is kept after leaving modes 8 and 9, so this can return true while the bar
    	// is not attached.
    	if (topBar != null) {
			topBar.setBatteryLevel(level, charging);
			return true;
		}
		return false;
	}

    /**
     * 设置顶栏的Drawable，顶栏未创建时返回false
     * @param icon Drawable
     */
    public boolean setTopBarStatusIcon(Drawable icon) {
    	if (topBar != null) {
			topBar.setStatusIcon(icon);
			return true;
		}
		return false;
    }
    
    /**
     * 是否锁屏
     */
    public boolean isLocked() {
    	return lockState == 1;
    }
    
    /**
     * 当前Controller是否可见
     */
    public boolean isControlsVisible() {
    	// Animating in (2) counts as visible; animating out (3) and the bar transitions do not.
    	return (controlsState == 0 || controlsState == 2);
    }

	/**
	 * 切换Controller显示状态
	 */
	public void toggleControls() {
		// Only the settled states toggle; during an animation or bar transition the call does
		// nothing. For example, in mode 8 with state 1 it shows the controls and moves the state
		// to 0.
		if (controlsState == 1) {
			if (viewMode == 3
					|| viewMode == 8
					|| viewMode == 9) {
				showControls(true);
			}
		}
		else if (controlsState == 0) {
			if (viewMode == 3
					|| viewMode == 8
					|| viewMode == 9) {
				hideControls(true);
			}
		}
	}
    
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    public void setSeekBarListener(VideoSeekBar.SeekBarListener listener) {
        this.seekBarListener = listener;
    }

    public void setControlsStateListener(ControlsStateListener controlsStateListener) {
        this.stateListener = controlsStateListener;
    }

	@Override
	public void onSeekProgress(VideoSeekBar bar, int progress, boolean fromUser) {
		if (seekBarListener != null) {
			seekBarListener.onSeekProgress(bar, progress, fromUser);
		}
	}

	@Override
	public void onSeekStart(VideoSeekBar bar) {
		if (seekBarListener != null) {
			seekBarListener.onSeekStart(bar);
		}
	}

	@Override
	public void onSeekStop(VideoSeekBar bar) {
		if (seekBarListener != null) {
			seekBarListener.onSeekStop(bar);
		}
	}

    public void setTitles(String title, String subtitle) {
        if (topBar != null) {
            topBar.setTitle(title, subtitle);
        }
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

	public void setInterceptTouchListener(OnTouchListener onTouchListener) {
		this.interceptTouchListener = onTouchListener;
	}

    @Override
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        this.keyListener = onKeyListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean consume = false;
		// The bar listener is skipped in modes 5 and 6, where only super's result counts.
		if (!(controlsState == 0 && controlsState == 1)) {
			consume = super.onTouchEvent(event);
			if (viewMode == 6 || viewMode == 5) {
			}
			else {
				LogUtils.d("VideoMediaControllerView", "dispatchTouchEvent " + event.getAction() + " consume");
				if (!consume && touchListener != null) {
					consume = touchListener.onTouch(this, event);
				}
			}
		}
		return consume;
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Sees every event before the children; its return value is ignored, so it can observe but
		// not consume.
		if (interceptTouchListener != null)
			interceptTouchListener.onTouch(this, ev);
		return super.dispatchTouchEvent(ev);
	}

	public void syncControlsState() {
        // Snaps interrupted animations to their end state: clears the bar animations, then
        // finishes the state change without waiting for onAnimationEnd.
        if (controlsState == 3 || controlsState == 2) {
            if (viewMode == 8 || viewMode == 9) {
                topBar.clearAnimation();
                bottomBar.clearAnimation();
            } else if (viewMode == 3) {
                bottomBar.clearAnimation();
            }
            if (controlsState == 3) {
                setControlsState(1);
            } else if (controlsState == 2) {
                setControlsState(0);
            }
        } else if (controlsState == 4 || controlsState == 5) {
            if (viewMode == 8 || viewMode == 9) {
                topBar.clearAnimation();
                bottomBar.clearAnimation();
            }
            setControlsState(0);
            setLockState(0);
        }
    }

    /**
     * Children get the key first. While locked, releasing back toggles the controls and is
     * consumed before keyListener; the matching key-down still reaches keyListener.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consume = super.dispatchKeyEvent(event);
        if (consume) {
            return true;
        }
        // Checked only after children and super have declined the key.
        if (lockState == 1) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                toggleControls();
                consume = true;
            }
        }
        // keyListener gets only keys that nothing above consumed.
        if (!consume && keyListener != null) {
            consume = keyListener.onKey(this, event.getKeyCode(), event);
        }
        return consume;
    }

	/**
	 * Enabled in modes 6, 8 and 9 so the view can take focus and receive keys.
	 * FOCUS_AFTER_DESCENDANTS lets children take focus first.
	 */
	private void setFocusEnabled(boolean enabled) {
		if (this.focusEnabled != enabled) {
			if (enabled) {
				setFocusable(true);
				setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				setFocusableInTouchMode(true);
				requestFocus();
			}
			else {
				// Disabling leaves descendant focusability as it was.
				setFocusable(false);
				setFocusableInTouchMode(false);
				clearFocus();
			}
			this.focusEnabled = enabled;
		}
	}

	private boolean isClickableView(View v) {
        // While the controls are fully visible every click passes. Otherwise clicks from the
        // listed ids are dropped, and buttons with ids 44, 47 and 49 still pass.
        if (controlsState == 0) {
            return true;
        }
        switch (v.getId()) {
            case 30:
            case 31:
            case 35:
            case 38:
            case 40:
            case 41:
                return false;
        }
        return true;
    }
	
	int getControlsVisibility() {
		// Only the settled visible state gives VISIBLE; a child added while animating in starts
		// GONE.
		return (controlsState == 0) ? VISIBLE : GONE;
	}

	public int getTopBarHeight() {
		// Needs the top bar to have been created by entering mode 8 or 9.
		return topBar.getBarHeight();
	}

	public int getBottomBarHeight() {
		return bottomBar.getBarHeight();
	}

    /**
     * Cached so that a bottom bar created later, in showBottomBar, gets the hint.
     */
    public void setHintText(SpannableString hintText) {
        this.hintText = hintText;
        if (bottomBar != null) {
			bottomBar.setTitle(this.hintText);
		}
    }

    public void setVisibilityListener(BatteryVisibilityListener listener) {
        this.visibilityListener = listener;
        // Sends the current state at once; isShown is false unless the bar and all its ancestors
        // are visible.
        if (bottomBar != null && visibilityListener != null) {
            visibilityListener.onVisibilityChanged(bottomBar.isShown());
        }
    }

    public void addAdvLayer(BatteryVisibilityListener layer) {
        this.advLayer = layer;
    }
}
