/*
 * Handles the end of each downward brightness-hand pass, alternating it with the upward pass and
 * closing the hint after the third.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.view.animation.Animation;

class BrightnessHintListener extends GestureHintView.NoOpAnimationListener {
	private final GestureHintView hintView;

	BrightnessHintListener(GestureHintView gestureHintView) {
		gestureHintView.super();
		this.hintView = gestureHintView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hintView.brightnessRepeatCount++;
		// Counts 1 and 2 play the upward pass; count 3 resets and dismisses.
		if (hintView.brightnessRepeatCount < 3) {
			hintView.brightnessHand.startAnimation(hintView.brightnessReverseAnimation);
		} else {
			hintView.brightnessRepeatCount = 0;
			if (hintView.floatingElement != null) {
				hintView.floatingElement.dismiss();
			}
		}
	}
}
