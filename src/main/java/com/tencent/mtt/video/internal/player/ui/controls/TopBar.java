/*
 * Builds a video player's top bar as a FrameLayout with two layers: a full-width status strip at
 * the top showing a clock, battery level and a status icon, and a horizontal row at the bottom
 * holding a back button, a single-line title, a flexible spacer and three action buttons. All four
 * buttons share the click listener passed to the constructor and are told apart by their view ids.
 * The mode field picks between two sets of heights and button paddings; setMode resizes this view
 * and the row, and getBarHeight and setCollapsed read the same mode. Fades run on the row only and
 * report their events through the optional listener.
 */
package com.tencent.mtt.video.internal.player.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.base.StateImageView;
import com.tencent.mtt.video.internal.player.ui.base.StateTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TopBar extends FrameLayout implements Animation.AnimationListener {
    /**
     * Heights and paddings are read once, in pixels, from resources; each *BarHeight is the
     * matching full height minus the status strip, so the strip and the row together fill the bar.
     */
    public final int statusHeight;
    public final int expandedHeight;
    public final int expandedBarHeight;
    public final int smallExpandedHeight;
    public final int smallBarHeight;
    public final int buttonPadding;
    public final int smallButtonPadding;
    public final int sideMargin;
    SimpleDateFormat timeFormat;
    StatusBarView statusView;
    LinearLayout container;
    StateImageView backButton;
    TextView titleView;
    StateTextView smallWndButton;
    StateImageView menuButton;
    StateImageView rotateButton;
    Context context;
    View.OnClickListener clickListener;
    /**
     * Starts at -1 so the first setMode call always applies; only the value 9 is treated
     * specially, selecting the alternate heights and smallButtonPadding.
     */
    private int mode;
    private Animation.AnimationListener animationListener;
    private AnimationSet animationSet;

    public TopBar(Context context, View.OnClickListener clickListener) {
        super(context);
        statusHeight = TESResources.getDimensionPixelSize("video_dp_20");
        expandedHeight = TESResources.getDimensionPixelSize("video_dp_67");
        // For example, a 200 px expandedHeight with a 60 px statusHeight leaves a 140 px row under
        // the strip.
        expandedBarHeight = expandedHeight - statusHeight;
        smallExpandedHeight = TESResources.getDimensionPixelSize("video_dp_74");
        smallBarHeight = smallExpandedHeight - statusHeight;
        buttonPadding = TESResources.getDimensionPixelSize("video_dp_18");
        smallButtonPadding = TESResources.getDimensionPixelSize("video_dp_15");
        sideMargin = TESResources.getDimensionPixelSize("video_dp_20");
        timeFormat = new SimpleDateFormat("HH:mm");
        mode = -1;
        this.context = context;
        this.clickListener = clickListener;
        setClickable(true);
        setBackgroundDrawable(TESResources.getDrawable("video_bar_bg"));
        // Both init methods read the sizes assigned above, so they must run after them; the status
        // strip is added first, so the row draws above it where they overlap.
        initStatusView();
        initButtons();
    }

    public void setCollapsed(boolean collapsed) {
        // 8 and 0 are View.GONE and View.VISIBLE. Collapsing shrinks the bar to just the status
        // strip, and expanding restores getBarHeight for the current mode. Without layout params,
        // only the row's visibility changes.
        container.setVisibility(collapsed ? 8 : 0);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.height = collapsed ? statusHeight : getBarHeight();
            setLayoutParams(lp);
        }

    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    public void fadeOut() {
        // Each call replaces the stored set and the row's running animation. fillAfter is not set,
        // so when the 100 ms fade-out ends the row draws at full opacity again; a listener can
        // hide it in onAnimationEnd.
        animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(100L);
        animationSet.setAnimationListener(this);
        container.startAnimation(animationSet);
    }

    public void fadeIn() {
        // Mirrors fadeOut with alpha rising from 0 to 1 over the same 100 ms.
        animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(100L);
        animationSet.setAnimationListener(this);
        container.startAnimation(animationSet);
    }

    private void initStatusView() {
        statusView = new StatusBarView(context);
        LayoutParams statusReferParams = new LayoutParams(-1, statusHeight);
        // 51 is Gravity.TOP | Gravity.LEFT, pinning the strip to the top edge.
        statusReferParams.gravity = 51;
        addView(statusView, statusReferParams);
        // These are starting values until setBatteryLevel and setStatusIcon are called.
        statusView.setBatteryLevel(50, false);
        statusView.setTime(currentTimeText());
        statusView.setStatusIcon(TESResources.getDrawable("video_network_wifi"));
    }

    private void initButtons() {
        // Used as both the row's side padding and the title's left margin, so the back icon,
        // centred in its padding, sits sideMargin from the bar edge; for example 60 px minus 54 px
        // of padding gives 6 px.
        int titleLeftMargin = sideMargin - buttonPadding;
        container = new LinearLayout(context);
        // 0 is LinearLayout.HORIZONTAL.
        container.setOrientation(0);
        backButton = new StateImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backButton.setDrawable("video_back");
        backButton.setOnClickListener(clickListener);
        // The shared click listener tells the four buttons apart by these ids.
        backButton.setId(32);
        // -1 is MATCH_PARENT, so each button fills the row height and is as wide as its icon plus
        // buttonPadding on each side.
        LinearLayout.LayoutParams backparams = new LinearLayout.LayoutParams(backButton.getDrawableWidth() +
                buttonPadding * 2, -1);
        container.addView(backButton, backparams);
        int titleTextSize;
        titleTextSize = TESResources.getDimensionPixelSize("video_dp_15");
        int titleColor;
        titleColor = TESResources.getColor("video_topbar_text_title_normal");
        titleView = new TextView(context);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel size read from resources; long
        // titles are cut in the middle to fit one line.
        titleView.setTextSize(0, titleTextSize);
        titleView.setTextColor(titleColor);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setSingleLine();
        // 19 is Gravity.CENTER_VERTICAL | Gravity.LEFT.
        titleView.setGravity(19);
        // This MATCH_PARENT width is replaced in onMeasure before each measure pass.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -1);
        titleParams.leftMargin = titleLeftMargin;
        container.addView(titleView, titleParams);
        View space = new View(context);
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, -1);
        // The zero-width spacer with weight 1 takes the leftover width, pushing the three action
        // buttons to the right edge.
        spaceParams.weight = 1.0F;
        container.addView(space, spaceParams);
        smallWndButton = new StateTextView(context);
        smallWndButton.setText(TESResources.getString("video_top_bar_small_wnd_btn"));
        smallWndButton.setOnClickListener(clickListener);
        smallWndButton.setId(33);
        LinearLayout.LayoutParams smallWndParams = new LinearLayout.LayoutParams(smallWndButton
                .measureTextWidth() + buttonPadding * 2, -1);
        container.addView(smallWndButton, smallWndParams);
        rotateButton = new StateImageView(context);
        rotateButton.setDrawable("video_rotate_btn_fg");
        rotateButton.setOnClickListener(clickListener);
        rotateButton.setId(59);
        LinearLayout.LayoutParams rotateParams = new LinearLayout.LayoutParams(rotateButton.getDrawableWidth()
                + buttonPadding * 2, -1);
        container.addView(rotateButton, rotateParams);
        menuButton = new StateImageView(context);
        menuButton.setDrawable("video_menu_btn_fg");
        menuButton.setOnClickListener(clickListener);
        menuButton.setId(35);
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(menuButton.getDrawableWidth() +
                buttonPadding * 2, -1);
        container.addView(menuButton, menuParams);
        // mode is still -1 when the constructor calls this, so the row always starts at
        // expandedBarHeight until setMode changes it.
        int layoutHeight = mode == 9 ? smallBarHeight : expandedBarHeight;
        container.setPadding(titleLeftMargin, 0, titleLeftMargin, 0);
        LayoutParams contentParams = new LayoutParams(-1, layoutHeight);
        // 83 is Gravity.BOTTOM | Gravity.LEFT, placing the row under the status strip.
        contentParams.gravity = 83;
        addView(container, contentParams);
    }

    /**
     * These three callbacks forward fade events to the optional listener and drop them when none
     * is set.
     */
    public void onAnimationEnd(Animation animation) {
        if (animationListener != null) {
            animationListener.onAnimationEnd(animation);
        }

    }

    public void onAnimationRepeat(Animation animation) {
        if (animationListener != null) {
            animationListener.onAnimationRepeat(animation);
        }

    }

    public void onAnimationStart(Animation animation) {
        if (animationListener != null) {
            animationListener.onAnimationStart(animation);
        }

    }

    /**
     * Copies per-button states onto the three action buttons; the back button and title are left
     * as they are.
     */
    public void applyParams(OverlayParams params) {
        smallWndButton.setState(params.smallWindowState);
        smallWndButton.setState(params.smallWindowState);
        menuButton.setState(params.menuState);
        rotateButton.setState(params.rotateState);
    }

    public int getBarHeight() {
        // Returns the same height setMode gives this view, so setCollapsed restores what setMode
        // chose.
        return mode == 9 ? smallExpandedHeight : expandedHeight;
    }

    public void setBatteryLevel(int level, boolean charging) {
        statusView.setBatteryLevel(level, charging);
    }

    public void setStatusIcon(Drawable icon) {
        statusView.setStatusIcon(icon);
    }

    // Always consumes touches so they do not reach the views below the bar.
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super still delivers the event to the child buttons before it is reported as handled.
        super.dispatchTouchEvent(ev);
        return true;
    }

    public void setTitle(String title, String subTitle) {
        titleView.setText(title);
    }

    public void setVisibility(int visibility) {
        // 0 is View.VISIBLE; the clock is refreshed only when the bar changes from another state
        // to visible, not on repeated VISIBLE calls.
        if (visibility == 0 && visibility != getVisibility()) {
            statusView.setTime(currentTimeText());
        }

        super.setVisibility(visibility);
    }

    /**
     * Formats the current moment as 24-hour hours and minutes, such as 14:05.
     */
    private String currentTimeText() {
        Date time = new Date(System.currentTimeMillis());
        return timeFormat.format(time);
    }

    // Limits the title to half the bar width minus the back button.
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int backButtonWidth = backButton.getLayoutParams() != null ? backButton.getLayoutParams()
                .width : 0;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView
                .getLayoutParams();
        if (layoutParams != null) {
            // For example, a 1080 px bar with a 200 px back button gives the title 1080 / 2 - 200
            // = 340 px; the spacer takes the rest.
            layoutParams.width = w / 2 - backButtonWidth;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMode(int newMode) {
        // A call with the current mode does nothing, so sizes are only recomputed on a change.
        if (mode != newMode) {
            int sideMargin;
            ViewGroup.LayoutParams lp;
            if (newMode == 9) {
                // Only the three action buttons are re-padded; the back button keeps the width set
                // in initButtons in both modes.
                smallWndButton.adjustWidth(smallButtonPadding, smallButtonPadding);
                menuButton.adjustWidth(smallButtonPadding, smallButtonPadding);
                rotateButton.adjustWidth(smallButtonPadding, smallButtonPadding);
                lp = getLayoutParams();
                if (lp != null) {
                    lp.height = smallExpandedHeight;
                }

                lp = container.getLayoutParams();
                if (lp != null) {
                    lp.height = smallBarHeight;
                }

                // The same difference as titleLeftMargin in initButtons, recomputed with the new
                // mode's padding.
                sideMargin = this.sideMargin - smallButtonPadding;
                container.setPadding(sideMargin, 0, sideMargin, 0);
            } else {
                smallWndButton.adjustWidth(buttonPadding, buttonPadding);
                menuButton.adjustWidth(buttonPadding, buttonPadding);
                rotateButton.adjustWidth(buttonPadding, buttonPadding);
                lp = getLayoutParams();
                if (lp != null) {
                    lp.height = expandedHeight;
                }

                lp = container.getLayoutParams();
                if (lp != null) {
                    lp.height = expandedBarHeight;
                }

                sideMargin = this.sideMargin - buttonPadding;
                container.setPadding(sideMargin, 0, sideMargin, 0);
            }

            mode = newMode;
        }
    }
}
