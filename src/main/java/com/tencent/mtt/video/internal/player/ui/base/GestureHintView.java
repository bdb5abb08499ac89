/*
 * Builds an overlay of animated gesture hints for the video player: a brightness panel at the left
 * edge, a seek panel at the top and a volume panel at the right edge, each holding an arrow, a
 * hand image and a label. The constructor builds all three panels, creates six translate
 * animations, then hides the panels that don't apply and starts the matching hand animations. Each
 * forward animation's listener counts its passes in a package-private counter and starts the
 * reverse animation, whose listener restarts the forward one. After three forward passes the
 * counter resets and the floating element passed in is dismissed.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.common.resources.TESResources;
import com.tencent.mtt.video.internal.player.ui.floatelement.FloatElement;

public class GestureHintView extends RelativeLayout {
	private View.OnClickListener clickListener = null;
	public int selectedIndex = -1;
	public int maxIndex = 2147483647;
	private Context context;
	private int textSize;
	private int textColor;
	private int itemHeight;
	private RelativeLayout brightnessPanel;
	private RelativeLayout seekPanel;
	private RelativeLayout volumePanel;
	private int topMargin = 0;
	ImageView seekHand;
	ImageView volumeHand;
	ImageView brightnessHand;
	TranslateAnimation seekAnimation;
	TranslateAnimation seekReverseAnimation;
	TranslateAnimation volumeReverseAnimation;
	TranslateAnimation volumeAnimation;
	TranslateAnimation brightnessReverseAnimation;
	TranslateAnimation brightnessAnimation;
	/**
	 * Dismissed when a hint chain finishes; may be null, in which case the listeners only reset
	 * their counters.
	 */
	FloatElement floatingElement;
	/**
	 * Forward passes completed by each hand; the listener classes raise these and set them back to
	 * 0 after the third pass, so a later run of the same animation counts from zero.
	 */
	int seekRepeatCount = 0;
	int volumeRepeatCount = 0;
	int brightnessRepeatCount = 0;

	/**
	 * A type other than 0 or 1 leaves all three panels visible and starts no animation. top
	 * becomes the seek panel's top margin.
	 */
	public GestureHintView(final Context context, final int type, FloatElement floating, int top) {
		super(context);
		this.context = context;
		floatingElement = floating;
		textSize = TESResources.getDimensionPixelSize("video_menu_item_text_size");
		textColor = TESResources.getColor("video_menu_text_color");
		itemHeight = TESResources.getDimensionPixelSize("video_menu_item_height");
		topMargin = top;

		// Both calls must come before the type switch below, which dereferences the panels, hands
		// and animations they create.
		buildViews();
		initAnimations();
		// type 0 shows the vertical hints (volume and brightness), type 1 only the seek hint
		if (type == 0) {
			seekPanel.setVisibility(GONE); // hide panel
			// The volume and brightness chains run side by side, each counting its own passes and
			// each calling dismiss on the floating element when it finishes.
			volumeHand.startAnimation(volumeAnimation);
			brightnessHand.startAnimation(brightnessAnimation);
		} else if (type == 1) {
			volumePanel.setVisibility(GONE);
			brightnessPanel.setVisibility(GONE);
			seekHand.startAnimation(seekAnimation);
		}
	}

	/**
	 * Builds three panels of the same shape: a panel with the shared hint background, an arrow
	 * image given a view id, a hand image stacked on the arrow at the same size, and a label
	 * placed relative to the arrow through that id. The vertical panels have a fixed width and
	 * wrap their height; the seek panel has a fixed height and wraps its width.
	 */
	private void buildViews() {
		brightnessPanel = new RelativeLayout(context);
		brightnessPanel.setBackgroundDrawable(TESResources.getDrawable("video_hint_bkg"));
		LayoutParams params = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_42"),
				LayoutParams.WRAP_CONTENT);
		// Brightness panel sits at the left edge, vertically centred, inset by a left margin.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(TESResources.getDimensionPixelSize("video_dp_30"), 0, 0, 0);
		// build arrow background
		ImageView brightnessArrow = new ImageView(context);
		// The label's BELOW rule refers to this id, so the label sits under the arrow.
		brightnessArrow.setId(0x1a);
		LayoutParams params1 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_42"),
				TESResources.getDimensionPixelSize("video_dp_64"));
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params1.setMargins(0, TESResources.getDimensionPixelSize("video_dp_15"), 0, 0);
		brightnessArrow.setImageDrawable(TESResources.getDrawable("video_gesture_hint_arrow"));
		brightnessPanel.addView(brightnessArrow, params1);
		// build hand, hand will move up and down
		brightnessHand = new ImageView(context);
		LayoutParams params2 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_42"),
				TESResources.getDimensionPixelSize("video_dp_64"));
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.setMargins(0, TESResources.getDimensionPixelSize("video_dp_15"), 0, 0);
		brightnessHand.setImageDrawable(TESResources.getDrawable("video_gesture_hint_hand"));
		brightnessPanel.addView(brightnessHand, params2);
		// build hint text
		TextView brightnessLabel = new TextView(context);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.BELOW, 0x1a);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		params3.setMargins(0, TESResources.getDimensionPixelSize("video_dp_15"), 0, 0);
		brightnessLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		brightnessLabel.setPadding(0, 0, 0, TESResources.getDimensionPixelSize("video_dp_15"));
		// One em wide, so the label wraps to about one character per line and reads vertically in
		// the narrow panel.
		brightnessLabel.setEms(1);
		brightnessLabel.setText(TESResources.getText("video_gestrue_bright_hint"));
		// Size is applied in raw pixels, so no further density or font-scale conversion happens.
		brightnessLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, TESResources.getDimensionPixelSize("video_dp_7"));
		brightnessLabel.setTextColor(Color.WHITE);
		brightnessPanel.addView(brightnessLabel, params3);
		addView(brightnessPanel, params);

		seekPanel = new RelativeLayout(context);
		seekPanel.setBackgroundDrawable(TESResources.getDrawable("video_hint_bkg"));
		LayoutParams params4 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				TESResources.getDimensionPixelSize("video_dp_42"));
		params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The caller's top value pushes the seek panel down from the top edge.
		params4.setMargins(0, topMargin, 0, 0);
		// build arrow background
		ImageView seekArrow = new ImageView(context);
		// Anchor for the label's RIGHT_OF rule.
		seekArrow.setId(0x19);
		LayoutParams params5 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_64"),
				TESResources.getDimensionPixelSize("video_dp_42"));
		params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params5.setMargins(TESResources.getDimensionPixelSize("video_dp_15"), 0, 0, 0);
		seekArrow.setImageDrawable(TESResources.getDrawable("video_gesture_hint_arrow_horizontal"));
		seekPanel.addView(seekArrow, params5);
		// build hand, hand will move right and left
		seekHand = new ImageView(context);
		LayoutParams params6 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_64"),
				TESResources.getDimensionPixelSize("video_dp_42"));
		params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params5.setMargins(TESResources.getDimensionPixelSize("video_dp_15"), 0, 0, 0);
		seekHand.setImageDrawable(TESResources.getDrawable("video_gesture_hint_hand_horizontal"));
		seekPanel.addView(seekHand, params5);
		// build hint text
		TextView seekLabel = new TextView(context);
		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params7.addRule(RelativeLayout.RIGHT_OF, 0x19);
		params7.addRule(RelativeLayout.CENTER_IN_PARENT);
		params7.setMargins(TESResources.getDimensionPixelSize("video_dp_15"), 0, 0, 0);
		// Unlike the vertical labels there is no ems limit, so this text runs horizontally to the
		// right of the arrow.
		seekLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		seekLabel.setPadding(0, 0, TESResources.getDimensionPixelSize("video_dp_15"), 0);
		seekLabel.setText(TESResources.getText("video_gestrue_seek_hint"));
		seekLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, TESResources.getDimensionPixelSize("video_dp_7"));
		seekLabel.setTextColor(Color.WHITE);
		seekPanel.addView(seekLabel, params7);
		addView(seekPanel, params4);

		volumePanel = new RelativeLayout(context);
		volumePanel.setBackgroundDrawable(TESResources.getDrawable("video_hint_bkg"));
		LayoutParams params8 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_42"),
				LayoutParams.WRAP_CONTENT);
		// Mirror of the brightness panel at the right edge, inset by a right margin.
		params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params8.addRule(RelativeLayout.CENTER_VERTICAL);
		params8.setMargins(0, 0, TESResources.getDimensionPixelSize("video_dp_30"), 0);
		// build arrow background
		ImageView volumeArrow = new ImageView(context);
		volumeArrow.setId(0x1b);
		LayoutParams params9 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_42"),
				TESResources.getDimensionPixelSize("video_dp_64"));
		params9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params9.setMargins(0, TESResources.getDimensionPixelSize("video_dp_15"), 0, 0);
		volumeArrow.setImageDrawable(TESResources.getDrawable("video_gesture_hint_arrow"));
		volumePanel.addView(volumeArrow, params9);
		// build hand, hand will move up and down
		volumeHand = new ImageView(context);
		LayoutParams params10 = new LayoutParams(TESResources.getDimensionPixelSize("video_dp_42"),
				TESResources.getDimensionPixelSize("video_dp_64"));
		params10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params10.setMargins(0, TESResources.getDimensionPixelSize("video_dp_15"), 0, 0);
		volumeHand.setImageDrawable(TESResources.getDrawable("video_gesture_hint_hand"));
		volumePanel.addView(volumeHand, params10);
		// build hint text
		TextView volumeLabel = new TextView(context);
		RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params11.addRule(RelativeLayout.BELOW, 0x1b);
		params11.addRule(RelativeLayout.CENTER_IN_PARENT);
		params11.setMargins(0, TESResources.getDimensionPixelSize("video_dp_15"), 0, 0);
		volumeLabel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		volumeLabel.setPadding(0, 0, 0, TESResources.getDimensionPixelSize("video_dp_15"));
		volumeLabel.setEms(1);
		volumeLabel.setText(TESResources.getText("video_gestrue_volumn_hint"));
		volumeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, TESResources.getDimensionPixelSize("video_dp_7"));
		volumeLabel.setTextColor(Color.WHITE);
		volumePanel.addView(volumeLabel, params11);
		addView(volumePanel, params8);
	}

	/**
	 * Creates three forward and reverse pairs, each lasting 1000 ms with ease-in-out timing and
	 * fill-after, so the hand holds its end position and the next pass starts where the last one
	 * stopped. Distances are 0.68 of the hand's own width for seek or height for volume and
	 * brightness: a 100 px tall hand moves 68 px down, then 68 px back. A full hint is three
	 * forward and two reverse passes, five seconds in all. The null checks build each animation
	 * only once.
	 */
	private void initAnimations() {
		// moving right, and add animation to seek hand
		if (seekAnimation == null) {
			// X goes from 0 to 0.68 of the hand's width; both Y values are 0, so there is no
			// vertical movement.
			seekAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.68f, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0);
			seekAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			seekAnimation.setDuration(1000);
			seekAnimation.setFillEnabled(true);
			seekAnimation.setFillAfter(true);
			// Each listener is given this view so it can reach the hands, animations and counters.
			seekAnimation.setAnimationListener(new SeekHintListener(this));
		}
		// moving left
		if (seekReverseAnimation == null) {
			seekReverseAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.68f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0);
			seekReverseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			seekReverseAnimation.setDuration(1000);
			seekReverseAnimation.setFillEnabled(true);
			seekReverseAnimation.setFillAfter(true);
			// When the reverse pass ends, its listener restarts the forward pass, which
			// SeekHintListener counts.
			seekReverseAnimation.setAnimationListener(new SeekLoopListener(this));
		}
		// moving down, and add animation to volume hand
		if (volumeAnimation == null) {
			// X stays at 0 while Y goes from 0 to 0.68 of the hand's height.
			volumeAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.68f);
			volumeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			volumeAnimation.setDuration(1000);
			volumeAnimation.setFillEnabled(true);
			volumeAnimation.setFillAfter(true);
			volumeAnimation.setAnimationListener(new VolumeHintListener(this));
		}
		// moving up
		if (volumeReverseAnimation == null) {
			volumeReverseAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0.68f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			volumeReverseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			volumeReverseAnimation.setDuration(1000);
			volumeReverseAnimation.setFillEnabled(true);
			volumeReverseAnimation.setFillAfter(true);
			volumeReverseAnimation.setAnimationListener(new VolumeLoopListener(this));
		}
		// moving down, and add animation to brightness hand
		if (brightnessAnimation == null) {
			brightnessAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.68f);
			brightnessAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			brightnessAnimation.setDuration(1000);
			brightnessAnimation.setFillEnabled(true);
			brightnessAnimation.setFillAfter(true);
			brightnessAnimation.setAnimationListener(new BrightnessHintListener(this));
		}
		// moving up
		if (brightnessReverseAnimation == null) {
			brightnessReverseAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0.68f,
					Animation.RELATIVE_TO_SELF, 0);
			brightnessReverseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			brightnessReverseAnimation.setDuration(1000);
			brightnessReverseAnimation.setFillEnabled(true);
			brightnessReverseAnimation.setFillAfter(true);
			brightnessReverseAnimation.setAnimationListener(new BrightnessLoopListener(this));
		}
	}

	/**
	 * Empty implementation of all three callbacks, so the listener classes override only
	 * onAnimationEnd. Because it is an inner class, each subclass constructor must call super on a
	 * GestureHintView instance.
	 */
	public class NoOpAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
