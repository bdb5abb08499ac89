/*
 * Restarts the downward brightness-hand pass whenever the upward pass ends, closing the loop that
 * BrightnessHintListener counts and stops.
 */
package com.tencent.mtt.video.internal.player.ui.base;

import android.view.animation.Animation;

class BrightnessLoopListener extends GestureHintView.NoOpAnimationListener {
	private final GestureHintView hintView;

	BrightnessLoopListener(GestureHintView gestureHintView) {
		gestureHintView.super();
		this.hintView = gestureHintView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hintView.brightnessHand.startAnimation(hintView.brightnessAnimation);
	}
}
