/*
 * Builds a video control bar as a FrameLayout with two children. A full-width seek bar strip runs
 * along the top, and a horizontal row overlaps it from below: play/pause button, time text,
 * weight-filled title and fullscreen button. Seek and animation callbacks from the children pass
 * through this class to listeners set later, and a seeking flag holds back progress updates while
 * the user drags. setLayoutMode picks one of three height sets (modes 8, 9 and 3) and must run
 * before applyPlayState has any effect. onMeasure narrows the time text when the fixed-width
 * content cannot fit.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.base.StateImageView;
import com.tencent.mtt.video.internal.player.ui.base.ThemeDrawables;
import com.tencent.mtt.video.internal.player.ui.base.VideoSeekBar;
import com.tencent.mtt.video.internal.player.ui.base.ViewScaler;

public class ControlBar extends FrameLayout implements Animation.AnimationListener, VideoSeekBar.SeekBarListener {
    Context context;
    LinearLayout bottomBar;
    VideoSeekBar seekBar;
    TextView timeText;
    PlayPauseButton playButton;
    StateImageView fullscreenButton;
    TextView titleText;

    /**
     * Sum of the fixed widths in the bottom row, -1 until initViews computes it; the weighted
     * title is not counted.
     */
    private int contentWidth;
    private int timeTextWidth;
    /**
     * Starts at -1, which matches none of modes 8, 9 or 3, so until setLayoutMode runs
     * applyPlayState does nothing and getHeightForMode falls back to heightLarge.
     */
    private int layoutMode;
    /**
     * 1 from onSeekStart until onSeekStop has forwarded its callback, otherwise 0.
     */
    private int seekingFlag;
    private int savedWidth;
    /**
     * 100 shows the seek bar and the progress time; any other value shows the live string and
     * makes updateProgress ignore its input.
     */
    private int displayMode;
    private boolean compact;

    private LayerDrawable progressDrawable;
    private Drawable pressDrawable;

    private AnimationSet animationSet;

    private final int heightLarge = TESResources.getDimensionPixelSize("video_dp_63");
    private final int heightMedium = TESResources.getDimensionPixelSize("video_dp_57");
    private final int heightExtraLarge = TESResources.getDimensionPixelSize("video_dp_73");
    private final int thumbSize = TESResources.getDimensionPixelSize("video_dp_27");

    /**
     * Only measured, never shown: its width at the time text size fixes timeTextWidth, so the time
     * column keeps one width while the digits change.
     */
    private final String timeSample = "00:00:00 / 00:00:000";
    private final String liveText = TESResources.getString("video_livestreaming");

    public final int seekBarStroke = TESResources.getDimensionPixelSize("video_dp_1.5");
    public final int padding = TESResources.getDimensionPixelSize("video_dp_18");
    public final int sidePadding = TESResources.getDimensionPixelSize("video_dp_20");
    public final int compactPadding = TESResources.getDimensionPixelSize("video_dp_18");

    /**
     * Java runs field initializers top to bottom, so these three must stay below the dimensions
     * they read; moved above them they would read zeros. Each is a full height minus the part of
     * the thumb row above the stroke. For example, heightLarge 63, thumbSize 27 and stroke 1 give
     * 63 - 13 = 50.
     */
    private final int barHeight = this.heightLarge - ((this.thumbSize - this.seekBarStroke) / 2);
    private final int compactBarHeight = this.heightMedium - ((this.thumbSize - this.seekBarStroke) / 2);
    private final int largeBarHeight = this.heightExtraLarge - ((this.thumbSize - this.seekBarStroke) / 2);

    public final int timeTextSize = TESResources.getDimensionPixelSize("video_dp_12");
    public final int smallTextSize = TESResources.getDimensionPixelSize("video_dp_11");
    public final int timeMargin = TESResources.getDimensionPixelSize("video_dp_14");
    public final int seekBarMargin = TESResources.getDimensionPixelSize("video_dp_8");

    private OnClickListener clickListener;
    private Animation.AnimationListener animationListener;
    private VideoSeekBar.SeekBarListener seekListener;

    /**
     * The listener must be stored before initViews, which hands it to the buttons. initSeekBar
     * runs second, so the seek bar is added last and draws above the bottom bar where the two
     * overlap.
     */
    public ControlBar(Context context, OnClickListener listener) {
        super(context);
        this.contentWidth = -1;
        this.timeTextWidth = -1;
        this.layoutMode = -1;
        this.seekingFlag = 0;
        this.savedWidth = -1;
        this.displayMode = 100;
        this.compact = false;
        this.context = context;
        this.clickListener = listener;
        setClickable(true);
        initViews();
        initSeekBar();
    }

    /**
     * Compact mode shrinks the bar to the seek strip and hides the thumb.
     * If the view has no layout params yet, only the thumb changes.
     */
    public void setCompact(boolean compact) {
        int thumbVisibility = VISIBLE;
        this.compact = compact;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            // getHeightForMode reads compact first, so the new flag has to be stored before this
            // call, as it is above.
            lp.height = getHeightForMode();
            setLayoutParams(lp);
        }
        if (compact) {
            thumbVisibility = GONE;
        }
        this.seekBar.setThumbVisibility(thumbVisibility);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

    public void slideIn() {
        this.animationSet = new AnimationSet(true);
        // Offsets are relative to the view itself: it moves down from its place by (heightLarge -
        // thumbSize) / heightLarge of its own height over 100 ms, e.g. (63 - 27) / 63 ≈ 0.57.
        // Using this object as the listener is what lets the onAnimation methods forward the
        // events.
        this.animationSet.addAnimation(new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, (float) (this.heightLarge - this.thumbSize) / this.heightLarge));
        this.animationSet.setDuration(100);
        this.animationSet.setAnimationListener(this);
        startAnimation(this.animationSet);
    }

    public void slideOut() {
        this.animationSet = new AnimationSet(true);
        // Reverse of slideIn: starts at the same downward offset and ends in place; each call
        // replaces animationSet with a new set.
        this.animationSet.addAnimation(new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, (float) (this.heightLarge - this.thumbSize) / this.heightLarge, 1, 0.0f));
        this.animationSet.setDuration(100);
        this.animationSet.setAnimationListener(this);
        startAnimation(this.animationSet);
    }

    /**
     * Uses the stroke as both the minimum and maximum track height so the line keeps one
     * thickness. The seek bar spans the full width at thumb height from the top-left corner, above
     * the bottom bar's top margin.
     */
    private void initSeekBar() {
        this.seekBar = new VideoSeekBar(this.context);
        this.seekBar.setSeekBarListener(this);
        this.seekBar.setProgressMinHeight(this.seekBarStroke);
        this.seekBar.setProgressMaxHeight(this.seekBarStroke);
        this.seekBar.setClickable(true);
        this.seekBar.setMaxProgress(1000);
        this.pressDrawable = ThemeDrawables.createPressedDrawable("video_control", "video_control_press");
        this.progressDrawable = createProgressDrawable();
        this.seekBar.setThumbDrawable(this.pressDrawable);
        this.seekBar.setThumbInset(this.seekBarMargin);
        this.seekBar.setTrackDrawable(this.progressDrawable);
        // -1 is MATCH_PARENT and gravity 51 is TOP|LEFT.
        LayoutParams layoutParams = new LayoutParams(-1, this.thumbSize);
        layoutParams.gravity = 51;
        addView(this.seekBar, layoutParams);
    }

    /**
     * Each button's width is its drawable width plus padding on both sides, so the touch area is
     * wider than the icon. The row's side padding is later reduced by padding to keep the gap from
     * the edge at sidePadding.
     */
    private void initViews() {
        this.bottomBar = new LinearLayout(this.context);
        this.playButton = new PlayPauseButton(this.context);
        this.playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.playButton.setId(34);
        this.playButton.setOnClickListener(this.clickListener);
        int playWidth = this.playButton.getDrawableWidth() + (this.padding * 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(playWidth, -1);
        this.bottomBar.addView(this.playButton, lp);
        int textColor = TESResources.getColor("video_bottom_text_time_normal");
        this.timeText = new TextView(this.context);
        this.timeText.setBackgroundColor(0);
        this.timeText.setTextSize(0, (float) this.timeTextSize);
        this.timeText.setTextColor(textColor);
        this.timeText.setMinimumWidth(0);
        // 19 is CENTER_VERTICAL|LEFT.
        this.timeText.setGravity(19);
        this.timeText.setSingleLine();
        this.timeText.setEllipsize(TextUtils.TruncateAt.END);
        // Measured after setTextSize so the sample width matches the final text size.
        this.timeTextWidth = (int) this.timeText.getPaint().measureText(this.timeSample);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(this.timeTextWidth, this.barHeight);
        lp1.leftMargin = this.timeMargin;
        lp1.rightMargin = this.timeMargin;
        this.bottomBar.addView(this.timeText, lp1);
        this.titleText = new TextView(this.context);
        // Zero width with weight 1 gives the title all the space the fixed-width items leave over.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -1);
        lp2.weight = 1.0f;
        this.bottomBar.addView(this.titleText, lp2);
        this.titleText.setGravity(16);
        // Distinct ids matter because the play button, fullscreen button and title share one click
        // listener.
        this.titleText.setId(60);
        this.fullscreenButton = new StateImageView(this.context);
        this.fullscreenButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.fullscreenButton.setDrawable("video_full_screen");
        this.fullscreenButton.setId(45);
        this.fullscreenButton.setOnClickListener(this.clickListener);
        int fullscreenWidth = this.fullscreenButton.getDrawableWidth() + (this.padding * 2);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(fullscreenWidth, -1);
        this.bottomBar.addView(this.fullscreenButton, lp3);
        // For example, sidePadding 20 and padding 18 give 2 px of row padding, plus 18 px inside
        // each button, for 20 px from the edge to the icon box.
        int paddingSide = this.sidePadding - this.padding;
        this.bottomBar.setBackgroundDrawable(TESResources.getDrawable("video_bar_bg"));
        // A top padding of one stroke keeps the row's content below the seek stroke, which sits at
        // this bar's top edge.
        this.bottomBar.setPadding(paddingSide, this.seekBarStroke, paddingSide, 0);
        LayoutParams lp4 = new LayoutParams(-1, this.barHeight);
        // Equals (thumbSize - seekBarStroke) / 2, so the bar's top meets the top of the stroke
        // centred in the thumb row. For example, a 50 px bar under 63 px gives a 13 px margin.
        lp4.topMargin = this.heightLarge - this.barHeight;
        lp4.gravity = 51;
        addView(this.bottomBar, lp4);
        // Counts timeMargin on both sides; getContentWidth drops one margin in mode 3, where the
        // time text's left margin is 0.
        this.contentWidth = playWidth + (this.timeMargin * 2) + this.timeTextWidth + fullscreenWidth;
    }

    /**
     * Built once and cached, so a second call returns the same LayerDrawable. Each layer is a
     * ClipDrawable clipping from the left (gravity 3) horizontally (orientation 1).
     */
    private LayerDrawable createProgressDrawable() {
        if (this.progressDrawable != null) {
            return this.progressDrawable;
        }
        int panelColor = TESResources.getColor("video_seekbar_bg");
        int bufferColor = TESResources.getColor("video_seekbar_cache");
        int progressColor = TESResources.getColor("video_seekbar_played");
        ClipDrawable panelProgress = new ClipDrawable(new ColorDrawable(panelColor), 3, 1);
        Drawable[] layers = new Drawable[]{panelProgress, new ClipDrawable(new ColorDrawable(bufferColor), 3, 1), new ClipDrawable(new ColorDrawable(progressColor), 3, 1)};
        // Level 10000 is a ClipDrawable's full extent, so the background always draws whole. The
        // buffer and progress layers start at level 0 and draw nothing until their levels are set.
        panelProgress.setLevel(10000);
        this.progressDrawable = new LayerDrawable(layers);
        this.progressDrawable.setId(0, android.R.id.background);
        this.progressDrawable.setId(1, android.R.id.secondaryProgress);
        this.progressDrawable.setId(2, android.R.id.progress);
        return this.progressDrawable;
    }

    @Override
    public void onSeekProgress(VideoSeekBar seekBar, int progress, boolean fromUser) {
        if (this.seekListener != null) {
            this.seekListener.onSeekProgress(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onSeekStart(VideoSeekBar seekBar) {
        this.seekingFlag = 1;
        if (this.seekListener != null) {
            this.seekListener.onSeekStart(seekBar);
        }
    }

    @Override
    public void onSeekStop(VideoSeekBar seekBar) {
        if (this.seekListener != null) {
            this.seekListener.onSeekStop(seekBar);
        }
        // Cleared only after the listener returns, so progress pushed from inside onSeekStop still
        // leaves the released thumb where it is.
        this.seekingFlag = 0;
    }

    /**
     * Each animation callback forwards to the listener from setAnimationListener and does nothing
     * when none is set.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (this.animationListener != null) {
            this.animationListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (this.animationListener != null) {
            this.animationListener.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (this.animationListener != null) {
            this.animationListener.onAnimationStart(animation);
        }
    }

    /**
     * All three recognised modes do the same. In any other mode, including -1 before
     * setLayoutMode, the state is dropped.
     */
    public void applyPlayState(OverlayParams param) {
        if (this.layoutMode == 8) {
            this.playButton.setState(param.playState);
            this.seekBar.updateSeekState(param.seekState);
        } else if (this.layoutMode == 9) {
            this.playButton.setState(param.playState);
            this.seekBar.updateSeekState(param.seekState);
        } else if (this.layoutMode == 3) {
            this.playButton.setState(param.playState);
            this.seekBar.updateSeekState(param.seekState);
        }
    }

    /**
     * Works only when the mode changes. Any mode other than 8, 9 or 3 is stored without touching
     * the layout, which also turns off applyPlayState.
     */
    public void setLayoutMode(int mode) {
        if (this.layoutMode != mode) {
            int leftSidePadding;
            int rightSidePadding;
            // Mode 8 uses the standard set: barHeight for the row and time text under a total
            // height of heightLarge, with full side padding.
            if (mode == 8) {
                ViewScaler.setScaleX(this.playButton, 1.0f);
                ViewScaler.setScaleY(this.playButton, 1.0f);
                this.fullscreenButton.setVisibilityState(8);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.timeText.getLayoutParams();
                if (lp != null) {
                    lp.height = this.barHeight;
                    lp.leftMargin = this.timeMargin;
                }
                LayoutParams bar = (LayoutParams) this.bottomBar.getLayoutParams();
                if (bar != null) {
                    bar.height = this.barHeight;
                    bar.topMargin = this.heightLarge - this.barHeight;
                }
                ViewGroup.LayoutParams lp1 = getLayoutParams();
                // Null until this bar is added to a parent; then only the child heights change
                // here.
                if (lp1 != null) {
                    lp1.height = this.heightLarge;
                }
                leftSidePadding = this.sidePadding;
                rightSidePadding = leftSidePadding;
                this.bottomBar.setPadding(leftSidePadding - this.padding, this.seekBarStroke, rightSidePadding - this.padding, 0);
            } else if (mode == 9) {
                ViewScaler.setScaleX(this.playButton, 1.0f);
                ViewScaler.setScaleY(this.playButton, 1.0f);
                this.fullscreenButton.setVisibilityState(8);
                LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) this.timeText.getLayoutParams();
                if (lp3 != null) {
                    lp3.height = this.largeBarHeight;
                    lp3.leftMargin = this.timeMargin;
                }
                LayoutParams bar2 = (LayoutParams) this.bottomBar.getLayoutParams();
                if (bar2 != null) {
                    bar2.height = this.largeBarHeight;
                    bar2.topMargin = this.heightExtraLarge - this.largeBarHeight;
                }
                ViewGroup.LayoutParams lp4 = getLayoutParams();
                if (lp4 != null) {
                    lp4.height = this.heightExtraLarge;
                }
                leftSidePadding = this.sidePadding;
                rightSidePadding = leftSidePadding;
                this.bottomBar.setPadding(leftSidePadding - this.padding, this.seekBarStroke, rightSidePadding - this.padding, 0);
            } else if (mode == 3) {
                ViewScaler.setScaleX(this.playButton, 0.85f);
                ViewScaler.setScaleY(this.playButton, 0.85f);
                this.fullscreenButton.setVisibilityState(0);
                LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) this.timeText.getLayoutParams();
                if (lp5 != null) {
                    lp5.height = this.compactBarHeight;
                    lp5.leftMargin = 0;
                }
                LayoutParams bar3 = (LayoutParams) this.bottomBar.getLayoutParams();
                if (bar3 != null) {
                    bar3.height = this.compactBarHeight;
                    bar3.topMargin = this.heightMedium - this.compactBarHeight;
                }
                ViewGroup.LayoutParams lp6 = getLayoutParams();
                if (lp6 != null) {
                    lp6.height = this.heightMedium;
                }
                leftSidePadding = this.compactPadding;
                rightSidePadding = leftSidePadding;
                this.bottomBar.setPadding(leftSidePadding - this.padding, this.seekBarStroke, rightSidePadding - this.padding, 0);
            }
            this.layoutMode = mode;
        }
    }

    /**
     * Does nothing while displayMode is not 100. During a drag the buffered value and time text
     * still update; only the played position is held.
     */
    public void updateProgress(ProgressInfo info) {
        if (this.displayMode == 100) {
            // Keep the user's drag position while seeking
            if (this.seekingFlag == 0) {
                this.seekBar.setProgressValue(info.progress);
            }
            this.seekBar.setBufferedValue(info.bufferedProgress);
            this.timeText.setText(info.text);
        }
    }

    /**
     * Compact wins over the layout mode and returns (thumbSize + seekBarStroke) / 2, e.g. (27 + 1)
     * / 2 = 14, the thumb row down to the bottom of the stroke. Otherwise mode 3 gives
     * heightMedium, mode 9 gives heightExtraLarge and anything else gives heightLarge.
     */
    public int getHeightForMode() {
        int selfHeight = this.heightLarge;
        if (this.layoutMode == 3) {
            selfHeight = this.heightMedium;
        } else if (this.layoutMode == 9) {
            selfHeight = this.heightExtraLarge;
        }
        if (this.compact) {
            return (this.thumbSize + this.seekBarStroke) / 2;
        }
        return selfHeight;
    }

    /**
     * Returns barHeight whatever the layout mode.
     */
    public int getBarHeight() {
        return this.barHeight;
    }

    public void setSeekListener(VideoSeekBar.SeekBarListener listener) {
        this.seekListener = listener;
    }

    /**
     * Only top is set: the parent's height minus barHeight, or Integer.MAX_VALUE minus barHeight
     * when there is no parent. Left, right and bottom stay 0; for example, a 720 px parent and a
     * 50 px bar give top 670.
     */
    public Rect getBarBounds() {
        View par = (View) getParent();
        Rect rc = new Rect(0, 0, 0, 0);
        rc.top = (par != null ? par.getHeight() : Integer.MAX_VALUE) - this.barHeight;
        return rc;
    }

    // Consumes every touch so it does not reach the views below the bar
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Switching back to 100 clears the time text, which stays empty until the next updateProgress.
     * Any other mode hides the seek bar with GONE (8) and shows the live string.
     */
    public void setDisplayMode(int mode) {
        if (mode != this.displayMode) {
            if (mode == 100) {
                this.seekBar.setVisibility(0);
                this.timeText.setText("");
            } else {
                this.seekBar.setVisibility(8);
                this.timeText.setText(this.liveText);
            }
            this.displayMode = mode;
        }
    }

    /**
     * In mode 3 the time text has no left margin, so one timeMargin comes off the total, e.g. 400
     * - 14 = 386.
     */
    private int getContentWidth() {
        int w = this.contentWidth;
        if (this.layoutMode == 3) {
            return w - this.timeMargin;
        }
        return w;
    }

    /**
     * Writes the time text's width before the children are measured, so it takes effect in this
     * same pass. For example, 400 px of content in 360 px of space shrinks the text by 40 px,
     * never below 1 px. When the content fits, the full timeTextWidth is written back.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthToFix = getContentWidth();
        int width = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight();
        int fixedTextWidth = this.timeTextWidth;
        // Shrink the time text when the bar content does not fit
        if (widthToFix > width) {
            fixedTextWidth = Math.max(1, this.timeTextWidth - (widthToFix - width));
        }
        ViewGroup.LayoutParams lp = this.timeText.getLayoutParams();
        if (lp != null) {
            lp.width = fixedTextWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * An empty or null title gets no click listener.
     */
    public void setTitle(SpannableString s) {
        this.titleText.setText(s);
        this.titleText.setOnClickListener(TextUtils.isEmpty(s) ? null : this.clickListener);
    }

    /**
     * Shows the play image for state 1000 and the pause image for 1001, each loaded from resources
     * on first use and then reused. Other states change no image and go straight to the base
     * setState.
     */
    private class PlayPauseButton extends StateImageView {
        private Drawable pauseDrawable = null;
        private Drawable playDrawable = null;

        public PlayPauseButton(Context context) {
            super(context);
            setDrawable("video_play_fullscreen");
        }

        @Override
        public boolean setState(int newState) {
            boolean rt = false;
            // Repeating the current state does no work and returns false.
            if (newState != this.state) {
                switch (newState) {
                    case 1000:
                        if (this.playDrawable == null) {
                            this.playDrawable = TESResources.getDrawable("video_play_fullscreen");
                        }
                        this.normalDrawable = this.playDrawable;
                        setAlpha(255);
                        setImageDrawable(this.playDrawable);
                        setClickable(true);
                        applyVisibility(0);
                        break;
                    case 1001:
                        if (this.pauseDrawable == null) {
                            this.pauseDrawable = TESResources.getDrawable("video_pause_fullscreen");
                        }
                        setAlpha(255);
                        setImageDrawable(this.pauseDrawable);
                        this.normalDrawable = this.pauseDrawable;
                        setClickable(true);
                        applyVisibility(0);
                        break;
                }
                rt = super.setState(newState);
            }
            return rt;
        }
    }
}
